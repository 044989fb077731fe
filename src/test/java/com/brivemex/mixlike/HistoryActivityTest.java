/*
 * Checks the member play history. Plays are posted to the server's /plays records, a drop play is
 * reported, and a video stream is fetched. HistoryActivity must then list the four plays newest
 * first, each with a badge, and reopen the matching screen when a row is tapped. A second test
 * walks the status line from signed out, to signed in without membership, to an empty member
 * history.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import standin.Media;
import standin.StandInServer;

public class HistoryActivityTest extends StandInTest {

    @Test
    public void aMembersPlaysShowNewestFirstAndReopenTheirScreens() throws Exception {
        becomeMember("fan@mail.com", 1);
        Media.hostCatalogue();
        // Mixtape plays the site kept earlier: one of a mix in the app's library, one of a mix not in it.
        mixPlay("Latest Dancehall Mix 2026: MONEY WALK", 2000L);
        mixPlay("Lost Tape", 1000L);
        // The drop play is stamped now, so it sorts above the two older mix plays stamped 2000 and
        // 1000.
        ExclusiveSync.reportPlayAsync(ctx, "drop-midnight-dub");
        // Waits until the server holds all three plays before the video play is added.
        await(() -> ((JSONObject) StandInServer.records().get("/plays")).length() == 3);
        // The platform's player fetches the stream the video screen was given.
        Intent watch = new Intent(ctx, VideoPlayerActivity.class).putExtra("mix_id", 101).putExtra("title", "Money Walk");
        VideoView video = Robolectric.buildActivity(VideoPlayerActivity.class, watch).setup().get().findViewById(R.id.video_surface);
        await(() -> shadowOf(video).getVideoURIString() != null);
        // Reading one byte opens the stream URL, which makes the history show four rows.
        try (InputStream in = new URL(shadowOf(video).getVideoURIString()).openStream()) {
            in.read();
        }

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        LinearLayout list = history.findViewById(R.id.history_list);
        // Newest first: the video and the drop, then Money Walk (2000), then Lost Tape (1000).
        await(() -> list.getChildCount() == 4);
        assertEquals("Latest Dancehall Mix 2026: MONEY WALK|🎬 Video", line(list, 0));
        assertEquals("Midnight Dub Plates|★ Drop", line(list, 1));
        assertEquals("Lost Tape|🎵 Mix", line(list, 3));

        list.getChildAt(0).performClick();
        Intent opened = next();
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101, opened.getIntExtra("mix_id", 0));
        list.getChildAt(1).performClick();
        assertEquals("drop-midnight-dub", player().getStringExtra("id"));
        // The Money Walk mix play opens the player for the library mix seed-money-walk.
        list.getChildAt(2).performClick();
        assertEquals("seed-money-walk", player().getStringExtra("id"));
        // Lost Tape is not in the local library, so no screen starts and a toast explains why.
        list.getChildAt(3).performClick();
        assertNull(next());
        assertEquals("That one is not in the app library on this phone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyBelongsToAMembershipEmail() throws Exception {
        assertEquals("Sign in with your member email to see your history.", status(open()));
        UserProfile.save(ctx, "fan@mail.com", "fan");
        HistoryActivity nonMember = open();
        await(() -> status(nonMember).startsWith("Your history belongs to your membership"));
        becomeMember("fan@mail.com", 1);
        HistoryActivity member = open();
        await(() -> status(member).startsWith("Nothing here yet"));
    }

    private static void mixPlay(String title, long at) throws Exception {
        StandInServer.records().post("/plays", new JSONObject().put("itemType", "mix").put("itemId", "")
                .put("title", title).put("email", "fan@mail,com").put("playedAtMs", at));
    }

    private static HistoryActivity open() {
        return Robolectric.buildActivity(HistoryActivity.class).setup().get();
    }

    private static String status(HistoryActivity a) {
        return ((TextView) a.findViewById(R.id.history_status)).getText().toString();
    }

    /** A row's title and the badge its second line starts with. */
    private static String line(LinearLayout list, int i) {
        LinearLayout row = (LinearLayout) list.getChildAt(i);
        String sub = ((TextView) row.getChildAt(1)).getText().toString();
        // The second line holds fields separated by "  •  ", and its first field is the badge.
        return ((TextView) row.getChildAt(0)).getText() + "|" + sub.split("  •  ")[0];
    }

    /**
     * Returns null when nothing else was started, after skipping IntroActivity entries.
     */
    private static Intent next() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && IntroActivity.class.getName().equals(i.getComponent().getClassName())) {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return i;
    }

    private static Intent player() {
        Intent i = next();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }
}
