package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

public class ShoutoutActivityTest extends StandInTest {

    @Test
    public void postWaitsForTheAdminThenShowsOnTheBoardEvenUnderAMutedName() throws Exception {
        StandInServer.tree().put("/shout-outs/earlier", new JSONObject().put("name", "Ana").put("from", "Leeds")
                .put("deviceId", "another-phone").put("createdAt", 1L).put("status", "approved"));
        // Blocking the name Ana with no device hides the earlier approved shout-out, so the board
        // starts at 0.
        BlockHelper.block(ctx, BlockHelper.blockKeyFor(null, "Ana"), "Ana");
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        ActivityController<ShoutoutActivity> screen = Robolectric.buildActivity(ShoutoutActivity.class).setup();
        ShoutoutActivity shout = screen.get();
        TextView status = shout.findViewById(R.id.shoutout_status);
        await(() -> "0 shout-outs".equals(status.getText().toString()));

        EditText from = shout.findViewById(R.id.shoutout_from);
        from.setText("Kingston");
        shout.findViewById(R.id.shoutout_post).performClick();
        await(() -> "Thanks — it goes up on the board once Max approves it.".equals(ShadowToast.getTextOfLatestToast()));
        // A successful post clears the from field.
        assertEquals("", from.getText().toString());
        AtomicReference<List<Shoutouts.Shoutout>[]> queue = new AtomicReference<>();
        // For a non-admin the queue comes back null, so the result is wrapped in an array; await
        // waits for a non-null box.
        Shoutouts.fetchQueue(ctx, list -> queue.set(new List[] {list}));
        assertNull(await(queue)[0]);

        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Host");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        TextView adminStatus = admin.findViewById(R.id.admin_shoutout_status);
        // One post is waiting, the one just made, and one is approved, the earlier one.
        await(() -> "1 waiting for review  ·  1 approved".equals(adminStatus.getText().toString()));
        LinearLayout row = (LinearLayout) ((LinearLayout) admin.findViewById(R.id.admin_shoutout_list)).getChildAt(0);
        assertTrue(((TextView) row.getChildAt(0)).getText().toString().startsWith("📣 Ana  ·  listening from Kingston"));
        ((LinearLayout) row.getChildAt(1)).getChildAt(0).performClick();
        await(() -> "0 waiting for review  ·  2 approved".equals(adminStatus.getText().toString()));

        UserProfile.save(ctx, "ana@mail.com", "Ana");
        // Pausing and resuming reloads the board. Only the new approved post appears, while the
        // earlier one from another-phone stays hidden under the blocked name.
        screen.pause().resume();
        await(() -> "1 shout-out".equals(status.getText().toString()));
        LinearLayout mine = (LinearLayout) ((LinearLayout) shout.findViewById(R.id.shoutout_list)).getChildAt(0);
        assertEquals("Listening from Kingston", ((TextView) mine.getChildAt(1)).getText().toString());
    }

    @Test
    public void aFanBlockedFromACommentIsHiddenOnTheBoard() throws Exception {
        for (String[] fan : new String[][] {{"Bo", "Leeds"}, {"Cy", "Derby"}}) {
            StandInServer.tree().put("/shout-outs/" + fan[0], new JSONObject().put("name", fan[0]).put("from", fan[1])
                    .put("deviceId", fan[0] + "-phone").put("createdAt", 1L).put("status", "approved"));
        }
        // Bo's block key is built from Bo's device and name, so of the two approved shout-outs
        // only Cy's from Derby is shown.
        BlockHelper.block(ctx, BlockHelper.blockKeyFor("Bo-phone", "Bo"), "Bo");
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        ShoutoutActivity shout = Robolectric.buildActivity(ShoutoutActivity.class).setup().get();
        TextView status = shout.findViewById(R.id.shoutout_status);
        await(() -> "1 shout-out".equals(status.getText().toString()));
        LinearLayout shown = (LinearLayout) ((LinearLayout) shout.findViewById(R.id.shoutout_list)).getChildAt(0);
        assertEquals("Listening from Derby", ((TextView) shown.getChildAt(1)).getText().toString());
    }
}
