/*
 * Drives SubscribeActivity through plan choice, the site checkout and the return from the browser,
 * then checks what AppCheckout and Unlimited hold afterwards. Payment or expiry at the site is
 * simulated by writing paid or expiresAt into StandInServer.records() under the session id that
 * checkoutOpened reads from the started browser intent. Pausing and resuming a controller stands
 * for coming back from the browser, and a new intent with deep_session_id stands for the return
 * link. Results arrive after the click returns, so steps wait with await or awaitToast.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class SubscribeActivityTest extends StandInTest {

    @Test
    public void unpaidCheckoutStaysPendingUntilStartedOverOrExpired() throws Exception {
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        ActivityController<SubscribeActivity> screen = open(2, 3);
        SubscribeActivity sub = screen.get();
        sub.findViewById(R.id.billing_once).performClick();
        Button pay = sub.findViewById(R.id.sub_pay);
        // Tier 2 and term 3 with one-time billing are priced at $37.02 and, as the next assertion
        // shows, recorded by the checkout as premium, one_time, 3 months.
        assertEquals("Pay $37.02", pay.getText().toString());
        pay.performClick();
        JSONObject checkout = (JSONObject) StandInServer.records().get("/checkout/" + checkoutOpened());
        assertEquals("premium/one_time/3", checkout.getString("tier") + "/" + checkout.getString("billing")
                + "/" + checkout.getInt("termMonths"));

        // Back from the browser unpaid: the confirm keeps the checkout for another try.
        screen.pause().resume();
        awaitToast("Payment is still processing — tap \"Check my payment\" again in a few seconds.");
        assertNotNull(AppCheckout.loadPending(ctx));
        assertEquals("Check my payment", pay.getText().toString());
        // Start over shows only while a checkout is pending and hides once that checkout is
        // cleared.
        View startOver = sub.findViewById(R.id.sub_start_over);
        assertEquals(View.VISIBLE, startOver.getVisibility());
        startOver.performClick();
        awaitToast("Old checkout cleared — start a new one.");
        assertNull(AppCheckout.loadPending(ctx));
        assertEquals(View.GONE, startOver.getVisibility());

        pay.performClick();
        // An expiresAt of 1 ms after the epoch lies in the past, so the next resume finds the
        // session expired instead of still processing.
        StandInServer.records().put("/checkout/" + checkoutOpened() + "/expiresAt", 1L);
        screen.pause().resume();
        awaitToast("That checkout expired before the payment finished — start a new one.");
        assertNull(AppCheckout.loadPending(ctx));
        // Expiry clears the pending checkout and restores the priced label without unlocking
        // anything.
        assertEquals("Pay $37.02", pay.getText().toString());
        assertFalse(Unlimited.isActive(ctx));
    }

    @Test
    public void checkoutsPaidAtTheSiteUnlockOnStartOverAndOnTheReturnLink() throws Exception {
        UserProfile.save(ctx, "sam@mail.com", "Sam");
        SubscribeActivity prepaid = open(2, 3).get();
        prepaid.findViewById(R.id.billing_once).performClick();
        prepaid.findViewById(R.id.sub_pay).performClick();
        StandInServer.records().put("/checkout/" + checkoutOpened() + "/paid", true);
        // On a session already paid, start over unlocks instead of clearing: the welcome toast
        // shows and the screen finishes.
        prepaid.findViewById(R.id.sub_start_over).performClick();
        awaitToast("You're Premium — welcome in");
        assertTrue(prepaid.isFinishing());
        assertTrue(Unlimited.isPremium(ctx) && !Unlimited.isRecurring(ctx));
        long ends = Unlimited.endsAt(ctx);

        // A member upgrading from a gate: monthly Superfan with the promo opt-in.
        ActivityController<SubscribeActivity> screen = Robolectric.buildActivity(SubscribeActivity.class,
                new Intent(ctx, SubscribeActivity.class).putExtra("tier", 3).putExtra("from_gate", true)).setup();
        ((CheckBox) screen.get().findViewById(R.id.sub_promo_optin)).setChecked(true);
        screen.get().findViewById(R.id.sub_pay).performClick();
        String session = checkoutOpened();
        StandInServer.records().put("/checkout/" + session + "/paid", true);
        // The return link arrives as a new intent that carries the session id while the screen is
        // paused.
        screen.pause().newIntent(new Intent(ctx, SubscribeActivity.class).putExtra("deep_session_id", session)).resume();
        await(() -> screen.get().isFinishing());
        String code = Unlimited.promoCode(ctx);
        assertEquals("You're Superfan — welcome in. Your promo code: " + code, ShadowToast.getTextOfLatestToast());
        assertTrue(Unlimited.isSuperfan(ctx) && Unlimited.isRecurring(ctx));
        // 30 × 86,400,000 = 2,592,000,000 ms, so one 30-day month is added on top of the Premium
        // end rather than counted from now; 60,000 ms of slack covers time passing during the
        // test.
        assertEquals(ends + 30 * 86400000L, Unlimited.endsAt(ctx), 60000);
        assertNull(AppCheckout.loadPending(ctx));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // This path clears the task when going home, unlike the restore path below, which uses
        // clear-top with single-top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The promo code's record appears in StandInServer.tree() only later, so it is awaited.
        await(() -> StandInServer.tree().get("/promo-codes/" + code) != null);
    }

    @Test
    public void aMembershipTheSiteAlreadyHoldsIsRestoredOnOpening() throws Exception {
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        // A one-time, six-month tier 1 session that is paid at the site before the screen opens.
        AppCheckout.CreateResult paid = AppCheckout.createSession("ana@mail.com", 1, 6, "one_time");
        StandInServer.records().put("/checkout/" + paid.sessionId + "/paid", true);
        SubscribeActivity sub = open(2, 1).get();
        await(sub::isFinishing);
        // The restored level is the paid tier 1, not the tier 2 the screen was opened for.
        assertTrue(Unlimited.isBasic(ctx));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
    }

    @Test
    public void trialIsRefusedWithTheSitesWordAndSignInInsteadSignsOut() {
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        SubscribeActivity sub = open(1, 1).get();
        Button trial = sub.findViewById(R.id.sub_trial);
        // The trial button may become visible only after setup returns, so the test waits for it.
        await(() -> trial.getVisibility() == View.VISIBLE);
        trial.performClick();
        awaitToast("Free trials aren't available here.");
        assertFalse(Unlimited.isTrial(ctx) || Unlimited.hasUsedTrial(ctx));
        assertTrue(trial.isEnabled());

        // Sign in instead signs the profile out and restarts signup in a fresh task.
        sub.findViewById(R.id.sub_signin_instead).performClick();
        assertFalse(UserProfile.isSignedUp(ctx));
        assertTrue(sub.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }

    @Test
    public void onlyASuperfanGetsVoteButtonsAndTheirVoteCounts() throws Exception {
        StandInServer.data().put("themeVote", new JSONObject().put("question", "Next theme?").put("active", true)
                .put("options", new JSONArray().put(new JSONObject().put("id", "soca").put("label", "Soca"))
                        .put(new JSONObject().put("id", "dub").put("label", "Dub"))));
        becomeMember("ana@mail.com", 2);
        LinearLayout box = open(1, 1).get().findViewById(R.id.sub_superfans);
        await(() -> box.getVisibility() == View.VISIBLE);
        // A tier 2 member sees the question and the counts as plain rows followed by a perk note,
        // with no vote buttons.
        assertEquals("[Next theme?, Soca · 0 votes, Dub · 0 votes, Voting on the next mix theme is a Superfan perk.]",
                rows(box));

        becomeMember("sam@mail.com", 3);
        LinearLayout superfans = open(1, 1).get().findViewById(R.id.sub_superfans);
        await(() -> superfans.getChildCount() == 5);
        // A tier 3 member also gets the credits header and a ★ row for sam, and the options become
        // buttons.
        assertEquals("[Mix credits — thank you to our Superfans, ★ sam, Next theme?, Soca · 0 votes, Dub · 0 votes]",
                rows(superfans));
        assertTrue(superfans.getChildAt(4) instanceof Button);
        superfans.getChildAt(4).performClick();
        // After the vote the count reads 1 vote, singular, and marks the member's own choice.
        await(() -> rows(superfans).contains("Dub · 1 vote · ★ your vote"));
        assertEquals("Vote counted — thank you.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the screen with tier and term extras and runs setup, which takes it through create,
     * start and resume.
     */
    private ActivityController<SubscribeActivity> open(int tier, int term) {
        return Robolectric.buildActivity(SubscribeActivity.class,
                new Intent(ctx, SubscribeActivity.class).putExtra("tier", tier).putExtra("term", term)).setup();
    }

    // Waits for the screen to open the site's checkout page and returns its session id.
    private String checkoutOpened() {
        StringBuilder url = new StringBuilder();
        await(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so non-view intents started
            // earlier are dropped while the loop waits.
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) url.append(i.getDataString());
            return url.length() > 0;
        });
        assertTrue(url.toString().startsWith(AppCheckout.SITE_BASE + "/checkout/cs_test_"));
        // The session id is the last path segment, so …/checkout/cs_test_abc gives cs_test_abc.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private static void awaitToast(String text) {
        // Only the latest toast is compared, so a toast that is replaced before a poll is missed.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String rows(LinearLayout box) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < box.getChildCount(); i++) {
            // Each row is read as a TextView, which also covers vote Buttons because Button
            // extends TextView.
            out.append(i == 0 ? "" : ", ").append(((TextView) box.getChildAt(i)).getText());
        }
        return out.append("]").toString();
    }
}
