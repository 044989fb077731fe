/*
 * Exercises CommentSection on a bare Activity, and AdminActivity, against StandInServer. It covers
 * posting and counting comments, reporting one by long press, and the voice-shout path: record,
 * send for review, approve, pin and play. open() builds a CommentSection in a new LinearLayout and
 * waits until its status leaves Loading. The helpers then read children by position: 1 is the
 * status, 2 the comment list, 3 and 4 the input and send button, 5 the record button. sendShout()
 * writes the draft audio itself between the two record taps and returns a shout key. openAdmin()
 * saves the admin e-mail before building the admin screen.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** Comments, reports and voice shouts as the comment section and the admin screen use them. */
public class CommentsAndShoutsTest extends StandInTest {

    /**
     * Status of a section with no visible comments; it is also expected while a shout is still
     * unapproved.
     */
    private static final String NO_COMMENTS = "No comments yet — be the first to say something.";

    @Test
    public void postedCommentIsShownAndCountedPerMix() {
        LinearLayout box = open("m1");
        assertEquals(NO_COMMENTS, status(box));
        ((EditText) box.getChildAt(3)).setText("First!");
        box.getChildAt(4).performClick();
        await(() -> status(box).equals("1 comment"));
        // In a row, child 0 holds the author header and child 1 the comment text.
        assertTrue(text(row(box, 0), 0).startsWith("Fan  ·  "));
        assertEquals("First!", text(row(box, 0), 1));

        AtomicReference<Boolean> added = new AtomicReference<>();
        Comments.add(ctx, "m2", "Bo", "Other mix", added::set);
        assertTrue(await(added));
        AtomicReference<Map<String, Integer>> counts = new AtomicReference<>();
        Comments.fetchCounts(counts::set);
        // fetchCounts maps each mix key to its comment count, with one entry per mix that has
        // comments.
        assertEquals(Map.of("m1", 1, "m2", 1), await(counts));
    }

    @Test
    public void reportOnACommentLandsAsARecord() throws Exception {
        AtomicReference<Boolean> added = new AtomicReference<>();
        Comments.add(ctx, "m1", "Bo", "rude words", added::set);
        assertTrue(await(added));
        // A long press opens a dialog whose first item reports the comment.
        row(open("m1"), 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Thanks — Riley will take a look.", ShadowToast.getTextOfLatestToast());
        // The report is read straight from the server tree; it is the only entry under /reports,
        // so the first key finds it.
        JSONObject reports = (JSONObject) StandInServer.tree().get("/reports");
        JSONObject r = reports.getJSONObject(reports.keys().next());
        assertEquals("m1", r.getString("mixId"));
        assertEquals("rude words", r.getString("text"));
        // The report carries this phone's Presence.deviceId.
        assertEquals(Presence.deviceId(ctx), r.getString("reporterDeviceId"));
    }

    @Test
    public void recordedShoutWaitsForTheAdminsApprovalThenShowsOnItsMix() throws Exception {
        becomeMember("ana@mail.com", 3);
        sendShout("m1");
        // A shout that has not been approved does not show on its mix.
        assertEquals(NO_COMMENTS, status(open("m1")));
        Activity admin = openAdmin();
        await(() -> shoutStatus(admin).equals("1 waiting for review"));
        // Child 1 of the admin row is the sender's badge for the membership set by becomeMember
        // with 3.
        assertEquals("★ SUPERFAN", text(shoutRow(admin, 0), 1));
        // A row's actions sit in its last child; on a waiting shout, action 1 approves it.
        actions(shoutRow(admin, 0)).getChildAt(1).performClick();
        await(() -> shoutStatus(admin).equals("0 waiting for review  ·  1 approved"));

        LinearLayout box = open("m1");
        assertEquals("1 comment", status(box));
        // An approved shout counts as a comment, and its header starts with a mic marker.
        assertTrue(text(row(box, 0), 0).startsWith("🎙️ ana  ·  "));
        // Approval applies to the shout's own mix only, so m2 stays empty.
        assertEquals(NO_COMMENTS, status(open("m2")));
    }

    @Test
    public void pinningABestShoutLeavesItTheOnlyPinnedOneOnItsMix() throws Exception {
        becomeMember("ana@mail.com", 1);
        // Two shouts on m1 and one on m2, each approved directly, so the admin list shows three
        // approved.
        for (String mixId : new String[] {"m1", "m1", "m2"}) {
            AtomicReference<Boolean> ok = new AtomicReference<>();
            VoiceShouts.approve(sendShout(mixId), ok::set);
            assertTrue(await(ok));
        }
        Activity admin = openAdmin();
        await(() -> shoutStatus(admin).equals("0 waiting for review  ·  3 approved"));
        // On an approved shout, action 1 pins it; each pin must show before the next tap. The
        // checks that follow expect row 0 to have lost its pin after the later pins, while row 2
        // keeps its own.
        for (int i : new int[] {2, 0, 1}) {
            actions(shoutRow(admin, i)).getChildAt(1).performClick();
            await(() -> text(shoutRow(admin, i), 0).endsWith("📌 pinned"));
        }
        assertFalse(text(shoutRow(admin, 0), 0).endsWith("📌 pinned"));
        assertTrue(text(shoutRow(admin, 2), 0).endsWith("📌 pinned"));
    }

    @Test
    public void approvedShoutPlaysAndGetsItsButtonLabelBack() throws Exception {
        becomeMember("ana@mail.com", 1);
        String id = sendShout("m1");
        AtomicReference<Boolean> ok = new AtomicReference<>();
        VoiceShouts.approve(id, ok::set);
        assertTrue(await(ok));
        // The test expects the player to cache the audio here. Giving that path 3000 ms of media
        // info lets the shadow player play and complete it.
        File cached = new File(ctx.getCacheDir(), "shout-" + id + ".3gp");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));

