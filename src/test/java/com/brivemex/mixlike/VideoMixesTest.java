/*
 * Exercises VideoMixes against StandInServer: a reported drop play showing in a member's history,
 * a stream token refused to a non-member, the counts line and its number formatting, and matching
 * a title to a catalogue video. Async fetches are awaited through a flag that their callback sets.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

public class VideoMixesTest extends StandInTest {

    @Test
    public void aReportedDropPlayAppearsInTheMembersHistory() throws Exception {
        becomeMember("fan@mail.com", 1);
        ExclusiveSync.reportPlayAsync(ctx, "drop-midnight-dub");
        // The play is written asynchronously, so the test waits for the /plays record first.
        await(() -> StandInServer.records().get("/plays") != null);
        List<VideoMixes.HistoryEntry> history =
                VideoMixes.getPlayHistory(VideoMixes.getStreamToken(VideoMixes.memberEmail(ctx)));
        assertEquals(1, history.size());
        assertEquals("drop drop-midnight-dub Midnight Dub Plates",
                history.get(0).itemType + " " + history.get(0).itemId + " " + history.get(0).title);
    }

    @Test
    public void aSignedInNonMemberIsRefusedAStreamToken() throws Exception {
        UserProfile.save(ctx, "fan@mail.com", "fan");
        // An unpaid recurring checkout gives no membership, though memberEmail still returns the
        // signed-in email.
        AppCheckout.createSession("fan@mail.com", 2, 1, "recurring");
        assertEquals("fan@mail.com", VideoMixes.memberEmail(ctx));
        try {
            VideoMixes.getStreamToken(VideoMixes.memberEmail(ctx));
            fail("a token for an unpaid checkout");
        } catch (Exception e) {
            assertEquals("Streaming is for members: join to watch and keep your history.", e.getMessage());
        }
    }

    @Test
    public void playCountsGiveACountsLine() {
        ExclusiveSync.reportPlayAsync(ctx, "drop-midnight-dub");
        await(() -> StandInServer.records().get("/plays") != null);
        AtomicBoolean fetched = new AtomicBoolean();
        VideoMixes.fetchAudioCountsAsync(() -> fetched.set(true));
        await(fetched::get);
        Mixtape m = new Mixtape();
        m.title = "midnight dub plates";
        // The count is found for a lower-case title, so title lookup here ignores case.
        assertEquals(Long.valueOf(1), VideoMixes.audioCountForTitle(m.title));
        assertEquals("\u25B6 1 play \u00B7 \u2B07 0 downloads", VideoMixes.countsLine(m));
        m.playCount = 1240000;
        m.title = "Not hosted";
        // A title with no hosted count falls back to playCount: 1,240,000 shows as 1.2M, with no
        // downloads part.
        assertEquals("\u25B6 1.2M plays", VideoMixes.countsLine(m));
        // 192,062 becomes 192K, and 999,600 becomes 1.0M rather than 1000K once rounding reaches a
        // thousand.
        assertEquals("842 192K 1.0M", VideoMixes.formatCount(842) + " " + VideoMixes.formatCount(192062)
                + " " + VideoMixes.formatCount(999600));
    }

    @Test
    public void aTitleMatchesACatalogueVideo() {
        AtomicBoolean fetched = new AtomicBoolean();
        VideoMixes.fetchVideoCatalogAsync(() -> fetched.set(true));
        await(fetched::get);
        VideoMixes.VideoMix vm = VideoMixes.videoForTitle("Latest Dancehall Mix 2026 - Money Walk!");
        assertEquals(101, vm.id);
        assertEquals("https://i.ytimg.com/vi/wTh4KVotec0/hqdefault.jpg", vm.coverUrl);
        // Part of a title is not enough for a match.
        assertNull(VideoMixes.videoForTitle("Money Walk"));
    }
}
