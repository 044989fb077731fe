package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class PromoDrawActivityTest extends StandInTest {

    @Test
    public void adminDrawsAWinnerFromTheCodesAndTheHistoryStays() throws Exception {
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        // For a signed-in non-admin the draw button is hidden, and PromoDrawActivity finishes as
        // soon as it is set up.
        assertFalse(Robolectric.buildActivity(DjPageActivity.class).setup().get()
                .findViewById(R.id.dj_draw_button).isShown());
        assertTrue(Robolectric.buildActivity(PromoDrawActivity.class).setup().get().isFinishing());

        for (String code : new String[] {"SPACISH-AB23", "SPACISH-CD45"}) {
            StandInServer.tree().put("/promo-codes/" + code, new JSONObject().put("addedAt", 1L));
        }
        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Host");
        DjPageActivity dj = Robolectric.buildActivity(DjPageActivity.class).setup().get();
        // Clearing the started activities before the click makes getNextStartedActivity return the
        // intent fired by the draw button, not one started while the DJ page set up.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(dj.findViewById(R.id.dj_draw_button).isShown());
        dj.findViewById(R.id.dj_draw_button).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PromoDrawActivity draw = Robolectric.buildActivity(PromoDrawActivity.class, open).setup().get();
        // The count arrives asynchronously, so the main looper is pumped until both codes are
        // counted.
        await(() -> "Opted-in members: 2".equals(text(draw, R.id.draw_count)));
        assertEquals("SPACISH-AB23\nSPACISH-CD45", text(draw, R.id.draw_codes));
        assertEquals("No draws yet.", text(draw, R.id.draw_last));

        ((EditText) draw.findViewById(R.id.draw_prize)).setText("Signed vinyl");
        draw.findViewById(R.id.draw_run_button).performClick();
        // The winner is read from the toast; with two codes, either one may be drawn.
        String winner = ShadowToast.getTextOfLatestToast().replace("Winner: ", "");
        assertTrue(winner.equals("SPACISH-AB23") || winner.equals("SPACISH-CD45"));
        String last = text(draw, R.id.draw_last);
        // The date and time are matched by pattern because they come from the clock at draw time.
        assertTrue(last.matches("Last draw: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d — winner " + winner + " \\(Signed vinyl\\)"));
        assertTrue(text(draw, R.id.draw_next).startsWith("Next draw due: "));
        assertEquals(1, ((LinearLayout) draw.findViewById(R.id.draw_winners)).getChildCount());

        // A new screen built without the button's intent shows the same last draw, so the draw
        // result outlives the first activity.
        PromoDrawActivity again = Robolectric.buildActivity(PromoDrawActivity.class).setup().get();
        assertEquals(last, text(again, R.id.draw_last));
    }

    private static String text(PromoDrawActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
