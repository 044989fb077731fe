/*
 * Lets a signed-in fan pick a membership tier (1, 2 or 3) and choose either a monthly
 * auto-renewing charge or a one-time prepaid term, then pay for it. On a Play install, monthly
 * tiers 1 and 2 go through PlayBilling. Every other combination asks AppCheckout for a web
 * checkout session, saves it as a pending record, opens its URL in a browser and later polls the
 * site to confirm it. The saved pending record is the shared state that drives the screen: while
 * it exists the plan controls are locked, Pay becomes "Check my payment" and Start over is shown.
 * A confirmed payment is granted through Unlimited, and then the screen closes with a welcome
 * toast. The same screen also offers the Premium trial and renders Superfan credits and a theme
 * vote, each fetched on a background thread.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Plan chooser and checkout.
 *
 * Pick a tier and a billing mode, then pay: on a Google Play install monthly
 * Basic/Premium goes through Play Billing; everything else opens a
 * Stripe-hosted checkout page and is confirmed with the site afterwards.
 * A confirmed payment is granted locally (Unlimited.grant / grantRecurring),
 * the same unlock store the rest of the app reads.
 */
public class SubscribeActivity extends Activity {

    /**
     * Selected tier. onCreate turns anything other than 2 or 3 into 1, and the switch button
     * cycles 1, 2, 3, then back to 1.
     */
    private int tier = 1;
    /**
     * Prepaid term in months, always one of 1, 3, 6, 9 or 12 after onCreate. It matters only for
     * one-time billing: the recurring branch of grantFromPending never reads the saved term.
     */
    private int termMonths = 1;
    /** true = monthly auto-renewing charge (default); false = one-time prepaid term. */
    private boolean billingRecurring = true;
    /** true when launched from a member gate — finishing returns to the app. */
    private boolean fromGate = false;
    /**
     * Set while a checkout session is being created or a Play purchase is open. onPay,
     * startPlayPurchase and onStartOver return early while it is true, so repeated taps during the
     * network call start nothing new.
     */
    private boolean processing = false;
    /** true while a payment-status confirm call is in flight. */
    private boolean confirming = false;
    /** true once the fan has tapped Pay and is expected back from the checkout site. */
    private boolean returnedFromCheckout = false;
    /** The checkout currently awaiting confirmation (if any). */
    private AppCheckout.Pending pending = null;

    /**
     * Assigned once in onCreate. The refresh methods null-check planGroup, billingGroup and
     * startOverBtn but use payBtn, switchBtn and statusTv directly, so those methods must not run
     * before onCreate has looked these views up.
     */
    private RadioGroup planGroup;
    private RadioGroup billingGroup;
    private CheckBox promoCb;
    private Button payBtn;
    private Button switchBtn;
    private Button startOverBtn;
    private TextView statusTv;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        // Shared starfield behind the plan UI; setHostVisible gates its motion.
        try { universe = StarfieldView.attach(this); } catch (Throwable ignored) {}

