/*
 * Builds the DJ page: a membership panel with plan picker and cancel flow, four sections of the
 * DJ's own mixes as cards, an L-shaped slide-in menu and a once-only guided tour. onResume calls
 * render(), which rebuilds every card, records each in cardRefs and bumps renderGen. It then
 * starts hype and comment-count fetches that patch those cards in place only if no newer render
 * has happened. Background fetches (audio counts, pool, exclusives, covers, downloads) each call
 * render() again when they change anything. The menu and the tour each use a generation counter so
 * delayed posts from an earlier open or step do nothing.
 */
package com.brivemex.mixlike;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The DJ page: the membership panel and all of the DJ's mixtapes in one
 * place. Tapping any mix opens it; members get full access.
 */
public class DjPageActivity extends Activity {

    /** Starfield behind the DJ page. */
    private StarfieldView universe;

    /**
     * Scroll view that wraps the page content; both the menu jumps and the tour scroll it,
     * measuring targets in its content coordinates.
     */
    private ScrollView djScroll;
    private LinearLayout listContainer;
    private LinearLayout premiumSlot;
    private LinearLayout signupGroup;
    private LinearLayout adminGroup;
    private TextView crownLine;
    private TextView memberPill;
    private Button cancelMembershipBtn;
    private Button upgradeBtn;

    // Join panel
    private TextView subCountView;          // "192K YouTube subscribers"
    private RadioGroup planGroup;
    private Button subscribeBtn;
    private Button joinPremiumBtn;
    /**
     * Chosen plan length in months, taken from Unlimited.TERMS by the radio group and sent as the
     * "term" extra by both join buttons; starts at 1 so the one-month button is pre-checked.
     */
    private int termMonths = 1;

    // ---- DJ page menu (L-shaped arms + scrim; built default-closed) ----
    private View djMenuLayer;
    private View djMenuScrim;
    private View djMenuTopArm;
    private View djMenuLeftArm;
    /**
     * Its left margin is animated to the left arm's width while the menu is open and set back to 0
     * when it closes.
     */
    private View djContentStack;   // the page content that shifts to fit the open menu
    /**
     * At most one fit animation runs; a new fit or a reset cancels the previous one before
     * starting.
     */
    private ValueAnimator djContentAnim;  // fit-to-opening animation handle
    /**
     * True only when the layer, scrim and both arms were found; every open, close and touch path
     * checks it first, so a layout without the menu leaves them all as no-ops.
     */
    private boolean djMenuBound = false;
    private boolean djMenuOpen = false;
    /**
     * Bumped on every open and close; delayed callbacks capture it and quit if it has changed, so
     * a slide-out end action cannot hide a menu that was reopened meanwhile.
     */
    private int djMenuAnimGen = 0;
    /**
     * Raw screen position of the last touch-down while the menu was open, used to measure how far
     * the finger has moved.
     */
    private float djMenuDownX = 0, djMenuDownY = 0;
    /**
     * Set on touch-down when the finger lands inside either arm; cleared on up, cancel and close
     * so a stale value never closes the menu.
     */
    private boolean djMenuDownInArm = false;
    /**
     * Set once a move goes past the tap slop in either axis, which turns the gesture into a scroll
     * rather than a tap.
     */
    private boolean djMenuGestureMoved = false;
    /**
     * Shared by the arm slides, the scrim fade and the content-fit animation so all of them finish
     * together.
     */
    private static final long DJ_MENU_SLIDE_MS = 200;
    /**
     * Raw pixels, not dp: a move of 25 px in either direction marks the gesture as moved and keeps
     * the menu open on release.
     */
    private static final float DJ_MENU_TAP_SLOP_PX = 24f;

    // Section headers the menu and the tour jump to
    private View exclusiveSectionHeader;
    private View extraSectionHeader;
    private Button djMenuGotm;
    private Button djMenuMerchSpreadshop;
    private Button djMenuMerchPrintify;
    private Button djMenuPlaylistStore;

    /**
     * Shown when the preferences hold no positive stored count; it formats as "192K".
     */
    private static final long LAST_KNOWN_SUBSCRIBERS = 192_062; // fallback until live stats load
    private static final String SUB_STATS_PREFS = "spacish_channel_stats";
    private static final String SUB_STATS_COUNT = "subscribers";

    /** DJ page tour: shown once, tracked under its own key. */
    private static final String DJ_TUTORIAL_PREFS = "spacish_tutorial";
    private static final String KEY_DJ_TUTORIAL_SEEN = "dj_tutorial_seen";

    /**
     * Step kinds: each picks the view djStepTarget highlights and, for DJ_STEP_MENU_OPTIONS, makes
     * the tour open the real menu.
     */
    private static final int DJ_STEP_NONE = 0;
    private static final int DJ_STEP_MEMBERSHIP = 1;
    private static final int DJ_STEP_SHARE = 2;
    private static final int DJ_STEP_CROWN = 3;
    private static final int DJ_STEP_MIXES = 4;
    private static final int DJ_STEP_EXCLUSIVE = 5;
    private static final int DJ_STEP_EXTRA = 6;
    private static final int DJ_STEP_MENU = 7;       // the Spacish logo — opens this menu
    private static final int DJ_STEP_MENU_OPTIONS = 8; // the top arm's options, shown with the menu open

    /**
     * One tour step: the bubble text plus the kind that chooses its highlight target.
     */
    private static final class DjStep {
        final String text;
        final int kind;
        DjStep(String text, int kind) { this.text = text; this.kind = kind; }
    }

    private final List<DjStep> djSteps = new ArrayList<>();
    /**
     * Index into djSteps of the step on screen, or -1 when no tour is running; touch handling,
     * Back, Next and the back key all read it.
     */
    private int djTutorialStep = -1;
    /**
     * Bumped on every step change and on tour end; a delayed hole cut runs only if this still
     * matches its own step.
     */
    private int djTutorialGen = 0;
    /**
     * Makes sure the tour is scheduled at most once per activity instance, even though onResume
     * runs on every return to the page.
     */
    private boolean djTutorialStarted = false;

    private View djTutorialLayer;
    private TutorialScrimView djTutorialScrim;
    private TextView djTutorialStepLabel;
    private TextView djTutorialText;
    private Button djTutorialBackBtn;
    private Button djTutorialNextBtn;

    // ---- weekly Mix of the Week crown cache ----
    private static final String CROWN_PREFS = "spacish_crown";
    private static final String CROWN_WEEK = "week";
    private static final String CROWN_MIX = "mix_id";
    private static final String CROWN_TITLE = "title";
    private static final String CROWN_COUNT = "count";

    /** A card on the DJ page, remembered so hype/comment refreshes can patch it
     *  in place without rebuilding the list (rebuilding would reset the
     *  Comments button and collapse an open comment box). */
    private static final class CardRef {
        String mixId;
        TextView titleView;
        TextView countsView;
        Button commentsBtn;
        int likes;
        int dislikes;
        String baseTitle;
        // -1 until a real hype count arrives, so the counts line leaves the
        // hype number out rather than show an unconfirmed 0.
        int hypeCount = -1;
    }

    /**
     * Each comment section this activity has opened, tracked so it can be
     * released when the page pauses, is destroyed or re-renders.
     */
    private final List<CommentSection> openSections = new ArrayList<>();

    /**
     * Cards built by the latest render, in page order; the hype, crown and comment-count callbacks
     * walk this list to patch views in place.
     */
    private final List<CardRef> cardRefs = new ArrayList<>();
    /**
     * Incremented at the start of each render; async callbacks that captured an older value drop
     * their results.
     */
    private int renderGen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, and before bindDjMenu looks
        // up the menu views.
        setContentView(R.layout.activity_dj_page);
        // Starfield behind the DJ page
        try { universe = StarfieldView.attach(this); } catch (Throwable t) { }

        djScroll = findViewById(R.id.dj_scroll);
        listContainer = findViewById(R.id.dj_list_container);
        premiumSlot = findViewById(R.id.dj_premium_slot);
        signupGroup = findViewById(R.id.dj_signup_group);
        adminGroup = findViewById(R.id.dj_admin_group);
        crownLine = findViewById(R.id.dj_crown_line);
        memberPill = findViewById(R.id.dj_member_pill);

