/*
 * Seeds records in the StandInServer tree and the local stores, opens AdminActivity as the admin
 * user, and waits until its status lines and row lists show the expected text. The first test
 * checks the sign-up, subscriber, download and radio-listener figures. It also checks that the
 * radio count changes only on a 30-second main-looper tick or the refresh button, and that it
 * stops changing while the activity is paused. The second test fills the clip and shout-out
 * queues, presses each row's Approve and Reject buttons, and checks both the server records and
 * the counts on screen. The private helpers reach views by child index, so they depend on the
 * order of each row's layout.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** The admin screen's stats and its clip and shout-out queues; voice shouts are in CommentsAndShoutsTest. */
public class AdminActivityTest extends StandInTest {

    /**
     * The first %d is every fresh listener and the second is those on this mix; three listeners
     * with two on it give 3 and 2.
     */
    private static final String NIGHT_SET = "Listening now: %d\nNow playing: Night Set  (%d listening)";

    @Test
    public void statsListSignUpsInstallsSubscribersAndListenersPolledEveryThirtySeconds() throws Exception {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        // A profile without the admin email gets a screen that finishes at once, before any stats
        // exist.
        assertTrue(Robolectric.buildActivity(AdminActivity.class).setup().get().isFinishing());
        SignupRegistry.record(ctx, "fan@mail.com", "Fan");
        AdminStats.recordInstall(ctx);
        AdminStats.recordSubscriber(ctx, Unlimited.TIER_SUPERFAN, 1, System.currentTimeMillis());
        listener("device-one-123", "Night Set");
        listener("device-two-456", "Night Set");
        listener("device-three", "Sunrise Selecta");
        // The screen reads installs and subscribers from the server tree, so the writes must land
        // there before it opens.
        await(() -> StandInServer.tree().get("/subscribers") != null && StandInServer.tree().get("/installs") != null);

        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Admin");
        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class).setup();
        AdminActivity admin = controller.get();
        assertEquals("Total signed up: 1", text(admin, R.id.admin_total));
        // One subscriber who is still active gives "1  ·  1 active", and three listeners with two
        // on the same mix fill the format as 3 and 2.
        await(() -> text(admin, R.id.admin_sub_status).equals("Total subscribers: 1  ·  1 active")
                && text(admin, R.id.admin_dl_status).equals("Total downloads: 1")
                && text(admin, R.id.admin_radio_status).equals(String.format(NIGHT_SET, 3, 2)));
        String sub = row(admin, R.id.admin_sub_list);
        assertTrue(sub, sub.startsWith("💳 fan@mail.com\nSuperfan · 1 months  ·  since "));
        String install = row(admin, R.id.admin_dl_list);
        assertTrue(install, install.endsWith("\n" + UserProfile.ADMIN_EMAIL));
        // Here the device id shows as its first eight characters plus an ellipsis, followed by the
        // mix and when it was last heard.
        assertTrue(row(admin, R.id.admin_radio_list).startsWith("📱 device-o…\nNight Set\nlast heard "));

        listener("device-four", "Night Set");
        // A fourth listener is added, but 29 s of looper time leaves the old count; the next
        // second completes the 30 s poll and shows 4 and 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(String.format(NIGHT_SET, 3, 2), text(admin, R.id.admin_radio_status));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> text(admin, R.id.admin_radio_status).equals(String.format(NIGHT_SET, 4, 3)));

        // A cancelled subscriber written straight to the tree raises the total to 2 but not the
        // active count, and the refresh button loads it without waiting for the timer.
        StandInServer.tree().put("/subscribers/bo", new JSONObject().put("email", "bo@mail.com")
                .put("plan", "premium").put("termMonths", 3).put("startDate", 1000L).put("status", "cancelled"));
        admin.findViewById(R.id.admin_stats_refresh).performClick();
        await(() -> text(admin, R.id.admin_sub_status).equals("Total subscribers: 2  ·  1 active")
                && text(admin, R.id.admin_radio_status).equals(String.format(NIGHT_SET, 4, 3)));