        // Back and Cancel both simply finish; a saved pending checkout stays in storage and is
        // picked up again next time this screen opens.
        findViewById(R.id.sub_back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // Reads the launch extras. A missing or unknown tier falls back to 1, so an extra of 5
        // becomes tier 1.
        tier = getIntent().getIntExtra("tier", 1);
        if (tier != 2 && tier != 3) tier = 1;
        fromGate = getIntent().getBooleanExtra("from_gate", false);
        // A term that is not one of the five offered values, such as 4, falls back to 1, so
        // exactly one plan button can match it below.
        termMonths = getIntent().getIntExtra("term", 1);
        if (termMonths != 1 && termMonths != 3 && termMonths != 6 && termMonths != 9 && termMonths != 12) termMonths = 1;

        // Not a member on this device yet — if the server already holds a
        // membership for this email, go straight in.
        if (!Unlimited.hasAccess(this)) {
            // Runs only when this device has no access yet. The callback re-checks isFinishing and
            // hasAccess because it can arrive after the fan has left, or after a restore that
            // unlocked nothing. On success it opens MainActivity with CLEAR_TOP and SINGLE_TOP, so
            // an existing MainActivity is reused rather than stacked.
            Unlimited.restoreFromServer(this, UserProfile.getEmail(this), new Unlimited.RestoreListener() {
                @Override public void onRestored(boolean active) {
                    if (active && !isFinishing() && Unlimited.hasAccess(SubscribeActivity.this)) {
                        Intent in = new Intent(SubscribeActivity.this, MainActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(in);
                        finish();
                    }
                }
            });
        }

        // refreshSummary reads tier, so it must run after the extras have been clamped.
        TextView summary = findViewById(R.id.sub_summary);
        refreshSummary(summary);
        statusTv = findViewById(R.id.sub_status);
        // The trial and Superfan views are declared further down the class. They must be assigned
        // here, before setupTrial and loadSuperfansSection at the end of onCreate read them.
        trialStatusTv = findViewById(R.id.sub_trial_status);
        trialBtn = findViewById(R.id.sub_trial);
        superfansBox = findViewById(R.id.sub_superfans);

        planGroup = findViewById(R.id.sub_plans);
        // The arrays are positional: ids[i] is the button for Unlimited.TERMS[i]. TERMS must
        // therefore be no longer than this array and listed in the same order as the buttons.
        int[] ids = new int[]{ R.id.plan_1, R.id.plan_3, R.id.plan_6, R.id.plan_9, R.id.plan_12 };
        for (int i = 0; i < Unlimited.TERMS.length; i++) {
            RadioButton rb = findViewById(ids[i]);
            rb.setText(planLabel(tier, Unlimited.TERMS[i]));
            // The group listener is attached only afterwards, so this initial check fires no
            // callback. That matters because refreshPayLabel would touch payBtn, which is still
            // null at this point.
            if (Unlimited.TERMS[i] == termMonths) rb.setChecked(true);
        }
        // Maps the checked button back to a term by its position in the same id order. An id not
        // in the array, such as -1 after a cleared check, leaves termMonths unchanged.
        planGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) {
                int[] ids = new int[]{ R.id.plan_1, R.id.plan_3, R.id.plan_6, R.id.plan_9, R.id.plan_12 };
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == id) termMonths = Unlimited.TERMS[i];
                }
                refreshPayLabel();
            }
        });

        // Billing mode — default Monthly (auto-renew). Label the monthly option
        // with the current tier's base price.
        billingGroup = findViewById(R.id.sub_billing);
        // Labels the monthly option with the current tier's base price, before the default
        // selection is applied.
        refreshBillingLabels();
        // Forcing Monthly matches billingRecurring's default of true. The listener below is
        // attached afterwards, so this does not reach refreshPayLabel before payBtn is found.
        RadioButton rbMonthly = findViewById(R.id.billing_monthly);
        if (rbMonthly != null) rbMonthly.setChecked(true);
        billingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) {
                // Any checked id other than the monthly button counts as one-time prepay, which
                // also reveals the term picker.
                billingRecurring = (id == R.id.billing_monthly);
                refreshBillingVisibility();
                refreshPayLabel();
            }
        });
        // Applies the default recurring visibility, so the term picker is hidden when the screen
        // first shows.
        refreshBillingVisibility();

        promoCb = findViewById(R.id.sub_promo_optin);
        payBtn = findViewById(R.id.sub_pay);
        // At this point pending is still null, so the label shows the monthly price.
        // refreshPendingState below replaces it if a checkout is saved.
        refreshPayLabel();

        switchBtn = findViewById(R.id.sub_switch_tier);
        refreshSwitchLabel();
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Basic → Premium → Superfan → Basic.
                tier = (tier == 1) ? 2
                        : (tier == 2 ? 3 : 1);
                // After a tier switch, every tier-dependent text is rebuilt: summary, plan labels,
                // monthly price, pay label and switch label. The checked term and billing mode are
                // kept.
                TextView summary = findViewById(R.id.sub_summary);
                refreshSummary(summary);
                int[] ids = new int[]{ R.id.plan_1, R.id.plan_3, R.id.plan_6, R.id.plan_9, R.id.plan_12 };
                for (int i = 0; i < Unlimited.TERMS.length; i++) {
                    RadioButton rb = findViewById(ids[i]);
                    rb.setText(planLabel(tier, Unlimited.TERMS[i]));
                }
                refreshBillingLabels();
                refreshPayLabel();
                refreshSwitchLabel();
            }
        });

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPay(); }
        });

        startOverBtn = findViewById(R.id.sub_start_over);
        startOverBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onStartOver(); }
        });

        findViewById(R.id.sub_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // Sign out and go back to sign-in with a different account.
        TextView signinInstead = findViewById(R.id.sub_signin_instead);
        // Signs out before opening SignupActivity, so sign-up starts with no stored account.
        // CLEAR_TASK with NEW_TASK drops the whole back stack, including this screen.
        signinInstead.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                UserProfile.signOut(SubscribeActivity.this);
                Intent fresh = new Intent(SubscribeActivity.this, SignupActivity.class);
                fresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fresh);
                finish();
            }
        });

        // Loads any saved checkout and locks the controls to match. It must come after payBtn,
        // switchBtn and statusTv are assigned, because it uses them without null checks.
        refreshPendingState();

        // Play install: listener + a one-time restore (re-grants existing subs).
        if (InstallSource.isPlayInstall(this)) {
            // Fetches products, then runs a restore whose listener acts only on onPurchaseGranted.
            // A re-granted subscription leaves through finishWithWelcome, using the promo checkbox
            // as it currently stands.
            PlayBilling pb = PlayBilling.getInstance(this);
            pb.fetchProducts();
            pb.restore(new PlayBilling.Listener() {
                @Override public void onProductsReady() {}
                @Override public void onPurchasePending() {}
                @Override public void onError(String message) {}
                @Override public void onPurchaseGranted(int t) {
                    finishWithWelcome(t, promoCb.isChecked());
                }
            });
        }

        // Both calls start background work. The views they use were assigned near the top of
        // onCreate.
        setupTrial();
        loadSuperfansSection();

        // The launch intent may itself be a return trip from the checkout deep link.
        handleDeepLinkReturn(getIntent());
    }

    // ── Shared app-background starfield, paused while this window is hidden ──
    private StarfieldView universe;

    /** A checkout return trip may arrive on an already running instance. */
    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see this return trip instead of the original
        // launch intent.
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepLinkReturn(intent);
    }

    /** Captures a payment return trip carrying deep_session_id. When it
     *  matches the saved pending checkout, the pending state is refreshed and
     *  the confirm is left to onResume. */
    private void handleDeepLinkReturn(Intent intent) {
        if (intent == null) return;
        try {
            // Only a return carrying the session id of the saved pending checkout counts. A
            // missing, empty or different id is ignored, so a link for some other session never
            // triggers a confirm.
            String sessionId = intent.getStringExtra("deep_session_id");
            if (sessionId == null || sessionId.isEmpty()) return;
            pending = AppCheckout.loadPending(this);
            if (pending == null || !sessionId.equals(pending.sessionId)) return;
            // This only sets the flag. onResume, which runs after both onCreate and onNewIntent,
            // performs the confirm.
            returnedFromCheckout = true;
            refreshPendingState(); // "Start over" must surface right away
        } catch (Throwable ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        // Any error from the starfield is ignored, so the checkout handling below still runs.
        try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) {}
        // A fan coming back from the checkout confirms on return. The flag
        // lives in memory only, so a cold open with a saved pending checkout
        // does not confirm by itself.
        if (returnedFromCheckout) {
            // The flag is cleared before confirming, so a later resume does not start another
            // confirm. confirmPending also returns early while one is already running.
            returnedFromCheckout = false;
            // The record is reloaded from storage because the in-memory copy may be stale by the
            // time the fan returns.
            pending = AppCheckout.loadPending(this);
            if (pending != null) confirmPending();
        }
    }

    /** The starfield pauses whenever this activity is off-screen (e.g. a
     *  checkout page in front). */
    @Override protected void onPause() {
        super.onPause();
        try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) {}
    }

    /**
     * Premium at 12 months gets a fixed label; every other tier and term pair uses
     * Unlimited.priceLabel. The plan buttons and the one-time pending status line both use this
     * method.
     */
    private String planLabel(int t, int months) {
        // The annual Premium plan is shown at $124.70/yr.
        if (t == 2 && months == 12)
            return "Premium Annual — $124.70/yr (save 20%)";
        return Unlimited.priceLabel(t, months);
    }

    private void refreshSummary(TextView summary) {
        // The pay line depends only on the install source. Tier 3 and tier 2 have their own texts,
        // and any other tier value gets the Basic text.
        String payline = InstallSource.isPlayInstall(this)
                ? "You pay through Google Play."
                : "You pay on Stripe's secure checkout page.";
        if (tier == 3) {
            summary.setText("Superfan — $24.99/month: "
                    + "Everything in Premium, plus: a guaranteed shout-out every month, "
                    + "your name in the mix credits, and a vote on the next mix theme. "
                    + "Plays in the background and with your screen off. " + payline);
        } else if (tier == 2) {
            summary.setText("Premium — $12.99/month: everything in Basic, plus "
                    + "no commercials, ad-free mixtapes, and ad-free live radio. "
                    + "Plays in the background and with your screen off. " + payline);
        } else {
            summary.setText("Basic — $4.99/month: all mixtapes including the "
                    + "exclusives, videos, and live streams, with commercials. "
                    + payline);
        }
    }

    private void refreshSwitchLabel() {
        // Each label names the tier the next tap switches to, following the same 1, 2, 3 cycle as
        // the click handler.
        if (tier == 3)
            switchBtn.setText("Switch to Basic ($4.99/month) instead");
        else if (tier == 2)
            switchBtn.setText("Want Superfan ($24.99/month) instead?");
        else
            switchBtn.setText("Want Premium ($12.99/month) instead?");
    }

    /** Monthly-option label always shows the current tier's base price. */
    private void refreshBillingLabels() {
        RadioButton rbMonthly = findViewById(R.id.billing_monthly);
        if (rbMonthly != null) {
            // Cents become dollars by integer division and remainder. %02d pads the remainder, so
            // 1205 shows as "$12.05" rather than "$12.5", and 1299 shows as "$12.99".
            int base = Unlimited.baseCents(tier);
            rbMonthly.setText("Monthly (auto-renews) — $" + (base / 100) + "."
                    + String.format("%02d", base % 100) + "/month");
        }
    }

    /** The prepay-term picker only shows when the fan picks prepay. */
    private void refreshBillingVisibility() {
        // Recurring billing hides the term picker and its label; prepay shows both.
        int vis = billingRecurring ? View.GONE : View.VISIBLE;
        if (planGroup != null) planGroup.setVisibility(vis);
        TextView termLabel = findViewById(R.id.sub_term_label);
        if (termLabel != null) termLabel.setVisibility(vis);
    }

    private void refreshPayLabel() {
        // A pending checkout wins over the billing mode. While one exists the button always
        // confirms, which matches the early confirmPending branch in onPay.
        if (pending != null) {
            payBtn.setText("Check my payment");
        } else if (billingRecurring) {
            payBtn.setText(Unlimited.monthlyPayLabel(tier));
        } else {
            payBtn.setText(Unlimited.payLabel(tier, termMonths));
        }
    }

    /** Reflect a waiting checkout: confirm is the action, Start over undoes. */
    private void refreshPendingState() {
        // Storage is the source of truth, so the pending field is reloaded on every call.
        pending = AppCheckout.loadPending(this);
        if (startOverBtn != null)
            startOverBtn.setVisibility(pending != null ? View.VISIBLE : View.GONE);
        // A saved unpaid checkout locks the plan choices — "Start over" is
        // the way out.
        int[] ids = new int[]{ R.id.plan_1, R.id.plan_3, R.id.plan_6, R.id.plan_9, R.id.plan_12 };
        // With a saved checkout, every plan button, billing option and the tier switch is
        // disabled, so the choices on screen cannot drift from what was sent to the site. Only
        // onStartOver or a confirm clears the record.
        if (pending != null) {
            for (int i = 0; i < ids.length; i++) {
                RadioButton rb = findViewById(ids[i]);
                if (rb != null) rb.setEnabled(false);
            }
            if (billingGroup != null)
                for (int i = 0; i < billingGroup.getChildCount(); i++)
                    billingGroup.getChildAt(i).setEnabled(false);
            switchBtn.setEnabled(false);
            // A monthly pending checkout has no term, so it shows the monthly price.
            if ("recurring".equals(pending.billing)) {
                statusTv.setText("A monthly checkout is open for "
                        + Unlimited.tierName(pending.tier) + ", "
                        + Unlimited.monthlyPayLabel(pending.tier)
                        + ". Pay in the secure checkout window, then tap "
                        + "\"Check my payment\".");
            } else {
                statusTv.setText("A checkout is open for "
                        + Unlimited.tierName(pending.tier) + ", "
                        + planLabel(pending.tier, pending.termMonths)
                        + ". Pay in the secure checkout window, then tap "
                        + "\"Check my payment\".");
            }
        } else {
            // No pending checkout: everything is re-enabled and the status text is cleared.
            for (int i = 0; i < ids.length; i++) {
                RadioButton rb = findViewById(ids[i]);
                if (rb != null) rb.setEnabled(true);
            }
            if (billingGroup != null)
                for (int i = 0; i < billingGroup.getChildCount(); i++)
                    billingGroup.getChildAt(i).setEnabled(true);
            switchBtn.setEnabled(true);
            statusTv.setText("");
        }
        // Runs last so the pay label reflects the pending record that was just loaded.
        refreshPayLabel();
    }

    private void onPay() {
        // A running session creation, Play purchase or confirm makes the tap a no-op.
        if (processing || confirming) return;

        // Incomplete checkout → confirm it instead of creating anything new.
        if (pending != null) { confirmPending(); return; }

        // The checkout session is tied to an email. A null, empty or whitespace-only email stops
        // here, before any network call.
        String email = UserProfile.getEmail(this);
        if (email == null || email.trim().isEmpty()) {
            Toast.makeText(this, "Sign in first — the checkout needs your email.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Play install: monthly Basic/Premium buys via Play Billing in-app.
        // Superfan and one-time prepay go through the Stripe checkout.
        if (billingRecurring && InstallSource.isPlayInstall(this)
                && tier != 3) {
            startPlayPurchase();
            return;
        }

        // The flag and the disabled button are set on the UI thread before the worker starts, so
        // taps during the network call are ignored.
        processing = true;
        payBtn.setEnabled(false);
        payBtn.setText("Opening secure checkout…");
        statusTv.setText("Starting your secure checkout…");

        // Snapshots of the selections taken at tap time, so the worker sends exactly what the fan
        // saw even if the fields change later.
        final int t = tier;
        final int months = termMonths;
        final String billing = billingRecurring ? "recurring" : "one_time";
        final boolean optIn = promoCb.isChecked();
        final String emailNow = email.trim();

        // createSession and savePending run off the UI thread. The session is saved before the
        // browser opens, so a deep link or resume coming back can match its session id.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    AppCheckout.CreateResult result =
                            AppCheckout.createSession(emailNow, t, months, billing);
                    AppCheckout.savePending(SubscribeActivity.this,
                            result.sessionId, t, months, optIn, billing);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            processing = false;
                            // Set before the browser opens, so the onResume that follows the
                            // return runs confirmPending.
                            returnedFromCheckout = true; // coming back from the site
                            // Reloads the record saved on the worker thread; this locks the
                            // controls, shows Start over and turns Pay into "Check my payment".
                            refreshPendingState(); // now in checkout: Start over appears
                            payBtn.setEnabled(true);
                            statusTv.setText("Secure checkout is open — pay there, "
                                    + "then come back here.");
                            // Open the Stripe-hosted checkout page (nothing is
                            // granted until the payment is confirmed).
                            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(result.checkoutUrl));
                            try { startActivity(open); }
                            catch (Exception e) {
                                // No app could open the URL. The saved record remains, so the fan
                                // can still check the payment or start over.
                                returnedFromCheckout = false; // no trip was made
                                Toast.makeText(SubscribeActivity.this,
                                        "No browser found to open the secure checkout.",
                                        Toast.LENGTH_LONG).show();
                                refreshPendingState(); // the fan can Start over or retry
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Failure path: processing is released and the normal pay label is restored.
                    // The exception message is shown as it is, or a connection hint when there is
                    // none.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            processing = false;
                            payBtn.setEnabled(true);
                            refreshPayLabel();
                            statusTv.setText("");
                            String msg = e.getMessage();
                            Toast.makeText(SubscribeActivity.this,
                                    (msg == null || msg.isEmpty())
                                            ? "Could not start the checkout. Check your connection and try again."
                                            : msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /** Play Billing purchase flow for monthly Basic/Premium; a granted
     * purchase hands over to the shared welcome/teardown path. */
    private void startPlayPurchase() {
        // Uses the same re-entry guard as onPay, since both start a payment.
        if (processing || confirming) return;
        processing = true;
        payBtn.setEnabled(false);
        payBtn.setText("Opening Google Play…");
        statusTv.setText("Opening Google Play…");
        final int t = tier;
        final boolean optIn = promoCb.isChecked();
        // The tier and opt-in are snapshotted and passed in. Every callback except a grant
        // releases processing, re-enables Pay and restores its label.
        PlayBilling.getInstance(this).startPurchase(this, t, optIn, new PlayBilling.Listener() {
            @Override public void onProductsReady() {}
            @Override public void onPurchaseGranted(int grantedTier) {
                processing = false;
                finishWithWelcome(grantedTier, optIn);
            }
            // A pending Play payment grants nothing here. The button is released and the fan is
            // told the membership arrives later.
            @Override public void onPurchasePending() {
                processing = false;
                payBtn.setEnabled(true);
                refreshPayLabel();
                statusTv.setText("");
                Toast.makeText(SubscribeActivity.this,
                        "Your Google Play payment is still pending — no membership yet. It finishes on its own; come back and it will be there.",
                        Toast.LENGTH_LONG).show();
            }
            @Override public void onError(String message) {
                processing = false;
                payBtn.setEnabled(true);
                refreshPayLabel();
                statusTv.setText("");
                String msg = message;
                Toast.makeText(SubscribeActivity.this,
                        (msg == null || msg.isEmpty())
                                ? "Google Play couldn't finish that — try again." : msg,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Shared victory lap + teardown for any completed purchase. */
    private void finishWithWelcome(int grantedTier, boolean optIn) {
        String welcome = "You're " + Unlimited.tierName(grantedTier) + " — welcome in";
        // The promo code is appended only when the fan opted in and Unlimited returns a code.
        if (optIn && Unlimited.promoCode(this) != null)
            welcome += ". Your promo code: " + Unlimited.promoCode(this);
        Toast.makeText(this, welcome, Toast.LENGTH_LONG).show();
        // From a member gate, MainActivity opens with CLEAR_TASK and NEW_TASK, so the gate behind
        // this screen is dropped. RESULT_OK is set either way for a caller waiting on a result.
        if (fromGate) { startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK)); }
        setResult(RESULT_OK);
        finish();
    }

    /** Grants from a verified ConfirmResult: recurring → active + period end;
     *  one-time → the prepaid term. True if the membership is now on. */
    private boolean grantFromPending(AppCheckout.ConfirmResult result) {
        // Reads the pending field, not a parameter, so callers must grant before clearing pending.
        // Both confirm paths do it in that order.
        if (pending == null) return false;
        // Recurring billing grants with the site's period end, or 0 when result is null. Any other
        // billing value falls through to the one-time branch, which uses the saved term.
        if ("recurring".equals(pending.billing))
            return Unlimited.grantRecurring(this,
                    Unlimited.beginCheckoutRecurring(pending.tier),
                    result != null ? result.periodEndMs : 0L, pending.optIn);
        return Unlimited.grant(this,
                Unlimited.beginCheckout(pending.tier, pending.termMonths), pending.optIn);
    }

    /**
     * "Start over": drop the saved checkout, but confirm it with the site
     * first. A paid checkout is granted instead; only an unfulfilled one is
     * cleared, and nothing is cleared while the site can't be read.
     */
    private void onStartOver() {
        // Requires a saved record. It shares the confirming flag with confirmPending, so Start
        // over and Check my payment never run at the same time.
        if (processing || confirming || pending == null) return;
        confirming = true;
        payBtn.setEnabled(false);
        if (startOverBtn != null) startOverBtn.setEnabled(false);
        payBtn.setText("Checking payment…");
        statusTv.setText("Checking that checkout first…");
        // The record is captured as p, so the worker and callback work on this checkout even if
        // the pending field is reloaded meanwhile.
        final AppCheckout.Pending p = pending;
        new Thread(new Runnable() {
            @Override public void run() {
                String error = null;
                AppCheckout.ConfirmResult result = null;
                // A single check, with no retries and no waits, unlike confirmPending.
                try { result = AppCheckout.confirmSession(p.sessionId); }
                catch (Exception e) { error = e.getMessage(); }
                final String finalError = error;
                final AppCheckout.ConfirmResult finalResult = result;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        confirming = false;
                        if (startOverBtn != null) startOverBtn.setEnabled(true);
                        // Any error while reading the site keeps the record, so a checkout that
                        // might be paid is never dropped because the connection failed.
                        if (finalError != null) {
                            // Site unreadable — the record stays.
                            payBtn.setEnabled(true);
                            refreshPayLabel();
                            statusTv.setText("");
                            Toast.makeText(SubscribeActivity.this,
                                    finalError.isEmpty()
                                            ? "Could not check the payment. Check your connection and try again."
                                            : finalError, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Grant first, clear after. If the grant fails, the record survives and
                        // the fan can retry with Check my payment.
                        if (finalResult != null && finalResult.fulfilled) {
                            // The payment went through — let the fan in
                            // instead of dropping the checkout.
                            if (grantFromPending(finalResult)) {
                                AppCheckout.clearPending(SubscribeActivity.this);
                                pending = null;
                                String welcome = "You're "
                                        + Unlimited.tierName(p.tier) + " — welcome in";
                                if (p.optIn && Unlimited.promoCode(SubscribeActivity.this) != null)
                                    welcome += ". Your promo code: "
                                            + Unlimited.promoCode(SubscribeActivity.this);
                                Toast.makeText(SubscribeActivity.this, welcome,
                                        Toast.LENGTH_LONG).show();
                                if (fromGate) { startActivity(new Intent(SubscribeActivity.this, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                | Intent.FLAG_ACTIVITY_NEW_TASK)); }
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // The grant failed, so pending is still set and refreshPayLabel
                                // shows "Check my payment" again.
                                payBtn.setEnabled(true);
                                refreshPayLabel();
                                statusTv.setText("");
                                Toast.makeText(SubscribeActivity.this,
                                        "Payment confirmed, but the membership did not unlock — tap \"Check my payment\" to try again.",
                                        Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        // Confirmed unfulfilled or unknown — safe to drop it.
                        AppCheckout.clearPending(SubscribeActivity.this);
                        pending = null;
                        payBtn.setEnabled(true);
                        // Clearing before refreshPendingState makes it load nothing, so the
                        // controls unlock, Start over hides and the normal pay label returns.
                        refreshPendingState();
                        Toast.makeText(SubscribeActivity.this,
                                "Old checkout cleared — start a new one.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Confirm a waiting checkout with the site. Grants the membership when it is
     * paid; drops an expired checkout; for anything else (payment still
     * processing, weak connection) it keeps the checkout saved for a retry.
     */
    private void confirmPending() {
        // Entered from onPay and onResume. The flag stops overlapping confirms, and a missing
        // record ends the call before any state changes.
        if (confirming) return;
        final AppCheckout.Pending p = pending;
        if (p == null) return;
        confirming = true;
        payBtn.setEnabled(false);
        payBtn.setText("Checking payment…");
        statusTv.setText("Checking with the site…");
        new Thread(new Runnable() {
            @Override public void run() {
                String error = null;
                AppCheckout.ConfirmResult result = null;
                // Check up to three times, 5s apart, before falling back to a
                // manual retry; a failed call stops the checks.
                for (int attempt = 0; attempt < 3; attempt++) {
                    try {
                        // Up to three calls. For example, unfulfilled at attempts 0 and 1 means a
                        // 5 s sleep after each, while attempt 2 ends without sleeping, so about 10
                        // s plus call time in total. A fulfilled result breaks early; an exception
                        // records its message and stops the loop.
                        result = AppCheckout.confirmSession(p.sessionId);
                        if (result.fulfilled) break;
                        if (attempt < 2) {
                            // An interrupt is swallowed, so the next attempt simply runs sooner.
                            try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
                        }
                    } catch (Exception e) { error = e.getMessage(); break; }
                }
                final String finalError = error;
                final AppCheckout.ConfirmResult finalResult = result;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        confirming = false;
                        // A failed call keeps the record and restores "Check my payment", the same
                        // as Start over's error path.
                        if (finalError != null) {
                            payBtn.setEnabled(true);
                            refreshPayLabel();
                            statusTv.setText("");
                            Toast.makeText(SubscribeActivity.this,
                                    finalError.isEmpty()
                                            ? "Could not check the payment. Check your connection and try again."
                                            : finalError, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Clearing happens only after grantFromPending succeeds, so a failed
                        // unlock leaves the checkout available for another confirm.
                        if (finalResult != null && finalResult.fulfilled) {
                            // Only a granted membership retires the checkout.
                            if (grantFromPending(finalResult)) {
                                AppCheckout.clearPending(SubscribeActivity.this);
                                pending = null;
                                String welcome = "You're " + Unlimited.tierName(p.tier) + " — welcome in";
                                if (p.optIn && Unlimited.promoCode(SubscribeActivity.this) != null)
                                    welcome += ". Your promo code: " + Unlimited.promoCode(SubscribeActivity.this);
                                Toast.makeText(SubscribeActivity.this, welcome, Toast.LENGTH_LONG).show();
                                if (fromGate) { startActivity(new Intent(SubscribeActivity.this, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)); }
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                payBtn.setEnabled(true);
                                refreshPayLabel();
                                statusTv.setText("");
                                Toast.makeText(SubscribeActivity.this,
                                        "Payment confirmed, but the membership did not unlock — tap \"Check my payment\" to try again.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // An expired checkout is dead — drop the record
                            // and let the fan start clean.
                            String msg = finalResult != null ? finalResult.message : "";
                            // Expiry is detected by a case-insensitive "expired" in the site's
                            // message. A null result or a null message counts as still processing,
                            // so the record is kept.
                            if (msg != null && msg.toLowerCase().contains("expired")) {
                                AppCheckout.clearPending(SubscribeActivity.this);
                                pending = null;
                                refreshPendingState();
                                Toast.makeText(SubscribeActivity.this,
                                        "That checkout expired before the payment finished — start a new one.",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Still processing (or ambiguous) — keep the
                                // checkout saved for a manual retry.
                                payBtn.setEnabled(true);
                                // pending is untouched here, so Pay keeps offering "Check my
                                // payment" for a manual retry.
                                refreshPayLabel();
                                statusTv.setText("");
                                Toast.makeText(SubscribeActivity.this,
                                        "Payment is still processing — tap \"Check my payment\" again in a few seconds.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    // ── Free premium trial · Superfan voting & credits ────────────

    private Button trialBtn;
    private TextView trialStatusTv;
    private LinearLayout superfansBox;

    /**
     * Wire the trial button and, if this fan has an account, ask the site whether
     * a trial can still be started. Shows the button only for a fan with no
     * membership who has not used the trial.
     */
    private void setupTrial() {
        // The click listener is wired even while the button is hidden, so it is ready as soon as
        // the site reply makes it visible.
        if (trialBtn != null)
            trialBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onStartTrial(); }
            });
        // A trial that is already running on this device shows as a status line.
        if (Unlimited.isTrial(this)) { showTrialActive(); return; }
        // The site is asked only when this device has neither a running trial nor access. A member
        // with non-trial access stops here.
        if (Unlimited.hasAccess(this)) return; // already a paying member

        String email = UserProfile.getEmail(this);
        // Without an email no request is sent, and the trial button keeps its layout visibility.
        if (email == null || email.trim().isEmpty()) return;
        final String emailNow = email.trim();
        new Thread(new Runnable() {
            @Override public void run() {
                AppCheckout.MembershipStatus s = null;
                // A network error leaves s null, and the UI thread then returns without changing
                // anything.
                try { s = AppCheckout.getMembershipStatus(emailNow); }
                catch (Exception e) { /* offline — leave the trial offer as it is */ }
                final AppCheckout.MembershipStatus st = s;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The reply can arrive after the screen has closed, so a finishing
                        // activity ignores it.
                        if (isFinishing() || st == null) return;
                        // Mirror the site's trial state locally.
                        Unlimited.recordTrialState(SubscribeActivity.this,
                                st.hasUsedTrial, st.isTrial, st.trialEndsAtMs);
                        // A trial active on the site but not on this device is restored, and the
                        // status line shows only if the restore succeeds. The button appears only
                        // for a fan with no membership who has never used the trial.
                        if (st.active && st.isTrial) {
                            // A trial IS active — restore the real local state.
                            Unlimited.restoreFromServer(SubscribeActivity.this, emailNow,
                                    new Unlimited.RestoreListener() {
                                        @Override public void onRestored(boolean ok) {
                                            if (ok) showTrialActive();
                                        }
                                    });
                        } else if (!st.active && !st.hasUsedTrial && trialBtn != null) {
                            trialBtn.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /** Render the trial status line and hide the (now pointless) button. */
    private void showTrialActive() {
        if (trialBtn != null) trialBtn.setVisibility(View.GONE);
        if (trialStatusTv == null) return;
        // An end time of 0 or less shows no date. Otherwise it is formatted as a medium date in
        // the device locale.
        long ends = Unlimited.trialEndsAt(this);
        String when = "";
        if (ends > 0) when = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(ends));
        trialStatusTv.setText("Premium trial" + (when.isEmpty() ? "" : " · ends " + when));
        trialStatusTv.setVisibility(View.VISIBLE);
    }

    /** Start the one-time 7-day Premium trial on this fan's email. */
    private void onStartTrial() {
        String email = UserProfile.getEmail(this);
        // Like checkout, the trial is tied to the email, so a blank one stops before any request.
        if (email == null || email.trim().isEmpty()) {
            Toast.makeText(this, "Sign in first — the trial needs your email.", Toast.LENGTH_LONG).show();
            return;
        }
        final String emailNow = email.trim();
        // The button is disabled during the request and always restored with its standard label,
        // whatever the outcome.
        if (trialBtn != null) { trialBtn.setEnabled(false); trialBtn.setText("Starting your trial…"); }
        new Thread(new Runnable() {
            @Override public void run() {
                String error = null;
                AppCheckout.TrialResult res = null;
                try { res = AppCheckout.startAppPremiumTrial(emailNow); }
                catch (Exception e) { error = e.getMessage(); }
                final String finalError = error;
                final AppCheckout.TrialResult finalRes = res;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (trialBtn != null) { trialBtn.setEnabled(true); trialBtn.setText("Start 7-day free Premium trial"); }
                        if (finalError != null) {
                            Toast.makeText(SubscribeActivity.this,
                                    finalError.isEmpty() ? "Could not start the trial — check your connection and try again." : finalError,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A null result with no exception is reported on its own, and nothing is
                        // recorded.
                        if (finalRes == null) {
                            Toast.makeText(SubscribeActivity.this,
                                    "The site did not answer — nothing changed. Try again.",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Checked in order: trial already used, already a member, then not
                        // started. Only a trial that actually started reaches the restore below.
                        if (finalRes.alreadyUsed) {
                            if (trialBtn != null) trialBtn.setVisibility(View.GONE);
                            // Persist the consumed state so this device doesn't re-ask.
                            Unlimited.recordTrialState(SubscribeActivity.this, true, false, 0);
                            Toast.makeText(SubscribeActivity.this, "You've already used your free trial.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (finalRes.alreadyMember) {
                            if (trialBtn != null) trialBtn.setVisibility(View.GONE);
                            Toast.makeText(SubscribeActivity.this, "You already have a membership.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!finalRes.started) {
                            String msg = finalRes.message != null && !finalRes.message.isEmpty()
                                    ? finalRes.message : "The trial did not start — nothing changed. Try again.";
                            Toast.makeText(SubscribeActivity.this, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Started — record it locally, then restore from the server so
                        // the perks unlock in-app.
                        Unlimited.recordTrialState(SubscribeActivity.this, true, true, finalRes.trialEndsAtMs);
                        // The trial state is recorded locally first; the restore then fetches the
                        // membership itself.
                        Unlimited.restoreFromServer(SubscribeActivity.this, emailNow,
                                new Unlimited.RestoreListener() {
                                    @Override public void onRestored(boolean ok) {
                                        // Only when the restore unlocks access does the screen
                                        // close, through finishWithWelcome as tier 2. Otherwise
                                        // the status line shows and the fan stays on this screen.
                                        if (ok && Unlimited.hasAccess(SubscribeActivity.this)) {
                                            showTrialActive();
                                            Toast.makeText(SubscribeActivity.this,
                                                    "Your 7-day Premium trial is on — enjoy.", Toast.LENGTH_LONG).show();
                                            // Treat it like a purchase so a member gate can route in.
                                            finishWithWelcome(2,
                                                    promoCb != null && promoCb.isChecked());
                                        } else {
                                            showTrialActive();
                                            Toast.makeText(SubscribeActivity.this,
                                                    "Your trial started — reopen the app and it will be there.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                });
            }
        }).start();
    }

    /**
     * Load the public Superfan thank-you credits and this fan's active theme vote
     * (anything missing just stays quiet), then render the section.
     */
    private void loadSuperfansSection() {
        // Nothing is fetched when the layout has no Superfan box.
        if (superfansBox == null) return;
        final String email = UserProfile.getEmail(this);
        // A null email becomes an empty string, so the vote request still runs. The credits
        // request never uses the email.
        final String emailNow = email == null ? "" : email.trim();
        new Thread(new Runnable() {
            @Override public void run() {
                List<String> c = null;
                AppCheckout.ThemeVote v = null;
                // Each fetch fails on its own. A failed one leaves its value null, and
                // renderSuperfans skips that part.
                try { c = AppCheckout.listSuperfanCredits(); } catch (Exception e) {}
                try { v = AppCheckout.getThemeVote(emailNow); } catch (Exception e) {}
                final List<String> credits = c;
                final AppCheckout.ThemeVote vote = v;
                runOnUiThread(new Runnable() {
                    @Override public void run() { renderSuperfans(credits, vote); }
                });
            }
        }).start();
    }

    /** Build the Superfan box rows: credits list + (if voting is open) the vote. */
    private void renderSuperfans(List<String> credits, AppCheckout.ThemeVote vote) {
        // Old rows are removed first, so a reload after voting replaces the section instead of
        // appending to it.
        if (superfansBox == null || isFinishing()) return;
        superfansBox.removeAllViews();
        boolean any = false;

        // Credits get a bold gold heading and one starred row per name; an empty list adds
        // nothing.
        if (credits != null && !credits.isEmpty()) {
            TextView head = new TextView(this);
            head.setText("Mix credits — thank you to our Superfans");
            head.setTextColor(getResources().getColor(R.color.gold));
            head.setTextSize(14);
            head.setTypeface(Typeface.DEFAULT_BOLD);
            superfansBox.addView(head);
            for (String name : credits) {
                TextView row = new TextView(this);
                row.setText("★ " + name);
                row.setTextColor(getResources().getColor(R.color.white));
                row.setTextSize(14);
                superfansBox.addView(row);
            }
            any = true;
        }

        // The vote appears only when it is active and has both a non-empty question and at least
        // one choice.
        if (vote != null && vote.active && !vote.question.isEmpty() && !vote.choices.isEmpty()) {
            TextView q = new TextView(this);
            q.setText(vote.question);
            q.setTextColor(getResources().getColor(R.color.white));
            q.setTextSize(14);
            q.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            qlp.setMargins(0, 12, 0, 4);
            q.setLayoutParams(qlp);
            superfansBox.addView(q);

            // Only a Superfan (or admin) may cast — everyone else just sees the results.
            boolean canVote = Unlimited.isSuperfan(this) || Unlimited.isAdmin(this);
            // Labels and counts are lists parallel to choices. A missing label falls back to the
            // choice itself and a missing count to 0, so three choices with two counts show the
            // third as "0 votes". A count of exactly 1 reads "vote".
            for (int i = 0; i < vote.choices.size(); i++) {
                final String choice = vote.choices.get(i);
                String label = i < vote.labels.size() ? vote.labels.get(i) : choice;
                int count = i < vote.counts.size() ? vote.counts.get(i).intValue() : 0;
                // A null myChoice matches nothing, so no row is marked as the fan's vote.
                boolean mine = choice.equals(vote.myChoice);
                String line = label + " · " + count + (count == 1 ? " vote" : " votes")
                        + (mine ? " · ★ your vote" : "");
                // Voters get a button per choice that casts that vote. Everyone else gets plain
                // text rows plus a hint line.
                if (canVote) {
                    Button b = new Button(this);
                    b.setText(line);
                    b.setTextColor(getResources().getColor(R.color.gold));
                    b.setBackgroundResource(R.drawable.btn_maroon);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { onCastVote(choice); }
                    });
                    superfansBox.addView(b);
                } else {
                    TextView r = new TextView(this);
                    r.setText(line);
                    r.setTextColor(getResources().getColor(R.color.white));
                    r.setTextSize(14);
                    superfansBox.addView(r);
                }
            }
            if (!canVote) {
                TextView hint = new TextView(this);
                hint.setText("Voting on the next mix theme is a Superfan perk.");
                hint.setTextColor(getResources().getColor(R.color.grey));
                hint.setTextSize(13);
                superfansBox.addView(hint);
            }
            any = true;
        }

        // The box is hidden when neither credits nor a vote were rendered.
        superfansBox.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    /** Cast this Superfan's vote, then reload the section. */
    private void onCastVote(final String choice) {
        // Voting is tied to the email, so a blank one stops before any request.
        String email = UserProfile.getEmail(this);
        if (email == null || email.trim().isEmpty()) {
            Toast.makeText(this, "Sign in first — the vote needs your email.", Toast.LENGTH_LONG).show();
            return;
        }
        final String emailNow = email.trim();
        // castThemeVote runs off the UI thread. After a success the whole section is reloaded from
        // the site, so counts and the "your vote" mark come from fresh data.
        new Thread(new Runnable() {
            @Override public void run() {
                String error = null;
                try { AppCheckout.castThemeVote(emailNow, choice); }
                catch (Exception e) { error = e.getMessage() == null ? "" : e.getMessage(); }
                final String finalError = error;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (finalError != null) {
                            Toast.makeText(SubscribeActivity.this,
                                    finalError.isEmpty() ? "Could not cast your vote — try again." : finalError,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(SubscribeActivity.this, "Vote counted — thank you.", Toast.LENGTH_SHORT).show();
                        loadSuperfansSection();
                    }
                });
            }
        }).start();
    }
}