        // ---- Join panel: subscriber count + plan terms ----
        subCountView = findViewById(R.id.dj_sub_count);
        // Shows the stored or fallback count at once and starts a live fetch; it runs again on
        // every resume.
        refreshSubCount();
        planGroup = findViewById(R.id.dj_plans);
        subscribeBtn = findViewById(R.id.dj_subscribe_button);
        joinPremiumBtn = findViewById(R.id.dj_join_premium_button);
        // Radio ids in the same order as Unlimited.TERMS, so index i pairs button i with term i;
        // each label is priced for tier 1.
        int[] planIds = new int[]{R.id.dj_plan_1, R.id.dj_plan_3, R.id.dj_plan_6, R.id.dj_plan_9, R.id.dj_plan_12};
        for (int i = 0; i < Unlimited.TERMS.length; i++) {
            RadioButton rb = findViewById(planIds[i]);
            rb.setText(Unlimited.priceLabel(1, Unlimited.TERMS[i]));
            if (Unlimited.TERMS[i] == termMonths) rb.setChecked(true);
        }
        // Maps the checked radio id back to its index in the id list and takes the term at that
        // index, then reprices both join buttons.
        planGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int[] ids = new int[]{R.id.dj_plan_1, R.id.dj_plan_3, R.id.dj_plan_6, R.id.dj_plan_9, R.id.dj_plan_12};
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == checkedId) termMonths = Unlimited.TERMS[i];
                }
                refreshSubscribeLabel();
            }
        });
        // Sets the join labels once for the initial term, since the change listener only fires on
        // later changes.
        refreshSubscribeLabel();
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the checkout screen for the Basic tier and the chosen term.
                Intent intent = new Intent(DjPageActivity.this, SubscribeActivity.class);
                // Tier 1 is Basic and tier 2 is Premium, in both the price labels and the checkout
                // extras.
                intent.putExtra("tier", 1);
                intent.putExtra("term", termMonths);
                startActivity(intent);
            }
        });
        joinPremiumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Premium checkout screen — same flow as Basic.
                Intent intent = new Intent(DjPageActivity.this, SubscribeActivity.class);
                intent.putExtra("tier", 2);
                intent.putExtra("term", termMonths);
                startActivity(intent);
            }
        });
        findViewById(R.id.dj_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.shareDjPage(DjPageActivity.this);
            }
        });

        cancelMembershipBtn = findViewById(R.id.dj_cancel_button);
        cancelMembershipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });

        upgradeBtn = findViewById(R.id.dj_upgrade_button);
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upgrade goes to Premium with a 1-month term regardless of
                // what the plan picker shows.
                Intent intent = new Intent(DjPageActivity.this, SubscribeActivity.class);
                intent.putExtra("tier", 2);
                intent.putExtra("term", 1);
                startActivity(intent);
            }
        });

        // Admin and uploader access each gate their own tools.
        boolean adminAllowed = SysTGuard.adminAllowed(this);
        boolean uploadAllowed = SysTGuard.uploadAllowed(this);
        // The admin group shows if either right is held; each button inside is then hidden unless
        // its own right is held, so an uploader without admin sees no draw button.
        if (adminAllowed || uploadAllowed) {
            adminGroup.setVisibility(View.VISIBLE);
            Button addSub = findViewById(R.id.dj_add_subscriber_button);
            addSub.setVisibility(uploadAllowed ? View.VISIBLE : View.GONE);
            addSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // AddActivity in its subscriber-only mode.
                    Intent intent = new Intent(DjPageActivity.this, AddActivity.class);
                    intent.putExtra("subscriber_only_flow", true);
                    startActivity(intent);
                }
            });
            // Exclusive upload rides the upload permission alone
            Button uploadExclusive = findViewById(R.id.dj_upload_exclusive_button);
            uploadExclusive.setVisibility(uploadAllowed ? View.VISIBLE : View.GONE);
            uploadExclusive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(DjPageActivity.this,
                            UploadExclusiveActivity.class));
                }
            });
            // Promo draw is an admin action, not an uploading one.
            Button draw = findViewById(R.id.dj_draw_button);
            draw.setVisibility(adminAllowed ? View.VISIBLE : View.GONE);
            draw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(DjPageActivity.this, PromoDrawActivity.class));
                }
            });
        }

        findViewById(R.id.dj_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The DJ page's own menu (L arms + scrim) — built default-closed.
        bindDjMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (universe != null) universe.setHostVisible(true);
        } catch (Throwable t) { }
        // Rebuilds the whole page on each resume, so a membership bought or cancelled on the
        // checkout screen shows as soon as the user returns.
        render();
        // Once-only DJ page tour — starts after the first paint so every
        // highlight has a rect.
        if (!djTutorialStarted && !djTutorialSeen()) {
            // Set before posting so a second resume within the 700 ms delay cannot schedule a
            // second tour.
            djTutorialStarted = true;
            // 700 ms after resume, so render has laid out the cards and every highlight target has
            // a measured on-screen rect; skipped if the activity is finishing by then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) startDjTutorial();
                }
            }, 700L);
        }

        // Re-render once the audio counts are fetched.
        VideoMixes.fetchAudioCountsAsync(new Runnable() {
            @Override
            public void run() {
                // The counts callback may arrive off the main thread, so the re-render is sent to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try { render(); } catch (Throwable t) { }
                    }
                });
            }
        });

        // A second call in the same resume: the view is refilled from preferences and another live
        // fetch is started.
        refreshSubCount();

        // "Latest mixes" pool — fetched on every open; an unchanged id
        // signature skips the merge.
        try {
            // Each fresh list is turned into a signature of its ids joined by "|"; for ids a and b
            // that is "a|b|". If it equals the stored signature nothing is merged and no render
            // happens.
            PoolSync.fetchPool(new PoolSync.PoolCallback() {
                @Override
                public void onPool(List<PoolSync.PoolMix> fresh) {
                    if (fresh == null) return;
                    try {
                        StringBuilder idSig = new StringBuilder();
                        for (PoolSync.PoolMix pm : fresh) idSig.append(pm.id).append("|");
                        if (idSig.toString().equals(PoolSync.storedPoolSignature(DjPageActivity.this))) {
                            return;
                        }
                        // Re-renders only when the merge reports a change, so an unchanged merge
                        // leaves open comment boxes alone.
                        if (PoolSync.mergePool(DjPageActivity.this, fresh)) {
                            render();
                        }
                    } catch (Throwable t) { }
                }
            });
        } catch (Throwable t) { }

        // Exclusive drops — same signature short-circuit for the no-change case.
        try {
            // Same flow as the pool: signature compare, then merge, then render only when the
            // merge reports a change.
            ExclusiveSync.fetchExclusives(new ExclusiveSync.ExclusiveCallback() {
                @Override
                public void onExclusives(List<ExclusiveSync.ExclusiveDrop> fresh) {
                    if (fresh == null) return;
                    try {
                        StringBuilder idSig = new StringBuilder();
                        for (ExclusiveSync.ExclusiveDrop ed : fresh) idSig.append(ed.id).append("|");
                        if (idSig.toString().equals(ExclusiveSync.storedExclusiveSignature(DjPageActivity.this))) {
                            return;
                        }
                        if (ExclusiveSync.mergeExclusives(DjPageActivity.this, fresh)) {
                            render();
                        }
                    } catch (Throwable t) { }
                }
            });
        } catch (Throwable t) { }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Forward permission results to the open comment sections.
            List<CommentSection> live = new ArrayList<>(openSections);
            // Iterates a copy so a section that changes openSections while handling the result
            // cannot break the loop.
            for (CommentSection s : live) {
                s.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Throwable t) { }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The first comment section that claims the result handles it
            List<CommentSection> live = new ArrayList<>(openSections);
            for (CommentSection s : live) {
                // Stops at the first section that returns true, so one result is never handled by
                // two sections.
                if (s.onActivityResult(requestCode, resultCode, data)) return;
            }
        } catch (Throwable t) { }
    }

    @Override
    protected void onPause() {
        // Tear down the open comment sections so none keep running after
        // you leave the DJ page.
        releaseOpenSections();
        // Sections are released before the superclass pause, then the starfield is hidden and the
        // menu is closed at once without animation.
        super.onPause();
        try {
            if (universe != null) universe.setHostVisible(false);
        } catch (Throwable t) { }
        // Menu never lingers over another screen
        closeDjMenu(true);
    }

    @Override
    protected void onDestroy() {
        // Last-resort sweep in case a section somehow survived onPause.
        releaseOpenSections();
        super.onDestroy();
    }

    /**
     * Releases every tracked section and empties the list; called from render, onPause and
     * onDestroy.
     */
    private void releaseOpenSections() {
        try {
            // Each release has its own try, so one section that throws does not stop the rest from
            // being released.
            for (CommentSection s : openSections) {
                try { s.release(); } catch (Throwable ignored) { }
            }
            // Clearing keeps released sections from being released again or from receiving
            // forwarded results.
            openSections.clear();
        } catch (Throwable ignored) { }
    }

    /** Both join buttons show the price for the chosen term. */
    private void refreshSubscribeLabel() {
        // The null checks let this run before the buttons are found; both labels use the current
        // termMonths.
        if (subscribeBtn != null) {
            subscribeBtn.setText("Join Basic — "
                    + Unlimited.payLabel(1, termMonths));
        }
        if (joinPremiumBtn != null) {
            joinPremiumBtn.setText("Join Premium — "
                    + Unlimited.payLabel(2, termMonths));
        }
    }

    // -------- Cancel membership --------

    private void confirmCancel() {
        // Read once so the dialog text and the success toast name the same tier.
        final String tierName = Unlimited.tierName(this);
        // Recurring memberships go through the emailed-code flow in cancelRecurring; the other
        // path below cancels locally and at once.
        if (Unlimited.isRecurring(this)) {
            // Recurring member: cancelling is free and access lasts until the
            // paid period ends.
            new AlertDialog.Builder(this)
                    .setTitle("Cancel " + tierName + " membership?")
                    .setMessage("Cancelling is free. Your " + tierName + " membership "
                            + "stays on until the paid month ends, and nothing more is "
                            + "charged. You keep listening until then.")
                    .setPositiveButton("Yes, cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            cancelRecurring();
                        }
                    })
                    .setNegativeButton("Keep it", null)
                    .show();
            // Without this return the non-recurring dialog would also be built and shown.
            return;
        }
        // Non-recurring membership: it ends now and the paid time isn't refunded.
        new AlertDialog.Builder(this)
                .setTitle("Cancel " + tierName + " membership?")
                .setMessage("Cancelling ends your " + tierName + " membership now. "
                        + "The time you already paid for is not refunded, and no extra "
                        + "fee is charged.")
                .setPositiveButton("Yes, cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        Unlimited.cancel(DjPageActivity.this);
                        Toast.makeText(DjPageActivity.this,
                                tierName + " membership cancelled", Toast.LENGTH_SHORT).show();
                        render();
                    }
                })
                .setNegativeButton("Keep it", null)
                .show();
    }

    /**
     * Two-step in-page cancel: request a 6-digit code for the signed-in email,
     * then confirm it in a dialog. On success the local membership is marked
     * cancelled at period end.
     */
    private void cancelRecurring() {
        // The code request is tied to the signed-in email, so without one nothing is sent and no
        // thread starts.
        final String email = UserProfile.getEmail(this);
        if (email == null || email.trim().isEmpty()) {
            Toast.makeText(this, "Sign in first — the cancellation needs your email.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        final String tierName = Unlimited.tierName(this);
        // Trimmed once and reused for the request and the dialog, so both use the same address.
        final String emailNow = email.trim();
        Toast.makeText(this, "Sending a confirmation code…", Toast.LENGTH_SHORT).show();
        // The network call runs on its own thread; the result and any error message are copied
        // into finals and handed back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppCheckout.CancelCodeResult res = null;
                String err = null;
                try {
                    res = AppCheckout.requestCancelCode(emailNow);
                } catch (Exception e) {
                    // A thrown exception with no message leaves err null, so that case reaches the
                    // null-result branch below instead of the error toast.
                    err = e.getMessage();
                }
                final String finalErr = err;
                final AppCheckout.CancelCodeResult finalRes = res;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalErr != null) {
                            // An empty message gets the generic connection text; any other message
                            // is shown as it is.
                            String msg = finalErr.isEmpty()
                                    ? "Could not send the code. Check your connection and try again."
                                    : finalErr;
                            Toast.makeText(DjPageActivity.this, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // No result means no code was issued — don't show the dialog.
                        if (finalRes == null) {
                            Toast.makeText(DjPageActivity.this,
                                    "The site did not send a code — nothing changed. Try again.",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The dialog opens only when a result came back, so it always has the
                        // expiry and fallback-code fields to read.
                        showCancelCodeDialog(emailNow, tierName, finalRes);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the code-entry dialog and wires its three buttons; Confirm and Resend each run a
     * network call on a new thread and report back by toast.
     */
    private void showCancelCodeDialog(final String email, final String tierName,
            final AppCheckout.CancelCodeResult issue) {
        final EditText codeInput = new EditText(this);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint("6-digit code");

        // Message built step by step: email, then expiry in whole minutes when known, then a
        // fallback code when one was returned.
        StringBuilder msg = new StringBuilder();
        msg.append("We emailed a 6-digit code to ").append(email)
           .append(" — enter it to confirm the cancel");
        if (issue.expiresInSeconds > 0) {
            // Rounds seconds up to whole minutes: 600 s gives 10 minutes, 61 s gives 2 and 1 s
            // gives 1.
            int mins = (issue.expiresInSeconds + 59) / 60;
            msg.append(". The code expires in ").append(mins)
               .append(mins == 1 ? " minute" : " minutes");
        }
        msg.append(".");
        // When the result carries a fallback code, the dialog shows it directly so the user can
        // still confirm.
        if (issue.fallbackCode != null && !issue.fallbackCode.isEmpty()) {
            msg.append("\n\nYour code (the email could not be sent): ")
               .append(issue.fallbackCode);
        }

        // Buttons are given null listeners here and wired after show(); a listener set on the
        // builder would close the dialog on every tap, even for a bad code.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Confirm cancellation")
                .setMessage(msg.toString())
                .setView(codeInput)
                .setPositiveButton("Confirm", null)   // wired below to keep open on bad input
                .setNeutralButton("Resend", null)     // wired below: requests a fresh code
                .setNegativeButton("Cancel", null)
                .create();
        // getButton only returns the buttons once the dialog is showing, so the overrides below
        // must follow show().
        dialog.show();

        // Confirm — validate the 6 digits before hitting the network.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before any network call; e.g. "12345" or "12a456" stops here with a
                // toast and the dialog stays open.
                final String code = codeInput.getText().toString().trim();
                if (code.length() != 6 || !code.matches("[0-9]{6}")) {
                    Toast.makeText(DjPageActivity.this,
                            "Enter the 6-digit code from the email.", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(DjPageActivity.this, "Cancelling…", Toast.LENGTH_SHORT).show();
                // Each Confirm tap starts its own thread, so repeated taps send repeated cancel
                // requests.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppCheckout.CancelResult res = null;
                        String err = null;
                        try {
                            res = AppCheckout.cancelSubscription(email, code);
                        } catch (Exception e) {
                            err = e.getMessage();
                        }
                        final String finalErr = err;
                        final AppCheckout.CancelResult finalRes = res;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On error the dialog is left open, so the user can enter the code
                                // again or tap Resend.
                                if (finalErr != null) {
                                    // Keep the dialog open so they can retry or Resend.
                                    String errMsg = finalErr.isEmpty()
                                            ? "Could not cancel. Check your connection and try again."
                                            : finalErr;
                                    Toast.makeText(DjPageActivity.this, errMsg, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Not confirmed — nothing is tagged as cancelled locally.
                                if (finalRes == null || !finalRes.cancelledAtPeriodEnd) {
                                    Toast.makeText(DjPageActivity.this,
                                            "The site did not confirm the cancellation — nothing changed. Try again.",
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Reached only when the result confirms cancellation at period
                                // end; the local membership is then marked with the returned
                                // access end.
                                dialog.dismiss();
                                // Cancelled at period end — access lasts until accessUntilMs.
                                Unlimited.markCancelledAtPeriodEnd(DjPageActivity.this,
                                        finalRes.accessUntilMs);
                                // A positive access end is formatted like "Mar 4, 2025" in US
                                // style; zero or less leaves it empty and the toast falls back to
                                // "until the paid month ends".
                                String until = finalRes.accessUntilMs > 0
                                        ? new SimpleDateFormat("MMM d, yyyy", Locale.US)
                                                .format(new Date(finalRes.accessUntilMs))
                                        : "";
                                String done = tierName + " membership cancelled — free. "
                                        + "You keep access"
                                        + (until.isEmpty() ? " until the paid month ends"
                                                           : " until " + until)
                                        + ", and nothing more is charged.";
                                Toast.makeText(DjPageActivity.this, done, Toast.LENGTH_LONG).show();
                                render();
                            }
                        });
                    }
                }).start();
            }
        });

        // Resend — request a fresh code; the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a new code for the same email; the toast shows a returned fallback
                // code, otherwise names the address the code went to.
                Toast.makeText(DjPageActivity.this, "Sending a new code…", Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppCheckout.CancelCodeResult res = null;
                        String err = null;
                        try {
                            res = AppCheckout.requestCancelCode(email);
                        } catch (Exception e) {
                            err = e.getMessage();
                        }
                        final String finalErr = err;
                        final AppCheckout.CancelCodeResult finalRes = res;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalErr != null) {
                                    String errMsg = finalErr.isEmpty()
                                            ? "Could not send a new code. Check your connection and try again."
                                            : finalErr;
                                    Toast.makeText(DjPageActivity.this, errMsg, Toast.LENGTH_LONG).show();
                                } else if (finalRes != null && finalRes.fallbackCode != null
                                        && !finalRes.fallbackCode.isEmpty()) {
                                    Toast.makeText(DjPageActivity.this,
                                            "New code sent. Your code (the email could not be sent): "
                                                    + finalRes.fallbackCode,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(DjPageActivity.this,
                                            "A new code was emailed to " + email + ".",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        // Cancel (by code) — just close; nothing was changed.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog only; no request is sent and no membership state changes.
                dialog.dismiss();
            }
        });
    }

    // -------- Downloads --------

    /** Label the Download button with the mix's offline state. */
    private void refreshDownloadButton(Button btn, Mixtape mix) {
        // Labels in priority order: a finished download beats one in progress, and any other state
        // shows the plain download arrow.
        if (btn == null || mix == null) return;
        if (OfflineDownloads.isDownloaded(this, mix.id)) {
            btn.setText("✓ Saved");
        } else if (OfflineDownloads.isDownloading(mix.id)) {
            btn.setText("Saving…");
        } else {
            btn.setText("⬇");
        }
    }

    /**
     * Full rebuild of the membership block and every card; open comment sections are released and
     * closed by it, so it is called only when data changed.
     */
    private void render() {
        // Captured here and passed to the hype and comment fetches, which drop their results if
        // another render starts before they return.
        final int gen = ++renderGen;
        // This rebuild creates fresh cards; tear down the old comment
        // sections first so they don't linger.
        releaseOpenSections();

        // ---- membership block + gating ----
        boolean unlimited = Unlimited.isActive(this);
        boolean premium = Unlimited.hasPremium(this);  // Premium plays Extra Drops
        // Any active membership hides the signup group; the pill, cancel and upgrade buttons are
        // set up only in the member branch.
        signupGroup.setVisibility(unlimited ? View.GONE : View.VISIBLE);
        if (unlimited) {
            String tName = Unlimited.tierName(this);
            // A positive end time fills the pill, e.g. "Basic Exp: Mar. 4. 2025"; zero or less
            // hides the pill.
            long end = Unlimited.endsAt(this);
            if (memberPill != null) {
                if (end > 0) {
                    Date d = new Date(end);
                    String mon = new SimpleDateFormat("MMM", Locale.US).format(d);
                    String day = new SimpleDateFormat("d", Locale.US).format(d);
                    String yr = new SimpleDateFormat("yyyy", Locale.US).format(d);
                    memberPill.setText(tName + " Exp: " + mon + ". " + day + ". " + yr);
                    memberPill.setVisibility(View.VISIBLE);
                } else {
                    memberPill.setVisibility(View.GONE);
                }
            }
            // Already cancelled to period end → nothing to cancel twice.
            if (cancelMembershipBtn != null) {
                // After a period-end cancellation the button is hidden; otherwise its text tells
                // recurring members that cancelling is free.
                if (Unlimited.isCancelledAtPeriodEnd(this)) {
                    cancelMembershipBtn.setVisibility(View.GONE);
                } else {
                    cancelMembershipBtn.setVisibility(View.VISIBLE);
                    cancelMembershipBtn.setText(Unlimited.isRecurring(this)
                            ? "Cancel membership (free)" : "Cancel membership");
                }
            }
            // A Basic member gets a one-tap upgrade to Premium.
            upgradeBtn.setVisibility(Unlimited.isBasic(this) ? View.VISIBLE : View.GONE);
        } else {
            if (cancelMembershipBtn != null) cancelMembershipBtn.setVisibility(View.GONE);
            if (upgradeBtn != null) upgradeBtn.setVisibility(View.GONE);
            if (memberPill != null) memberPill.setVisibility(View.GONE);
        }

        // Sorts every stored mix into one of four sections; mixes whose isDon flag is false are
        // skipped.
        List<Mixtape> all = MixtapeStore.load(this);
        List<Mixtape> latestDrops = new ArrayList<>();  // the pool mixes
        List<Mixtape> mixtapes = new ArrayList<>();     // regular mixtape uploads
        List<Mixtape> exclusiveMixes = new ArrayList<>(); // non-Premium extra drops
        List<Mixtape> extraDrops = new ArrayList<>();   // Premium-only extra drops
        for (Mixtape m : all) {
            // Only the DJ's own mixes belong on this page.
            if (!m.isDon) continue;
            // Order of tests matters: an extra drop goes by premiumOnly even if it is also in the
            // pool; only non-extra mixes are split into pool and regular.
            if (m.extraDrop && m.premiumOnly) extraDrops.add(m);
            else if (m.extraDrop) exclusiveMixes.add(m);
            else if (m.inPool) latestDrops.add(m);
            else mixtapes.add(m);
        }
        // Latest mixes: pool-ordered mixes first by poolOrder, the rest after
        // them, newest first
        Collections.sort(latestDrops, new Comparator<Mixtape>() {
            @Override
            public int compare(Mixtape a, Mixtape b) {
                // Two pool-ordered mixes compare by poolOrder ascending, so 2 comes before 5; a
                // poolOrder below 0 counts as unordered.
                if (a.poolOrder >= 0 && b.poolOrder >= 0) {
                    if (a.poolOrder < b.poolOrder) return -1;
                    if (a.poolOrder > b.poolOrder) return 1;
                    return 0;
                }
                // Any ordered mix sorts before an unordered one; two unordered mixes compare by
                // addedAt so the newer one comes first.
                if (a.poolOrder >= 0) return -1;   // ordered beats unordered
                if (b.poolOrder >= 0) return 1;
                if (a.addedAt < b.addedAt) return 1;
                if (a.addedAt > b.addedAt) return -1;
                return 0;
            }
        });
        // Newest first
        Collections.sort(mixtapes, new Comparator<Mixtape>() {
            @Override
            public int compare(Mixtape a, Mixtape b) {
                if (a.addedAt < b.addedAt) return 1;
                if (a.addedAt > b.addedAt) return -1;
                return 0;
            }
        });
        // Extra drops newest first; exclusive mixes are not sorted and keep the order the store
        // returned them in.
        Collections.sort(extraDrops, new Comparator<Mixtape>() {
            @Override
            public int compare(Mixtape a, Mixtape b) {
                if (a.addedAt < b.addedAt) return 1;
                if (a.addedAt > b.addedAt) return -1;
                return 0;
            }
        });

        // ---- Premium card above the mixtapes ----
        renderPremiumSlot();

        // The old cards and their CardRefs are dropped together, so refs never point at views that
        // are off the page.
        listContainer.removeAllViews();
        cardRefs.clear();
        // Hidden until a crown is applied for this render, so a crown from an earlier render never
        // lingers.
        if (crownLine != null) crownLine.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);

        // ---- latest mixes (admin only) ----
        if (SysTGuard.adminAllowed(this)) {
            // Only admins see the pool section; for everyone else pool mixes are left off the page
            // entirely.
            addSectionHeader("Latest mixes — Nova's newest");
            if (latestDrops.isEmpty()) {
                TextView none = new TextView(this);
                none.setText("Latest mixes load when you're online — the mixes below still play.");
                none.setTextColor(getResources().getColor(R.color.grey));
                none.setTextSize(14);
                none.setPadding(0, 0, 0, 16);
                listContainer.addView(none);
            } else {
                for (Mixtape mix : latestDrops) {
                    // hasAccess is read for each card here; the premium flag was read once at the
                    // top of render.
                    addMixCard(mix, Unlimited.hasAccess(this), premium, inflater);
                }
            }
        }

        // This header and the regular mixtapes below always appear, with a placeholder line when
        // the list is empty.
        addSectionHeader("More from NovaSound");

        // ---- mixtapes ----
        if (mixtapes.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No mixtapes yet — Nova uploads them here for subscribers.");
            none.setTextColor(getResources().getColor(R.color.grey));
            none.setTextSize(14);
            listContainer.addView(none);
        } else {
            for (Mixtape mix : mixtapes) {
                addMixCard(mix, Unlimited.hasAccess(this), premium, inflater);
            }
        }

        // ---- Exclusive Mixes ----
        exclusiveSectionHeader = addSectionHeader("Exclusive Mixes");
        // Header view kept in a field so the menu button and the tour can scroll to it; it is
        // replaced on every render.
        if (exclusiveMixes.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No exclusive mixes yet — Nova puts exclusive mixes here.");
            none.setTextColor(getResources().getColor(R.color.grey));
            none.setTextSize(14);
            listContainer.addView(none);
        } else {
            for (Mixtape mix : exclusiveMixes) {
                addMixCard(mix, Unlimited.hasAccess(this), premium, inflater);
            }
        }

        // ---- Extra Drops: Premium-only specials ----
        extraSectionHeader = addSectionHeader("Extra Drops");
        if (extraDrops.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No extra drops yet — Nova's Premium-only drops land here.");
            none.setTextColor(getResources().getColor(R.color.grey));
            none.setTextSize(14);
            listContainer.addView(none);
        } else {
            for (Mixtape mix : extraDrops) {
                addMixCard(mix, Unlimited.hasAccess(this), premium, inflater);
            }
        }

        // Passes every stored mix, not only those on the page; each cover that arrives triggers
        // another full render.
        fetchMissingCovers(all);

        // Mix of the Week crown + hype numbers on the cards. Gen-guarded so a
        // slow fetch can't modify a newer render.
        refreshHypesAndCrown(gen);

        // Comment counts on each card's "Comments" button
        refreshCommentCounts(gen);
    }

    /** Fetch covers stored only by URL and re-render when one arrives. */
    private void fetchMissingCovers(List<Mixtape> mixtapes) {
        // Only mixes with a non-blank artwork URL and no stored artwork are fetched; each finished
        // fetch re-renders unless the activity is finishing.
        if (mixtapes == null) return;
        for (final Mixtape m : mixtapes) {
            if (m.artworkUrl == null || m.artworkUrl.trim().isEmpty()) continue;
            if (m.hasArtwork()) continue;
            ArtworkStore.fetchArtworkUrl(this, m, new ArtworkStore.FetchCallback() {
                @Override
                public void onFetched(boolean success) {
                    if (success && !isFinishing()) render();
                }
            });
        }
    }

    /**
     * Adds a gold bold header to the card list and returns it, so callers can keep it as a scroll
     * target.
     */
    private TextView addSectionHeader(String text) {
        TextView header = new TextView(this);
        header.setText(text);
        header.setTextColor(getResources().getColor(R.color.gold));
        header.setTextSize(16);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(0, 8, 0, 8);
        listContainer.addView(header);
        return header;
    }

    /**
     * Converts dp to pixels, rounded to nearest: at density 2.75, dp(16) is 44.5 truncated to 44.
     */
    private int dp(int n) {
        return (int) (n * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The Premium card above the mixtapes — shown to everyone except admins.
     */
    private void renderPremiumSlot() {
        // Cleared first so each render ends with at most one card in the slot.
        if (premiumSlot == null) return;
        premiumSlot.removeAllViews();
        // Admins see no Premium card; the slot is hidden and left empty.
        if (SysTGuard.adminAllowed(this)) {
            premiumSlot.setVisibility(View.GONE);
            return;
        }
        premiumSlot.setVisibility(View.VISIBLE);
        addShowcaseCard(premiumSlot,
                "★ Spacish Premium — $12.99/mo",
                "No commercials, ad-free mixtapes and ad-free live radio, plus Premium offline downloads — take the mixes anywhere.",
                "Go Premium", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DjPageActivity.this, SubscribeActivity.class);
                        intent.putExtra("tier", 2);
                        intent.putExtra("term", 1);
                        startActivity(intent);
                    }
                });
    }

    // ---- external store launchers ----

    // ---- Get On The Mix: opens the site's page in a browser.
    private void openGotmStore() {
        String url = "https://spacish.example/get-on-the-mix";
        // ExternalLink.open returns false when nothing could open the link; only then is the toast
        // shown.
        if (!ExternalLink.open(this, url)) {
            Toast.makeText(this, "No browser found to open the store", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    private void openSpreadshop() {
        String url = "https://shop.example/";
        if (!ExternalLink.open(this, url)) {
            Toast.makeText(this, "No browser found to open the store", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    private void openPrintify() {
        String url = "https://prints.example";
        if (!ExternalLink.open(this, url)) {
            Toast.makeText(this, "No browser found to open the store", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Playlist store hands off through StoreHandoff instead of ExternalLink.
     */
    private void openPlaylistStore() {
        StoreHandoff.openStore(this);
    }

    // ---- showcase card styling ----

    private LinearLayout showcaseCardShell(String title, String body) {
        // Vertical card with a gold title and white body; addShowcaseCard then adds a full-width
        // button under them.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 0, 0, dp(12));
        card.setLayoutParams(p);

        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(getResources().getColor(R.color.gold));
        t.setTextSize(16);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(t);

        TextView b = new TextView(this);
        b.setText(body);
        b.setTextColor(getResources().getColor(R.color.white));
        b.setTextSize(14);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, dp(6), 0, 0);
        b.setLayoutParams(bp);
        card.addView(b);
        return card;
    }

    /**
     * Dark text on the gold button drawable; the click listener is supplied by the caller.
     */
    private Button showcaseButton(String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(getResources().getColor(R.color.bg));
        b.setBackgroundResource(R.drawable.btn_gold);
        b.setTextSize(14);
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Builds the card shell, adds a full-width button 10 dp below the body, then adds the card to
     * the given parent.
     */
    private void addShowcaseCard(LinearLayout parent, String title, String body,
                                 String buttonLabel, View.OnClickListener l) {
        LinearLayout card = showcaseCardShell(title, body);
        Button b = showcaseButton(buttonLabel, l);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, dp(10), 0, 0);
        b.setLayoutParams(bp);
        card.addView(b);
        parent.addView(card);
    }

    // ---- the DJ page menu (default-closed) ----

    /** Find the menu views and wire their tap bindings; default-closed. */
    private void bindDjMenu() {
        // Every lookup is wrapped so a missing or mistyped view leaves the menu unbound instead of
        // crashing onCreate.
        try {
            djMenuLayer = findViewById(R.id.dj_menu_layer);
            djMenuScrim = findViewById(R.id.dj_menu_scrim);
            djMenuTopArm = findViewById(R.id.dj_menu_top_arm);
            djMenuLeftArm = findViewById(R.id.dj_menu_left_arm);
            djContentStack = findViewById(R.id.dj_content_stack);
            // All four views must exist; the content stack is optional and the fit animation skips
            // itself when it is missing.
            djMenuBound = (djMenuLayer != null) && (djMenuScrim != null)
                    && (djMenuTopArm != null) && (djMenuLeftArm != null);
            if (!djMenuBound) return;

            // Starts closed and gone, matching the flag that open and close check.
            djMenuOpen = false;
            djMenuLayer.setVisibility(View.GONE);

            // A tap on the scrim outside the arms closes the menu.
            djMenuScrim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDjMenu();
                }
            });

            // The logo toggles the menu on touch-down.
            View logo = findViewById(R.id.dj_logo);
            if (logo != null) {
                logo.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Toggles on touch-down rather than on click, so the menu responds as soon
                        // as the logo is pressed.
                        if (event != null
                                && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            toggleDjMenu();
                        }
                        // Returning true for every event keeps move and up events from reaching
                        // any other handler on the logo.
                        return true;  // consume every touch on the logo
                    }
                });
            }

            // These two buttons scroll down to their section headers.
            Button goExclusive = findViewById(R.id.dj_menu_exclusive);
            if (goExclusive != null) {
                goExclusive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the header field at tap time, so it uses the header from the
                        // latest render, not the one present at binding.
                        scrollToSection(exclusiveSectionHeader);
                    }
                });
            }

            Button goExtra = findViewById(R.id.dj_menu_extra);
            if (goExtra != null) {
                goExtra.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scrollToSection(extraSectionHeader);
                    }
                });
            }

            // The store entries show for non-admins and hide for admins.
            final boolean isAdmin = SysTGuard.adminAllowed(this);

            // Each store button is hidden for admins but still gets its listener; the admin check
            // is read once, when the menu is bound.
            djMenuGotm = findViewById(R.id.dj_menu_gotm);
            if (djMenuGotm != null) {
                djMenuGotm.setVisibility(isAdmin ? View.GONE : View.VISIBLE);
                djMenuGotm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { openGotmStore(); }
                });
            }

            djMenuMerchSpreadshop = findViewById(R.id.dj_menu_merch_spreadshop);
            if (djMenuMerchSpreadshop != null) {
                djMenuMerchSpreadshop.setVisibility(isAdmin ? View.GONE : View.VISIBLE);
                djMenuMerchSpreadshop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { openSpreadshop(); }
                });
            }

            djMenuMerchPrintify = findViewById(R.id.dj_menu_merch_printify);
            if (djMenuMerchPrintify != null) {
                djMenuMerchPrintify.setVisibility(isAdmin ? View.GONE : View.VISIBLE);
                djMenuMerchPrintify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { openPrintify(); }
                });
            }

            djMenuPlaylistStore = findViewById(R.id.dj_menu_playlist_store);
            if (djMenuPlaylistStore != null) {
                djMenuPlaylistStore.setVisibility(isAdmin ? View.GONE : View.VISIBLE);
                djMenuPlaylistStore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { openPlaylistStore(); }
                });
            }
        } catch (Throwable t) {
            // Menu stays a no-op rather than crash the DJ page.
        }
    }

    /**
     * The logo's single entry point; its state is djMenuOpen, which open and close both check
     * again.
     */
    private void toggleDjMenu() {
        if (djMenuOpen) closeDjMenu();
        else openDjMenu();
    }

    /** Slide the L in from off-screen. */
    private void openDjMenu() {
        // Ignored when unbound or already open; the flag is set before anything else so a second
        // tap in the same frame closes instead.
        if (!djMenuBound || djMenuOpen) return;
        djMenuOpen = true;
        // This open's generation; the post below runs only if no close or new open has bumped it.
        final int gen = ++djMenuAnimGen;
        try {
            djMenuLayer.setVisibility(View.VISIBLE);
            // Everything starts transparent so the arms do not flash at their resting place before
            // the slide starts.
            djMenuTopArm.setAlpha(0f);
            djMenuLeftArm.setAlpha(0f);
            djMenuScrim.setAlpha(0f);
            // Animate after layout so the arms have measured sizes.
            djMenuLayer.post(new Runnable() {
                @Override
                public void run() {
                    // Quits if the menu was closed or reopened before the post ran.
                    if (gen != djMenuAnimGen || !djMenuOpen) return;
                    try {
                        // Start the left arm right below the top arm.
                        FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams)
                                djMenuLeftArm.getLayoutParams();
                        // Pushes the left arm down by the top arm's measured height, so the two
                        // form an L without overlap; the layout is only set when the margin
                        // differs.
                        if (llp != null && llp.topMargin != djMenuTopArm.getHeight()) {
                            llp.topMargin = djMenuTopArm.getHeight();
                            djMenuLeftArm.setLayoutParams(llp);
                        }
                    } catch (Throwable t) { }
                    try {
                        // Arms are moved fully off-screen by their own size, then made opaque and
                        // slid back to 0 with deceleration.
                        djMenuTopArm.setTranslationY(-djMenuTopArm.getHeight());
                        djMenuLeftArm.setTranslationX(-djMenuLeftArm.getWidth());
                        djMenuTopArm.setAlpha(1f);
                        djMenuLeftArm.setAlpha(1f);
                        android.animation.TimeInterpolator dec = new DecelerateInterpolator();
                        djMenuTopArm.animate().translationY(0f)
                                .setDuration(DJ_MENU_SLIDE_MS)
                                .setInterpolator(dec).start();
                        djMenuLeftArm.animate().translationX(0f)
                                .setDuration(DJ_MENU_SLIDE_MS)
                                .setInterpolator(dec).start();
                        // The scrim fades in and the page margin grows to the left arm's width
                        // over the same 200 ms.
                        djMenuScrim.animate().alpha(1f)
                                .setDuration(DJ_MENU_SLIDE_MS).start();
                        // Fit the page to the opening — same timing.
                        animateDjContentFit(djMenuLeftArm.getWidth(), true);
                    } catch (Throwable t) { }
                }
            });
        } catch (Throwable t) { }
    }

    /** Close by sliding the L back off-screen, then hide. */
    private void closeDjMenu() {
        // Animated close used by taps, the scrim and the tour.
        closeDjMenu(false);
    }

    /**
     * Hide the menu. When immediate, the hide is synchronous: pending motion
     * is cancelled and the content fit is cleared the same instant.
     */
    private void closeDjMenu(boolean immediate) {
        // Ignored when unbound or already closed, so onPause and endDjTutorial can call it at any
        // time.
        if (!djMenuBound || !djMenuOpen) return;
        // The open flag and the arm-tap state are cleared before the animations, so touches during
        // the slide-out are not treated as menu taps.
        djMenuOpen = false;
        djMenuDownInArm = false;
        // Bumping the generation voids any pending open post or arm-tap close.
        final int gen = ++djMenuAnimGen;
        try {
            // Immediate mode cancels the running slides, resets the margin and hides the layer in
            // the same call, leaving nothing to finish later.
            if (immediate) {
                djMenuTopArm.animate().cancel();
                djMenuLeftArm.animate().cancel();
                djMenuScrim.animate().cancel();
                resetDjContentFit();
                djMenuLayer.setVisibility(View.GONE);
                return;
            }
            // Margin shrinks to 0 with acceleration, in step with the arms sliding out.
            animateDjContentFit(0, false);
            android.animation.TimeInterpolator acc = new AccelerateInterpolator();
            djMenuTopArm.animate().translationY(-djMenuTopArm.getHeight())
                    .setDuration(DJ_MENU_SLIDE_MS)
                    .setInterpolator(acc)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the layer at the end only if this close is still the latest
                            // and the menu has not been reopened.
                            if (gen != djMenuAnimGen || djMenuOpen) return;
                            try { djMenuLayer.setVisibility(View.GONE); } catch (Throwable t) { }
                        }
                    }).start();
            // Only the top arm carries the end action; the left arm and scrim use the same
            // duration and finish together with it.
            djMenuLeftArm.animate().translationX(-djMenuLeftArm.getWidth())
                    .setDuration(DJ_MENU_SLIDE_MS)
                    .setInterpolator(acc)
                    .start();
            djMenuScrim.animate().alpha(0f)
                    .setDuration(DJ_MENU_SLIDE_MS)
                    .start();
        } catch (Throwable t) { }
    }

    /**
     * Animate the page content's left margin to 'targetLeft' px, in step
     * with the L.
     */
    private void animateDjContentFit(final int targetLeft, boolean opening) {
        // Moves the content's left margin from its current value to targetLeft over the menu slide
        // time; decelerate when opening, accelerate when closing.
        try {
            if (djContentStack == null) return;
            // Cancelling first means a quick open then close starts from wherever the margin had
            // reached, not from where the first animation began.
            if (djContentAnim != null) {
                djContentAnim.cancel();
                djContentAnim = null;
            }
            final ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) djContentStack.getLayoutParams();
            if (lp == null) return;
            // Start is read from the live layout, so an interrupted animation continues from its
            // current margin.
            final int startLeft = lp.leftMargin;
            // No animation when the margin is already at the target, e.g. closing a menu that
            // never widened it.
            if (startLeft == targetLeft) return;
            // Runs 0 to 1 and scales the span: start 0, target 300 and f 0.5 gives a margin of
            // 150.
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(DJ_MENU_SLIDE_MS);
            va.setInterpolator(opening
                    ? new DecelerateInterpolator()
                    : new AccelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    try {
                        float f = (Float) a.getAnimatedValue();
                        ViewGroup.MarginLayoutParams p =
                                (ViewGroup.MarginLayoutParams) djContentStack.getLayoutParams();
                        if (p == null) return;
                        // Rounded per frame; setLayoutParams requests the layout pass that moves
                        // the content.
                        p.leftMargin = Math.round(startLeft + (targetLeft - startLeft) * f);
                        djContentStack.setLayoutParams(p);
                    } catch (Throwable t) { }
                }
            });
            djContentAnim = va;
            va.start();
        } catch (Throwable t) { }
    }

    /** Cancel any fit animation and drop the page back into place. */
    private void resetDjContentFit() {
        // Stops any running fit and sets the margin to 0 directly; the layout is only set again
        // when the margin is not already 0.
        try {
            if (djContentAnim != null) {
                djContentAnim.cancel();
                djContentAnim = null;
            }
            if (djContentStack == null) return;
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) djContentStack.getLayoutParams();
            if (lp != null && lp.leftMargin != 0) {
                lp.leftMargin = 0;
                djContentStack.setLayoutParams(lp);
            }
        } catch (Throwable t) { }
    }

    /** Does (rawX, rawY) land inside the given view's on-screen bounds? */
    private boolean pointInDjView(View v, float rawX, float rawY) {
        // Uses screen coordinates so it can be compared with raw touch positions.
        if (v == null) return false;
        try {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            int x0 = loc[0];
            int y0 = loc[1];
            int x1 = x0 + v.getWidth();
            int y1 = y0 + v.getHeight();
            // Half-open bounds: a 100-px-wide view at x 0 contains x 99.9 but not x 100.
            return rawX >= x0 && rawX < x1 && rawY >= y0 && rawY < y1;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Watches every touch before normal dispatch while the menu is open, and always passes the
     * event on so the arm buttons still get their clicks.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A clean, unmoved tap on either arm closes the menu, whichever of
        // the arm's buttons handles it — the scrim never sees those taps.
        try {
            // The tutorial drives the menu itself while it runs.
            if (djMenuBound && djMenuOpen && djTutorialStep < 0 && ev != null) {
                // Only tracks while the menu is open and no tour step is showing, since the tour
                // opens and closes the menu on its own.
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    djMenuDownX = ev.getRawX();
                    djMenuDownY = ev.getRawY();
                    djMenuGestureMoved = false;
                    djMenuDownInArm = pointInDjView(djMenuTopArm, djMenuDownX, djMenuDownY)
                            || pointInDjView(djMenuLeftArm, djMenuDownX, djMenuDownY);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Movement is measured from the down point on each axis on its own; 30 px
                    // across and 0 down counts as moved.
                    if (Math.abs(ev.getRawX() - djMenuDownX) > DJ_MENU_TAP_SLOP_PX
                            || Math.abs(ev.getRawY() - djMenuDownY) > DJ_MENU_TAP_SLOP_PX) {
                        djMenuGestureMoved = true;
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    // A still tap that began inside an arm closes the menu; a tap outside the arms
                    // is left to the scrim's click listener.
                    if (djMenuDownInArm && !djMenuGestureMoved) {
                        // Defer so the tapped button's click fires first
                        final int gen = djMenuAnimGen;
                        // The 90 ms delay lets the tapped button's click run first; the captured
                        // generation makes the close a no-op if the menu was closed or reopened
                        // meanwhile.
                        djMenuLayer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (gen != djMenuAnimGen) return;
                                closeDjMenu();
                            }
                        }, 90);
                    }
                    // Cleared after every up so the next gesture starts fresh.
                    djMenuDownInArm = false;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    djMenuDownInArm = false;
                }
            }
        } catch (Throwable t) {
            // Never let the menu logic interfere with the rest of dispatch.
        }
        // Always runs, even when the menu logic throws.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Scroll the page to a section header, measured at runtime. Runs on a
     * post so it works even before the first layout.
     */
    private void scrollToSection(final View target) {
        // Does nothing for a header that has not been built yet or a missing scroll view.
        if (target == null || djScroll == null) return;
        djScroll.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the pending layout, when the header's top is known.
                if (isFinishing()) return;
                // Adds each ancestor's top up to the scroll view, giving the header's Y in the
                // scroll content.
                int y = target.getTop();
                View parent = (View) target.getParent();
                while (parent != null && parent != djScroll) {
                    y += parent.getTop();
                    parent = (View) parent.getParent();
                }
                // Leaves 16 px above the header, never scrolling past the top: a header at 10 px
                // scrolls to 0.
                djScroll.smoothScrollTo(0, Math.max(0, y - 16));
            }
        });
    }

    /** Build one mixtape card into the list; every section uses this same
     *  card layout. */
    private void addMixCard(final Mixtape mix, boolean unlimited, boolean premium,
                            LayoutInflater inflater) {
        // A non-Premium extra drop needs any membership; a Premium-only one
        // needs Premium.
        final boolean joinOnly = mix.extraDrop && !mix.premiumOnly
                && !Unlimited.hasAccess(DjPageActivity.this);
        // Lock reasons: join-only needs any membership, premium-drop needs Premium, and
        // early-block keeps non-Premium members out of a non-Premium drop during its early window.
        final boolean premiumDrop = mix.extraDrop && mix.premiumOnly && !premium;
        // Inside the early-access window, non-Premium members wait
        final boolean inEarlyWindow = mix.extraDrop && EarlyAccess.inWindow(mix);
        // Premium-only drops are already covered by premiumDrop, so the early block applies only
        // to drops open to all members.
        final boolean earlyBlock = inEarlyWindow && !mix.premiumOnly && !premium;
        // Example: a Basic member and a Premium-only drop gives premiumDrop true, so the card is
        // locked and sends tier 2; a non-member and a subscriber-only mix locks and sends tier 1.
        final boolean locked = (mix.subscriberOnly && !unlimited)
                || joinOnly || premiumDrop || earlyBlock;

        // Inflated against the list for layout params but not attached; it is added after all its
        // views are wired.
        View card = inflater.inflate(R.layout.item_mixtape, listContainer, false);

        TextView avatar = card.findViewById(R.id.card_avatar);
        avatar.setText(mix.initials());
        ImageView artImage = card.findViewById(R.id.card_artwork);
        // When artwork loads it replaces the initials avatar; otherwise the avatar stays visible.
        Bitmap art = ArtworkStore.loadArtwork(DjPageActivity.this, mix, 104);
        if (art != null) {
            artImage.setImageBitmap(art);
            artImage.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.GONE);
        }

        TextView title = card.findViewById(R.id.card_title);
        title.setText(mix.title);

        TextView dj = card.findViewById(R.id.card_dj);
        dj.setText(mix.dj);

        card.findViewById(R.id.card_vibe).setVisibility(View.GONE);

        TextView fresh = card.findViewById(R.id.card_new);
        fresh.setVisibility(mix.isNew() ? View.VISIBLE : View.GONE);

        TextView link = card.findViewById(R.id.card_link);
        link.setText(mix.link);

        TextView counts = card.findViewById(R.id.card_counts);
        counts.setText(VideoMixes.countsLine(mix));

        TextView sub = card.findViewById(R.id.card_sub);

        // Like / Big Up buttons
        try { Likes.bindCard(this, mix.id, card.findViewById(R.id.card_like)); } catch (Throwable t) { }
        try { BigUps.bindCard(this, mix.id, mix.title, card.findViewById(R.id.card_bigup)); } catch (Throwable t) { }

        final Button playBtn = card.findViewById(R.id.card_play);
        // A pool mix without any audio yet is still being uploaded
        final boolean stillUploading = mix.inPool && !mix.hasRemoteAudio() && !mix.hasBundledAudio();
        // Locked wins over still-uploading, and the later labels follow a fixed order: extra
        // Premium drop, early window, exclusive, members-only, subscribed, then plain Subscribe.
        if (locked) {
            // The lock label follows the same order as the reasons: Premium first, then early
            // access with its opening label, then join-only, then members-only.
            String label = premiumDrop ? "🔒 Premium only — upgrade to play"
                    : earlyBlock ? "🔒 Early access — opens for Basic · "
                            + EarlyAccess.opensLabel(mix)
                    : joinOnly ? "🔒 Join to play this drop"
                    : "🔒 Members only";
            sub.setText(label);
            sub.setTextColor(Color.parseColor("#D4AF37"));
            // Play reads Upgrade for a Premium drop and Join for every other lock, including the
            // early block, which still sends tier 2 on tap.
            playBtn.setText(premiumDrop ? "🔒 Upgrade" : "🔒 Join");
        } else if (stillUploading) {
            sub.setText("⏳ Still uploading");
            sub.setTextColor(Color.parseColor("#AAAAAA"));
            playBtn.setText("⏳ Soon");
        } else if (mix.extraDrop && mix.premiumOnly) {
            sub.setText("★ Extra drop — Premium");
            sub.setTextColor(Color.parseColor("#D4AF37"));
        } else if (inEarlyWindow) {
            sub.setText("★ Early access — Premium");
            sub.setTextColor(Color.parseColor("#D4AF37"));
        } else if (mix.extraDrop) {
            sub.setText("★ Exclusive mix");
            sub.setTextColor(Color.parseColor("#D4AF37"));
        } else if (mix.subscriberOnly) {
            sub.setText("★ Members only");
            sub.setTextColor(Color.parseColor("#D4AF37"));
        } else if (mix.subscribed) {
            sub.setText("★ Subscribed");
            sub.setTextColor(Color.parseColor("#D4AF37"));
        } else {
            sub.setText("Subscribe");
            sub.setTextColor(Color.parseColor("#AAAAAA"));
        }

        // Locked taps go to checkout, a mix without audio yet shows a toast, and any other mix
        // opens the player with its id.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    Intent intent = new Intent(DjPageActivity.this, SubscribeActivity.class);
                    // Premium drops and early blocks need Premium, so they open checkout at tier
                    // 2; other locks open tier 1, always for one month.
                    intent.putExtra("tier", (premiumDrop || earlyBlock)
                            ? 2 : 1);
                    intent.putExtra("term", 1);
                    startActivity(intent);
                } else if (stillUploading) {
                    Toast.makeText(DjPageActivity.this, "This mix is still being put up — check back soon.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(DjPageActivity.this, PlayerActivity.class);
                    intent.putExtra("id", mix.id);
                    startActivity(intent);
                }
            }
        });

        // A locked but previewable mix plays a 1:30 preview instead
        if (locked && EarlyAccess.isPreviewable(mix)) {
            // Set after the first listener, so for a previewable locked mix this one takes over
            // and opens the player in preview mode instead of checkout.
            playBtn.setText("▶ Preview · 1:30");
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DjPageActivity.this, PlayerActivity.class);
                    intent.putExtra("id", mix.id);
                    intent.putExtra("preview", true);
                    startActivity(intent);
                }
            });
        }

        // Tapping the card body follows the same lock and upload rules but opens the detail screen
        // instead of the player.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    Intent intent = new Intent(DjPageActivity.this, SubscribeActivity.class);
                    intent.putExtra("tier", (premiumDrop || earlyBlock)
                            ? 2 : 1);
                    intent.putExtra("term", 1);
                    startActivity(intent);
                } else if (stillUploading) {
                    Toast.makeText(DjPageActivity.this, "This mix is still being put up — check back soon.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(DjPageActivity.this, DetailActivity.class);
                    intent.putExtra("id", mix.id);
                    startActivity(intent);
                }
            }
        });

        // ---- share ----
        card.findViewById(R.id.card_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.shareMixtape(DjPageActivity.this, mix);
            }
        });

        // ---- download (only for mixes with downloadable audio) ----
        final Button downloadBtn = card.findViewById(R.id.card_download);
        // The button only shows for mixes with downloadable audio; its label comes from
        // refreshDownloadButton.
        if (mix.hasDownloadableAudio()) {
            downloadBtn.setVisibility(View.VISIBLE);
            refreshDownloadButton(downloadBtn, mix);
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback re-renders the whole page, which updates the label and also
                    // closes every open comment box.
                    OfflineDownloads.onDownloadTapped(DjPageActivity.this, mix, new Runnable() {
                        @Override
                        public void run() {
                            render();
                        }
                    });
                }
            });
        } else {
            downloadBtn.setVisibility(View.GONE);
        }

        // Order in the list: the card, then its hidden comment box, then its Comments button.
        listContainer.addView(card);

        // In-place comments — an empty box + button below each card; the
        // section itself is created only when tapped
        final LinearLayout sectionBox = new LinearLayout(this);
        sectionBox.setOrientation(LinearLayout.VERTICAL);
        // The box stays empty and hidden until the button is tapped, so no comment section is
        // created for unopened cards.
        sectionBox.setVisibility(View.GONE);
        listContainer.addView(sectionBox);

        final Button commentsBtn = new Button(this);
        commentsBtn.setText("💬 Comments");
        commentsBtn.setTextColor(getResources().getColor(R.color.gold));
        commentsBtn.setBackgroundResource(R.drawable.btn_maroon);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = 8;
        listContainer.addView(commentsBtn, cp);

        // One-element arrays give the click listener mutable open state and the current section
        // for this card only.
        final boolean[] expanded = {false};
        final CommentSection[] holder = new CommentSection[1];
        commentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Collapse releases the section, removes it from openSections and empties the
                    // box, so a later tap creates a new one.
                    if (expanded[0]) {
                        // Collapse + release the section.
                        if (holder[0] != null) {
                            holder[0].release();
                            openSections.remove(holder[0]);
                            holder[0] = null;
                        }
                        sectionBox.removeAllViews();
                        sectionBox.setVisibility(View.GONE);
                        expanded[0] = false;
                        commentsBtn.setText("💬 Comments");
                    } else {
                        sectionBox.setVisibility(View.VISIBLE);
                        // Each expand creates a new section in the box and tracks it, so pauses,
                        // renders and forwarded results reach it.
                        holder[0] = new CommentSection(DjPageActivity.this, mix.id,
                                sectionBox, 0, true);
                        openSections.add(holder[0]);
                        expanded[0] = true;
                        commentsBtn.setText("💬 Hide comments");
                    }
                } catch (Throwable t) {
                    // Keep the rest of the page usable if this section breaks.
                }
            }
        });

        // Register the card so the hype/comment refresh can patch it in place
        CardRef ref = new CardRef();
        // baseTitle keeps the plain title so the crown prefix can be added without stacking;
        // hypeCount keeps its default of -1 until counts arrive.
        ref.mixId = mix.id;
        ref.titleView = title;
        ref.countsView = counts;
        ref.commentsBtn = commentsBtn;
        ref.likes = mix.likes;
        ref.dislikes = mix.dislikes;
        ref.baseTitle = mix.title;
        cardRefs.add(ref);
    }

    // ---- Mix of the Week crown + on-card hype counts ----

    private void refreshHypesAndCrown(final int gen) {
        // Fetches this week's hype counts, writes them onto every card, and crowns the card with
        // the highest count.
        Hypes.fetchWeekCounts(new Hypes.WeekCountsCallback() {
            @Override
            public void onCounts(Map<String, Integer> counts) {
                try {
                    // Results from an older render are dropped, since its cards are gone.
                    if (gen != renderGen) return;
                    // A failed fetch falls back to the crown cached this week, if its mix is on
                    // the page.
                    if (counts == null) {
                        applyCachedCrown();
                        return;
                    }
                    String topId = null;
                    String topTitle = null;
                    int topCount = 0;
                    for (CardRef ref : cardRefs) {
                        Integer c = counts.get(ref.mixId);
                        // A mix missing from the map gets 0, so after a successful fetch every
                        // card shows a fire count.
                        ref.hypeCount = (c != null) ? c : 0;
                        updateCardCounts(ref);
                        // Strictly greater, so on a tie the first card in page order keeps the
                        // crown: counts 5, 5, 3 crown the first.
                        if (ref.hypeCount > topCount) {
                            topCount = ref.hypeCount;
                            topId = ref.mixId;
                            topTitle = ref.baseTitle;
                        }
                    }
                    // Crown the most-hyped — only with a count of at least 1.
                    if (topId != null && topCount > 0) {
                        // The crown is shown and saved together, so a later failed fetch can show
                        // it again.
                        applyCrown(topId, topTitle, topCount);
                        saveCrown(topId, topTitle, topCount);
                    } else {
                        if (crownLine != null) crownLine.setVisibility(View.GONE);
                    }
                } catch (Throwable t) {
                }
            }
        });
    }

    /** Patch one card's counts line: 👍 12    👎 4   (+ 🔥 n if >= 0). */
    private void updateCardCounts(CardRef ref) {
        try {
            // Likes and dislikes come from the card ref; the fire count is added only once a real
            // count has been set.
            String line = "👍 " + ref.likes + "    👎 " + ref.dislikes;
            if (ref.hypeCount >= 0) line += "    🔥 " + ref.hypeCount;
            ref.countsView.setText(line);
        } catch (Throwable t) {
        }
    }

    private void applyCrown(String mixId, String title, int count) {
        try {
            if (crownLine != null) {
                // Singular for 1: "1 hype", otherwise "7 hypes".
                crownLine.setText("👑 Mix of the Week: " + title + " — "
                        + count + (count == 1 ? " hype" : " hypes"));
                crownLine.setVisibility(View.VISIBLE);
            }
            // Prefix the crowned mix's card title with 👑
            for (CardRef ref : cardRefs) {
                // Every card with the mix id gets the crown on its plain title, so reapplying does
                // not add a second crown.
                if (ref.mixId.equals(mixId)) {
                    ref.titleView.setText("👑 " + ref.baseTitle);
                }
            }
        } catch (Throwable t) {
        }
    }

    private void saveCrown(String mixId, String title, int count) {
        try {
            // The week key is stored with the crown so applyCachedCrown can ignore a crown from
            // another week.
            getSharedPreferences(CROWN_PREFS, MODE_PRIVATE).edit()
                    .putString(CROWN_WEEK, WeekUtil.weekKey())
                    .putString(CROWN_MIX, mixId)
                    .putString(CROWN_TITLE, title)
                    .putInt(CROWN_COUNT, count)
                    .apply();
        } catch (Throwable t) {
        }
    }

    /** Apply the saved crown if it's from this week and its mix is on the page. */
    private void applyCachedCrown() {
        try {
            SharedPreferences sp = getSharedPreferences(CROWN_PREFS, MODE_PRIVATE);
            // An empty default never matches the current week key, so with nothing saved this
            // returns at once.
            if (!WeekUtil.weekKey().equals(sp.getString(CROWN_WEEK, ""))) return;
            String mixId = sp.getString(CROWN_MIX, null);
            String title = sp.getString(CROWN_TITLE, null);
            int count = sp.getInt(CROWN_COUNT, 0);
            // Missing id or title, or a count of 0 or less, leaves the page uncrowned.
            if (mixId == null || title == null || count <= 0) return;
            boolean onCard = false;
            // The crown is only shown if its mix has a card on this page.
            for (CardRef ref : cardRefs) {
                if (ref.mixId.equals(mixId)) onCard = true;
            }
            if (onCard) {
                applyCrown(mixId, title, count);
            } else if (crownLine != null) {
                crownLine.setVisibility(View.GONE);
            }
        } catch (Throwable t) {
        }
    }

    /** Set each card's Comments button to show its comment count. */
    private void refreshCommentCounts(final int gen) {
        // Sets each Comments button to its count, e.g. "💬 Comments (3)"; a count of 0 or a missing
        // entry leaves the plain label.
        Comments.fetchCounts(new Comments.CountsCallback() {
            @Override
            public void onCounts(Map<String, Integer> counts) {
                try {
                    // Stale renders and failed fetches change nothing, so the buttons keep their
                    // current text.
                    if (gen != renderGen || counts == null) return;
                    for (CardRef ref : cardRefs) {
                        Integer n = counts.get(ref.mixId);
                        int c = (n != null) ? n : 0;
                        // A box already open keeps its "Hide comments" label.
                        if ("💬 Hide comments".contentEquals(ref.commentsBtn.getText())) continue;
                        ref.commentsBtn.setText(c > 0 ? "💬 Comments (" + c + ")" : "💬 Comments");
                    }
                } catch (Throwable t) {
                }
            }
        });
    }

    // ---- YouTube subscriber count: live fetch with a persisted fallback ----

    private void refreshSubCount() {
        // Show the last known count right away, then fetch the live number
        // and persist it if it arrives.
        try {
            // Shows a number before the live fetch returns: the stored count, or the built-in
            // fallback if none is stored.
            if (subCountView != null) {
                subCountView.setText(formatSubCount(lastKnownSubscribers()));
            }
        } catch (Throwable t) { }
        try {
            // The live value is parsed, and only a positive result is saved and shown; anything
            // else leaves the cached number on screen.
            Rtdb.get("/channel-stats/subscribers", new Rtdb.StringCallback() {
                @Override
                public void onResult(String value) {
                    try {
                        long n = parseSubCount(value);
                        if (n <= 0) return;
                        saveSubscribers(n);
                        if (subCountView != null) subCountView.setText(formatSubCount(n));
                    } catch (Throwable t) { }
                }
            });
        } catch (Throwable t) { }
    }

    /** Parse either a bare-numeric response or a small JSON object; -1 on any miss. */
    private static long parseSubCount(String body) {
        // Returns -1 for null, blank or the literal text null, which the caller treats as no
        // update.
        if (body == null) return -1;
        String b = body.trim();
        if (b.isEmpty() || "null".equals(b)) return -1;
        try {
            // A JSON object is read by "subscribers", then by "count" when that is missing or not
            // positive: a subscribers of 0 with a count of 7 gives 7.
            if (b.startsWith("{")) {
                JSONObject obj = new JSONObject(b);
                long n = obj.optLong("subscribers", -1);
                if (n <= 0) n = obj.optLong("count", -1);
                return n;
            }
            // Bare (possibly quoted) number
            String numeric = b;
            // One pair of surrounding quotes is stripped, so a quoted "1500" and a bare 1500 both
            // parse to 1500.
            if (numeric.startsWith("\"") && numeric.endsWith("\"") && numeric.length() >= 2) {
                numeric = numeric.substring(1, numeric.length() - 1);
            }
            return Long.parseLong(numeric.trim());
        } catch (Throwable t) {
            // Any parse failure, e.g. letters or a malformed object, gives -1.
            return -1;
        }
    }

    private long lastKnownSubscribers() {
        try {
            // Zero is the default for a missing entry, so only a saved positive count replaces the
            // fallback.
            long stored = getSharedPreferences(SUB_STATS_PREFS, MODE_PRIVATE)
                    .getLong(SUB_STATS_COUNT, 0);
            if (stored > 0) return stored;
        } catch (Throwable t) { }
        return LAST_KNOWN_SUBSCRIBERS;
    }

    private void saveSubscribers(long n) {
        try {
            getSharedPreferences(SUB_STATS_PREFS, MODE_PRIVATE)
                    .edit().putLong(SUB_STATS_COUNT, n).apply();
        } catch (Throwable t) { }
    }

    private static String formatSubCount(long n) {
        String num;
        // Millions use one decimal: 1,240,000 shows as "1.2M".
        if (n >= 1_000_000L) {
            num = String.format(Locale.US, "%.1fM", n / 1_000_000.0);
        } else if (n >= 1_000L) {
            // Thousands round to the nearest whole K: 192,062 gives 192.062, which rounds to
            // "192K".
            double k = n / 1_000.0;
            long rk = Math.round(k);
            // 999,600 rounds to 1000K, so it is shown in millions as "1.0M" instead.
            if (rk >= 1_000) {
                // rounds up to 1000K — show it as a million instead
                num = String.format(Locale.US, "%.1fM", n / 1_000_000.0);
            } else {
                num = rk + "K";
            }
        } else {
            // Below 1,000 the number shows as it is, e.g. "842".
            num = Long.toString(n);
        }
        return num + " YouTube subscribers";
    }

    // ---- the DJ page's once-only tour ----

    private boolean djTutorialSeen() {
        // Returns true when the prefs read throws, so the tour is skipped rather than shown on
        // every visit.
        try {
            return getSharedPreferences(DJ_TUTORIAL_PREFS, MODE_PRIVATE)
                    .getBoolean(KEY_DJ_TUTORIAL_SEEN, false);
        } catch (Throwable t) {
            // A broken prefs store must never loop the tour — fail closed
            return true;
        }
    }

    private void buildDjTutorialOverlay() {
        try {
            // Adds the tour layer on top of the activity's content root, so it covers the whole
            // page including the menu.
            ViewGroup root = findViewById(android.R.id.content);
            if (root == null) return;
            float dp = getResources().getDisplayMetrics().density;

            FrameLayout layer = new FrameLayout(this);
            layer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            djTutorialScrim = new TutorialScrimView(this);
            djTutorialScrim.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            djTutorialScrim.setClickable(true);  // touches stop here
            layer.addView(djTutorialScrim);

            // The bubble: maroon card with step label, text and Skip/Back/Next
            LinearLayout bubble = new LinearLayout(this);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setBackgroundResource(R.drawable.btn_maroon);
            int pad = (int) (14 * dp);
            int padV = (int) (12 * dp);
            bubble.setPadding(pad, padV, pad, padV);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.gravity = Gravity.BOTTOM;
            int bubbleMargin = (int) (16 * dp);
            blp.setMargins(bubbleMargin, 0, bubbleMargin, (int) (20 * dp));
            bubble.setLayoutParams(blp);

            djTutorialStepLabel = new TextView(this);
            djTutorialStepLabel.setTextColor(Color.parseColor("#D4AF37"));
            djTutorialStepLabel.setTextSize(11);
            djTutorialStepLabel.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            sl.setMargins(0, 0, 0, (int) (4 * dp));
            djTutorialStepLabel.setLayoutParams(sl);
            bubble.addView(djTutorialStepLabel);

            djTutorialText = new TextView(this);
            djTutorialText.setTextColor(Color.parseColor("#FFFFFF"));
            djTutorialText.setTextSize(15);
            bubble.addView(djTutorialText);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.setMargins(0, padV, 0, 0);
            row.setLayoutParams(rl);

            // Skip ends the tour at once, which also marks it as seen.
            Button skip = new Button(this);
            skip.setText("Skip");
            skip.setTextColor(Color.parseColor("#D4AF37"));
            skip.setTextSize(13);
            skip.setBackgroundColor(Color.TRANSPARENT);
            skip.setMinWidth(0);
            int sp8 = (int) (8 * dp);
            skip.setPadding(sp8, 0, sp8, 0);
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { endDjTutorial(); }
            });
            row.addView(skip);

            // Zero width with weight 1 takes the spare room, pushing Back and Next to the right
            // edge.
            View spacer = new View(this);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(
                    0, 1, 1f));
            row.addView(spacer);

            djTutorialBackBtn = new Button(this);
            djTutorialBackBtn.setText("Back");
            djTutorialBackBtn.setTextColor(Color.parseColor("#0D0409"));
            djTutorialBackBtn.setTextSize(13);
            djTutorialBackBtn.setBackgroundResource(R.drawable.btn_gold);
            djTutorialBackBtn.setMinWidth(0);
            djTutorialBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored on the first step; the button is also invisible there.
                    if (djTutorialStep > 0) showDjTutorialStep(djTutorialStep - 1);
                }
            });
            row.addView(djTutorialBackBtn);

            djTutorialNextBtn = new Button(this);
            djTutorialNextBtn.setText("Next");
            djTutorialNextBtn.setTextColor(Color.parseColor("#0D0409"));
            djTutorialNextBtn.setTextSize(13);
            djTutorialNextBtn.setBackgroundResource(R.drawable.btn_gold);
            djTutorialNextBtn.setMinWidth(0);
            LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            nl.setMargins(sp8, 0, 0, 0);
            djTutorialNextBtn.setLayoutParams(nl);
            djTutorialNextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored when no tour is running; on the last step, labelled Done, it ends
                    // the tour.
                    if (djTutorialStep < 0) return;
                    if (djTutorialStep >= djSteps.size() - 1) {
                        endDjTutorial();
                    } else {
                        showDjTutorialStep(djTutorialStep + 1);
                    }
                }
            });
            row.addView(djTutorialNextBtn);

            bubble.addView(row);
            layer.addView(bubble);

            // Built hidden; startDjTutorial shows it and brings it to the front.
            layer.setVisibility(View.GONE);
            root.addView(layer);
            djTutorialLayer = layer;
        } catch (Throwable t) {
            djTutorialLayer = null;
        }
    }

    /**
     * Rebuilds the step list each start: seven steps, or eight when the crown line is showing with
     * text.
     */
    private void buildDjSteps() {
        djSteps.clear();
        djSteps.add(new DjStep("This is NovaSound's own page — his mixes, his membership, his exclusives. A quick tour so you know your way around.", DJ_STEP_NONE));
        djSteps.add(new DjStep("Membership lives here. Basic plays everything — mixtapes, exclusives, videos, live — with commercials. Premium plays it all with NO commercials. Your plan shows in the little pill by Jamaica to United States; the joining, upgrading and cancelling buttons live in this page's menu — the next steps show you.", DJ_STEP_MEMBERSHIP));
        djSteps.add(new DjStep("Touch the Spacish logo by NovaSound's name — this page's options live behind it, in an L, same as home.", DJ_STEP_MENU));
        djSteps.add(new DjStep("Upgrade to Premium, Exclusive Mixes and Extra Drops run across the top. Down the side, first under Back: Share — then Get On The Mix, the merch stores, the Playlist Store, and Cancel Membership. And watch the mixtapes — they shrink to fit inside the L, so nothing ever hides. Tap anywhere outside to tuck the menu away.", DJ_STEP_MENU_OPTIONS));
        // The crown step is added only when a crown is already on screen, so the tour never points
        // at a hidden line.
        if (crownLine != null && crownLine.getVisibility() == View.VISIBLE
                && crownLine.getText() != null && crownLine.getText().length() > 0) {
            djSteps.add(new DjStep("👑 Mix of the Week — the mix fans are hyping the most right now. Hype a mix and you help crown the next one.", DJ_STEP_CROWN));
        }
        djSteps.add(new DjStep("All Nova's mixtapes fill the page below the Premium card, newest first — tap any mix to open it. The menu's ★ Exclusive Mixes and ★ Extra Drops buttons jump you straight down to the special sections.", DJ_STEP_MIXES));
        djSteps.add(new DjStep("★ Exclusive Mixes — only inside Spacish, never on YouTube. Every member can play them.", DJ_STEP_EXCLUSIVE));
        djSteps.add(new DjStep("★ Extra Drops — Nova's Premium-only specials. Premium members play them the moment they land.", DJ_STEP_EXTRA));
    }

    /** The view a step kind highlights — null when it isn't on screen
     *  this visit (e.g. no crown). */
    private View djStepTarget(int kind) {
        // Returns the view a step kind highlights, or null when nothing suitable is visible.
        try {
            switch (kind) {
                case DJ_STEP_MEMBERSHIP:
                    // Non-members see the signup group, members with an end date see the pill, and
                    // anyone else gets null.
                    return signupGroup != null && signupGroup.getVisibility() == View.VISIBLE
                            ? signupGroup
                            : (memberPill != null && memberPill.getVisibility() == View.VISIBLE
                            ? memberPill : null);
                case DJ_STEP_SHARE:
                    return findViewById(R.id.dj_share_button);
                case DJ_STEP_CROWN:
                    return crownLine != null && crownLine.getVisibility() == View.VISIBLE
                            ? crownLine : null;
                case DJ_STEP_MIXES:
                    // The first child of the list, usually a section header or the first card, or
                    // the empty container itself.
                    return listContainer != null && listContainer.getChildCount() > 0
                            ? listContainer.getChildAt(0) : listContainer;
                case DJ_STEP_EXCLUSIVE:
                    return exclusiveSectionHeader;
                case DJ_STEP_EXTRA:
                    return extraSectionHeader;
                case DJ_STEP_MENU:
                    return findViewById(R.id.dj_logo);
                case DJ_STEP_MENU_OPTIONS:
                    return djMenuTopArm;
            }
        } catch (Throwable t) { }
        return null;
    }

    /**
     * Builds the steps, creates the overlay the first time, shows it on top and opens step 0.
     */
    private void startDjTutorial() {
        // A tour already running is never restarted.
        if (djTutorialStep >= 0) return;
        buildDjSteps();
        if (djSteps.isEmpty()) return;
        // The overlay is built once and reused; if building failed both fields stay unusable and
        // the tour does not start.
        if (djTutorialLayer == null) buildDjTutorialOverlay();
        if (djTutorialLayer == null || djTutorialScrim == null) return;
        djTutorialLayer.setVisibility(View.VISIBLE);
        djTutorialLayer.bringToFront();
        showDjTutorialStep(0);
    }

    /** Hole rect for a target view, in scrim coordinates (+padding). */
    private RectF djTutorialRectFor(View target, float padDp) {
        // Converts the target's screen rect into scrim coordinates and grows it by padDp on every
        // side.
        if (target == null || djTutorialScrim == null) return null;
        try {
            int[] t = new int[2];
            target.getLocationOnScreen(t);
            int[] s = new int[2];
            djTutorialScrim.getLocationOnScreen(s);
            float dp = getResources().getDisplayMetrics().density;
            float pad = padDp * dp;
            // Example: target at screen (100, 500), scrim at (0, 80), 4 dp at density 2 gives a
            // left of 92 and a top of 412.
            return new RectF(t[0] - s[0] - pad, t[1] - s[1] - pad,
                    t[0] - s[0] + target.getWidth() + pad,
                    t[1] - s[1] + target.getHeight() + pad);
        } catch (Throwable th) {
            return null;
        }
    }

    /** A view's Y inside djScroll's content, even nested in containers
     *  (ScrollView.smoothScrollTo takes content coordinates). */
    private int djContentY(View v) {
        // Adds tops up the parent chain until the scroll view, stopping at the first parent that
        // is not a View.
        int y = 0;
        View cur = v;
        while (cur != null && cur != djScroll) {
            y += cur.getTop();
            ViewParent p = cur.getParent();
            cur = (p instanceof View) ? (View) p : null;
        }
        return y;
    }

    private void showDjTutorialStep(final int index) {
        // Indexes out of range end the tour, so Next past the last step and Back before the first
        // both finish cleanly.
        if (djTutorialLayer == null || djTutorialScrim == null) return;
        if (index < 0 || index >= djSteps.size()) {
            endDjTutorial();
            return;
        }
        // Step index and generation are set before any delayed work, so the hole check below sees
        // this step as current.
        djTutorialStep = index;
        final int gen = ++djTutorialGen;
        final DjStep step = djSteps.get(index);

        try {
            djTutorialText.setText(step.text);
            djTutorialStepLabel.setText("Step " + (index + 1) + " of " + djSteps.size());
            // Invisible (not gone) on step 1 keeps Skip + Next anchored
            djTutorialBackBtn.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
            djTutorialNextBtn.setText(index == djSteps.size() - 1 ? "Done" : "Next");
        } catch (Throwable t) { }

        // The menu-options step opens the real menu; every other step closes it.
        boolean menuReady = false;
        // Only the menu-options step shows the open menu; moving to any other step closes it with
        // the normal slide.
        final boolean needMenu = step.kind == DJ_STEP_MENU_OPTIONS;
        // menuReady marks that a slide has started, so the hole waits for it to finish before
        // measuring.
        if (needMenu && !djMenuOpen) {
            openDjMenu();
            menuReady = true;
        } else if (!needMenu && djMenuOpen) {
            closeDjMenu();
            menuReady = true;
        }

        // Clear the holes while things move
        djTutorialScrim.setHoles(null);

        // No target means the step shows its text with the holes already cleared.
        final View target = djStepTarget(step.kind);
        if (target == null) return;

        // Scroll the target into the upper 62% of the scroll view if it's
        // outside it.
        boolean scrolled = false;
        try {
            if (djScroll != null) {
                // Target position relative to the visible window of the scroll view.
                int viewTop = djContentY(target) - djScroll.getScrollY();
                int viewBottom = viewTop + target.getHeight();
                // The band is the top 62%: with a 1000-px scroll view it is 620 px, so a target at
                // 500 and 200 px tall ends at 700 and is scrolled.
                int band = (int) (djScroll.getHeight() * 0.62f);
                if (viewTop < 0 || viewBottom > band) {
                    int margin = (int) (12 * getResources().getDisplayMetrics().density);
                    // Scrolls so the target sits 12 dp below the top edge, never above 0.
                    int goal = Math.max(0, djContentY(target) - margin);
                    djScroll.smoothScrollTo(0, goal);
                    scrolled = true;
                }
            }
        } catch (Throwable t) { }

        // Cut the hole once the menu slide or the scroll has settled.
        final Runnable applyHole = new Runnable() {
            @Override
            public void run() {
                // A later step or the end of the tour voids this hole.
                if (gen != djTutorialGen || djTutorialStep != index) return;
                List<RectF> holes = new ArrayList<>();
                RectF hole = djTutorialRectFor(target, 4f);
                if (hole != null) holes.add(hole);
                djTutorialScrim.setHoles(holes);
            }
        };

        // 320 ms outlasts the 200 ms menu slide; 450 ms allows for the smooth scroll; with
        // neither, the hole is cut at once.
        if (menuReady) {
            djTutorialLayer.postDelayed(applyHole, 320);
        } else if (scrolled) {
            djTutorialLayer.postDelayed(applyHole, 450);
        } else {
            applyHole.run();
        }
    }

    private void endDjTutorial() {
        // Does nothing when no tour is running, so Skip and the back key cannot end it twice.
        if (djTutorialStep < 0) return;
        djTutorialStep = -1;
        djTutorialGen++;  // void any pending hole updates
        closeDjMenu(true);  // drop the menu + its content fit synchronously
        try {
            // Marked seen whether the tour was finished or skipped, so it never shows again.
            getSharedPreferences(DJ_TUTORIAL_PREFS, MODE_PRIVATE)
                    .edit().putBoolean(KEY_DJ_TUTORIAL_SEEN, true).apply();
        } catch (Throwable t) { }
        try {
            if (djTutorialScrim != null) djTutorialScrim.setHoles(null);
            if (djTutorialLayer != null) djTutorialLayer.setVisibility(View.GONE);
        } catch (Throwable t) { }
    }

    @Override
    public void onBackPressed() {
        // Back closes the tour instead of leaving the page mid-tutorial
        if (djTutorialStep >= 0) {
            endDjTutorial();
            return;
        }
        // With no tour running, back behaves as usual and leaves the page.
        super.onBackPressed();
    }
}