        Button play = (Button) row(open("m1"), 0).getChildAt(1);
        play.performClick();
        // The label changes to Stop at the tap, before the cached file exists.
        assertEquals("⏹ Stop", play.getText().toString());
        await(cached::exists);
        // Running queued main-thread work after the file lands must leave the Stop label in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("⏹ Stop", play.getText().toString());
        // The cached file holds the bytes sendShout wrote as the draft.
        assertEquals("AUDIO", new String(Files.readAllBytes(cached.toPath())));
        // Moving the clock past the 3-second clip completes playback and brings the Play label
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("▶ Play shout", play.getText().toString());
    }

    @Test
    public void aShoutRecordedWhileTheLastOneIsSendingIsKept() throws Exception {
        becomeMember("ana@mail.com", 1);
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Button record = (Button) open("m1").getChildAt(5);
        File draft = new File(ctx.getCacheDir(), "shout-draft.3gp");
        record.performClick();
        Files.write(draft.toPath(), "FIRST".getBytes());
        // This tap stops and sends FIRST; the next tap starts a new recording at once, before that
        // send has finished.
        record.performClick();
        record.performClick();
        Files.write(draft.toPath(), "SECOND".getBytes());
        await(() -> "Shout sent to Rex for review — he'll approve the best ones.".equals(ShadowToast.getTextOfLatestToast()));
        // Finishing the first send must leave the new draft as it is.
        assertEquals("SECOND", new String(Files.readAllBytes(draft.toPath())));
    }

    @Test
    public void sectionSaysItIsOfflineWhenNeitherListCanBeRead() {
        // With the server down, the section shows its offline message instead of a comment count.
        StandInServer.stop();
        assertEquals("Comments need a connection — try again when you're online.", status(open("m1")));
    }

    /** Records a shout through the mix's comment section and returns its key. */
    private String sendShout(String mixId) throws Exception {
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LinearLayout box = open(mixId);
        Button record = (Button) box.getChildAt(5);
        record.performClick();
        // The first tap starts recording. The draft audio is then written by hand, since nothing
        // here records it.
        assertTrue(record.getText().toString().startsWith("⏹ Stop"));
        Files.write(new File(ctx.getCacheDir(), "shout-draft.3gp").toPath(), "AUDIO".getBytes());
        record.performClick();
        await(() -> "Shout sent to Rex for review — he'll approve the best ones.".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing toasts makes the next sendShout wait for its own toast instead of matching this
        // one.
        ShadowToast.reset();
        AtomicReference<List<VoiceShouts.Shout>> all = new AtomicReference<>();
        VoiceShouts.fetchAll(all::set);
        List<VoiceShouts.Shout> shouts = await(all);
        // Returns the key of the last shout fetchAll lists, which the callers treat as the one
        // just sent.
        return shouts.get(shouts.size() - 1).id;
    }

    private Activity openAdmin() {
        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Admin");
        return Robolectric.buildActivity(AdminActivity.class).setup().get();
    }

    private static String shoutStatus(Activity admin) {
        return ((TextView) admin.findViewById(R.id.admin_shout_status)).getText().toString();
    }

    private static LinearLayout shoutRow(Activity admin, int i) {
        return (LinearLayout) ((LinearLayout) admin.findViewById(R.id.admin_shout_list)).getChildAt(i);
    }

    private static LinearLayout actions(LinearLayout row) {
        // The actions are read from a row's last child, whatever number of text children come
        // before it.
        return (LinearLayout) row.getChildAt(row.getChildCount() - 1);
    }

    private LinearLayout open(String mixId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout box = new LinearLayout(activity);
        new CommentSection(activity, mixId, box, 0);
        // Waits out the Loading status so callers read the loaded state.
        await(() -> !status(box).startsWith("Loading"));
        return box;
    }

    private static String status(LinearLayout box) {
        return ((TextView) box.getChildAt(1)).getText().toString();
    }

    private static LinearLayout row(LinearLayout box, int i) {
        return (LinearLayout) ((LinearLayout) box.getChildAt(2)).getChildAt(i);
    }

    private static String text(LinearLayout row, int i) {
        return ((TextView) row.getChildAt(i)).getText().toString();
    }
}
