/*
 * Checks the weekly Big Up budget end to end. Four cards are bound to separate mixes, then one tap
 * spends a Big Up and three more taps push past the limit. A card bound afterwards opens disabled
 * with nothing left. Finally, fetchLeader reports the mix that was counted.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class BigUpsTest extends StandInTest {

    private static final String SPENT = "You used your 3 Big Ups for this week — fresh Big Ups land Monday.";

    @Test
    public void threeBigUpsAWeekThenNoMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sized five so the card bound after the budget is spent can join the same array; shown()
        // skips the slot that is still null.
        Button[] cards = new Button[5];
        for (int i = 0; i < 4; i++) {
            cards[i] = new Button(activity);
            BigUps.bindCard(activity, "bu-" + i, "Mix " + i, cards[i]);
        }
        // Before any tap, all four fresh cards read zero with 3 left.
        await(() -> shown(cards, "⬆ Big Up · 0 (3 left)") == 4);
        cards[0].performClick();
        await(() -> cards[0].getText().toString().equals("⬆ Bigged Up · 1"));
        // Three taps in a row: whichever comes last is past the budget, refused here or by the site.
        for (int i = 1; i < 4; i++) cards[i].performClick();
        // Three of the four tapped cards end at one Big Up each, which fills the budget of three,
        // and the spent-budget toast marks the tap that was refused.
        await(() -> shown(cards, "⬆ Bigged Up · 1") == 3 && SPENT.equals(ShadowToast.getTextOfLatestToast()));

        cards[4] = new Button(activity);
        BigUps.bindCard(activity, "bu-4", "Mix 4", cards[4]);
        // A card bound once the budget is used up starts at 0 left.
        await(() -> cards[4].getText().toString().equals("⬆ Big Up · 0 (0 left)"));
        assertFalse(cards[4].isEnabled());

        AtomicReference<String> leader = new AtomicReference<>();
        BigUps.fetchLeader((mixKey, title, count) -> leader.set(mixKey + " " + title + " " + count));
        // The callback gets the key, title and count, so the expected string is bu-0 with its
        // title and one Big Up.
        assertEquals("bu-0 Mix 0 1", await(leader));
    }

    /**
     * Counts only exact label matches and skips null slots, so it works on a partly filled array.
     */
    private static long shown(Button[] cards, String label) {
        return Arrays.stream(cards).filter(b -> b != null && b.getText().toString().equals(label)).count();
    }
}