        // Once the activity is paused, a fifth listener and a full minute of looper time leave the
        // count at 4, so polling stops while paused.
        controller.pause();
        listener("device-five", "Night Set");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(String.format(NIGHT_SET, 4, 3), text(admin, R.id.admin_radio_status));
    }

    @Test
    public void clipsAndShoutOutsAreApprovedOrRejectedFromTheirQueues() throws Exception {
        // The createdAt values set the order of the clip queue: one clip now, one a second older,
        // and the locally submitted one two seconds older.
        long now = System.currentTimeMillis();
        ReactionClips.Clip local = new ReactionClips.Clip();
        local.mixId = "seed-money-walk";
        local.name = "Ana";
        local.createdAt = now - 2000;
        AtomicReference<Boolean> sent = new AtomicReference<>();
        // This clip is sent without a remote URL, and its row is expected to say the video is
        // still on the fan's phone instead of playing a preview.
        ReactionClips.submitClip(ctx, local, (ok, note) -> sent.set(ok));
        assertTrue(await(sent));
        for (String name : new String[] {"Bo", "Cy"}) {
            StandInServer.tree().put("/reaction-clips/clip-" + name, new JSONObject().put("mixId", "m9").put("name", name)
                    .put("createdAt", name.equals("Bo") ? now - 1000 : now).put("status", "pending")
                    .put("remoteUrl", "https://media.example/clips/" + name + ".mp4").put("localOnly", false));
        }
        for (String name : new String[] {"Dee", "Eve"}) {
            AtomicReference<String> id = new AtomicReference<>();
            Shoutouts.submit(name, "Kingston", ctx, id::set);
            await(id);
        }

        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Admin");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        await(() -> text(admin, R.id.admin_clip_status).equals("3 waiting for review")
                && text(admin, R.id.admin_shoutout_status).equals("2 waiting for review"));
        // Rows are expected newest first, so index 0 is the clip created now and index 2 is the
        // one submitted through ReactionClips.
        LinearLayout cy = rowView(admin, R.id.admin_clip_list, 0);
        LinearLayout bo = rowView(admin, R.id.admin_clip_list, 1);
        LinearLayout ana = rowView(admin, R.id.admin_clip_list, 2);
        // Child 0 of a clip row is its text; a known mix id shows that mix's title, and the
        // unknown m9 shows "a mix".
        assertTrue(((TextView) ana.getChildAt(0)).getText().toString().startsWith("🎬 Ana  ·  Latest Dancehall Mix 2026: MONEY WALK\n"));
        assertTrue(((TextView) ana.getChildAt(1)).getText().toString().startsWith("🎬 Video is still on the fan's phone"));
        assertTrue(((TextView) bo.getChildAt(0)).getText().toString().startsWith("🎬 Bo  ·  a mix\n"));
        // In a row with a remote clip, child 1 is a VideoView set to that clip's URL and child 2
        // is its play button.
        ShadowVideoView cyVideo = shadowOf((VideoView) cy.getChildAt(1));
        assertEquals("https://media.example/clips/Cy.mp4", cyVideo.getVideoURIString());

        // Only one preview plays at a time.
        Button cyPlay = (Button) cy.getChildAt(2);
        Button boPlay = (Button) bo.getChildAt(2);
        cyPlay.performClick();
        assertEquals(ShadowVideoView.START, cyVideo.getCurrentVideoState());
        boPlay.performClick();
        assertEquals(ShadowVideoView.PAUSE, cyVideo.getCurrentVideoState());
        // Each label follows its own preview: the paused one offers Play and the playing one
        // offers Pause.
        assertEquals("▶ Play ❚❚ Pause", cyPlay.getText() + " " + boPlay.getText());

        // The approve toast appears at once, but the status reaches the server tree
        // asynchronously, so the test waits for it.
        action(bo, 0).performClick();
        assertEquals("Clip approved — fans can see it now.", ShadowToast.getTextOfLatestToast());
        await(() -> "approved".equals(StandInServer.tree().get("/reaction-clips/clip-Bo/status")));
        action(ana, 1).performClick();
        await(() -> "rejected".equals(StandInServer.tree().get("/reaction-clips/" + local.id + "/status")));
        // The clip count is checked only after 1.5 s of looper time; with two of the three clips
        // handled, one is left waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        await(() -> text(admin, R.id.admin_clip_status).equals("1 waiting for review"));

        // The shout-out order is the reverse of the clips: the earlier submission sits at index 0
        // and the later one at 1.
        String eve = rowText(admin, R.id.admin_shoutout_list, 1);
        assertTrue(eve, eve.startsWith("📣 Eve  ·  listening from Kingston\n"));
        // After approval the still-pending shout-out moves to index 0, so the reject that follows
        // lands on the other entry.
        action(rowView(admin, R.id.admin_shoutout_list, 0), 0).performClick();
        await(() -> text(admin, R.id.admin_shoutout_status).equals("1 waiting for review  ·  1 approved"));
        action(rowView(admin, R.id.admin_shoutout_list, 0), 1).performClick();
        await(() -> text(admin, R.id.admin_shoutout_status).equals("0 waiting for review  ·  1 approved"));
        // An approved row keeps only its text child, with no button bar, and the rejected
        // shout-out is removed from the server, leaving one entry.
        assertEquals(1, rowView(admin, R.id.admin_shoutout_list, 0).getChildCount());
        assertTrue(rowText(admin, R.id.admin_shoutout_list, 0).startsWith("📣 Dee  ·  "));
        assertEquals(1, ((JSONObject) StandInServer.tree().get("/shout-outs")).length());
    }

    /**
     * A lastSeen of the current time makes the listener count as fresh on the next poll.
     */
    private static void listener(String device, String mix) throws Exception {
        StandInServer.tree().put("/radio-listeners/" + device,
                new JSONObject().put("lastSeen", System.currentTimeMillis()).put("mix", mix));
    }

    private static String text(AdminActivity admin, int id) {
        return ((TextView) admin.findViewById(id)).getText().toString();
    }

    /** The first stats row of a block. */
    private static String row(AdminActivity admin, int list) {
        // Reads child 0 of the list, so it assumes the first row is a TextView.
        return ((TextView) ((LinearLayout) admin.findViewById(list)).getChildAt(0)).getText().toString();
    }

    private static LinearLayout rowView(AdminActivity admin, int list, int i) {
        return (LinearLayout) ((LinearLayout) admin.findViewById(list)).getChildAt(i);
    }

    private static String rowText(AdminActivity admin, int list, int i) {
        return ((TextView) rowView(admin, list, i).getChildAt(0)).getText().toString();
    }

    /** Approve (0) or Reject (1) on a queue row. */
    private static Button action(LinearLayout row, int i) {
        // The buttons sit in the row's last child, so this works whether the row holds only text
        // or text, video and play button.
        return (Button) ((LinearLayout) row.getChildAt(row.getChildCount() - 1)).getChildAt(i);
    }
}
