/*
 * Calls AppCheckout's session, membership, cancel-code, trial and theme-vote methods directly and
 * checks the returned objects. Between calls, the tests edit StandInServer records and data to
 * reach the expiry case and the voting case.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.StandInServer;

public class AppCheckoutTest extends StandInTest {

    @Test
    public void unpaidCheckoutStaysPendingUntilItExpires() throws Exception {
        AppCheckout.CreateResult c = AppCheckout.createSession("ana@mail.com", 2, 3);
        assertTrue(c.sessionId.startsWith("cs_test_"));
        AppCheckout.ConfirmResult open = AppCheckout.confirmSession(c.sessionId);
        assertFalse(open.fulfilled);
        assertFalse(open.message.toLowerCase().contains("expired"));

        // An expiresAt of 1 ms after the epoch puts the session in the past, so the next confirm
        // reports it expired and no membership becomes active.
        StandInServer.records().put("/checkout/" + c.sessionId + "/expiresAt", 1L);
        assertTrue(AppCheckout.confirmSession(c.sessionId).message.toLowerCase().contains("expired"));
        assertFalse(AppCheckout.getMembershipStatus("ana@mail.com").active);
        assertFalse(Unlimited.isActive(ctx));
    }

    @Test
    public void paidCheckoutGrantsMembershipThatCanBeCancelledWithItsCode() throws Exception {
        becomeMember("ana@mail.com", 2);
        assertTrue(Unlimited.hasPremium(ctx));

        // The code is not delivered, so the result carries a six-digit fallback code instead.
        AppCheckout.CancelCodeResult code = AppCheckout.requestCancelCode("ana@mail.com");
        assertFalse(code.delivered);
        assertTrue(code.fallbackCode.matches("[0-9]{6}"));
        // Picks a wrong code that cannot match: 000000, or 111111 when 000000 happens to be the
        // real code.
        refused(() -> AppCheckout.cancelSubscription("ana@mail.com", "000000".equals(code.fallbackCode) ? "111111" : "000000"));
        AppCheckout.CancelResult cancel = AppCheckout.cancelSubscription("ana@mail.com", code.fallbackCode);
        // The cancel keeps access until the period ends, so the status reads cancelling but is
        // still active.
        assertTrue(cancel.cancelledAtPeriodEnd);
        assertTrue(cancel.accessUntilMs > System.currentTimeMillis());
        AppCheckout.MembershipStatus status = AppCheckout.getMembershipStatus("ana@mail.com");
        assertEquals("cancelling", status.status);
        assertTrue(status.active);
    }

    @Test
    public void trialNeverStartsAndOnlySuperfansVote() throws Exception {
        AppCheckout.TrialResult trial = AppCheckout.startAppPremiumTrial("ana@mail.com");
        assertFalse(trial.started);
        assertFalse(trial.message.isEmpty());

        // A single active question with one option, whose tally is index 0 of counts.
        StandInServer.data().put("themeVote", new JSONObject().put("question", "Next theme?").put("active", true)
                .put("options", new JSONArray().put(new JSONObject().put("id", "soca").put("label", "Soca"))));
        becomeMember("ana@mail.com", 2);
        // The member who joined with 2 is refused a vote, while the one who joined with 3 votes
        // and becomes the only credit, listed by the part of the email before the @.
        refused(() -> AppCheckout.castThemeVote("ana@mail.com", "soca"));
        becomeMember("sam@mail.com", 3);
        AppCheckout.ThemeVote vote = AppCheckout.castThemeVote("sam@mail.com", "soca");
        assertEquals("soca", vote.myChoice);
        assertEquals(1, (int) vote.counts.get(0));
        assertEquals("[sam]", AppCheckout.listSuperfanCredits().toString());
    }
}
