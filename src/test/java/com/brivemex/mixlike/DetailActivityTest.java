/*
 * Tests DetailActivity's buttons against StandInServer data. It covers likes that other phones
 * see, dislikes and subscriptions kept on this phone, member hypes, and locked drops with a
 * preview. It also covers the video button, the share text, and the more-mixtapes row with its
 * offline fallback to the saved library. Screens are opened through open(), and launched
 * activities are read back with started(). likedElsewhere() seeds one like from another device, so
 * a count of 1 shows the shared state has loaded before any tap.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class DetailActivityTest extends MixScreenTest {

    private static final String SLY = "seed-dj-sly";

    /**
     * The counts line holds likes, dislikes and hypes in one string, so tests match on its start
     * or on a part of it.
     */
    private static String counts(DetailActivity d) {
        return ((TextView) d.findViewById(R.id.detail_counts)).getText().toString();
    }

    /** Another phone's like, so the screen shows when the shared state has loaded. */
    private static void likedElsewhere() throws Exception {
        StandInServer.tree().put("/channel-stats/likes/" + SLY + "/other", new JSONObject().put("deviceId", "other"));
    }

    @Test
    public void likeIsSharedWhileDislikeAndSubscribeStayOnThisPhone() throws Exception {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        likedElsewhere();
        DetailActivity d = open(DetailActivity.class, SLY);
        // At first only the other phone's like is counted.
        await(() -> counts(d).startsWith("👍 1 likes"));

        d.findViewById(R.id.like_button).performClick();
        await(() -> counts(d).startsWith("👍 2 likes"));
        // The like is also kept in this phone's cache.
        assertTrue(Likes.cachedLiked(ctx, SLY));

        d.findViewById(R.id.dislike_button).performClick();
        // Disliking takes back this phone's like. Likes fall back to 1, and the server's likes
        // node holds only the other device.
        await(() -> counts(d).startsWith("👍 1 likes    👎 1 dislikes"));
        assertEquals(1, ((JSONObject) StandInServer.tree().get("/channel-stats/likes/" + SLY)).length());
        d.findViewById(R.id.sub_button).performClick();

        // A new screen still shows the dislike and the subscription, which live on this phone, and
        // the cached like stays cleared.
        DetailActivity again = open(DetailActivity.class, SLY);
        assertTrue(counts(again).contains("👎 1 dislikes"));
        assertEquals("★ Subscribed — you'll get the latest from Original DJ-Sly",
                ((Button) again.findViewById(R.id.sub_button)).getText().toString());
        assertFalse(Likes.cachedLiked(ctx, SLY));
    }

    @Test
    public void aMemberWhoLikedAMixHypesItAndTakesItBack() throws Exception {
        becomeMember("ana@mail.com", 1);
        likedElsewhere();
        DetailActivity d = open(DetailActivity.class, SLY);
        Button hype = d.findViewById(R.id.hype_button);
        // The hype button stays hidden until this member has liked the mix.
        await(() -> counts(d).startsWith("👍 1 likes") && counts(d).contains("🔥 0 hypes"));
        assertEquals(View.GONE, hype.getVisibility());

        d.findViewById(R.id.like_button).performClick();
        await(() -> hype.getVisibility() == View.VISIBLE);
        hype.performClick();
        await(() -> counts(d).contains("🔥 1 hypes"));
        assertEquals("🔥 Hyped! This mix is on the board for Mix of the Week.", ShadowToast.getTextOfLatestToast());
        // The server holds one hype record for this mix.
        assertEquals(1, ((JSONObject) StandInServer.tree().get("/hypes/" + SLY)).length());

        // A second tap takes the hype back and restores the button label.
        hype.performClick();
        await(() -> counts(d).contains("🔥 0 hypes"));
        assertEquals("🔥 HYPE this mix", hype.getText().toString());
    }

    @Test
    public void lockedDropsSendToTheirPlanOrPreviewAndAMemberPlaysThem() throws Exception {
        library("fan@mail.com");
        DetailActivity d = open(DetailActivity.class, "drop-midnight-dub");
        Button play = d.findViewById(R.id.play_button);
        assertEquals("🔒 Subscribe to play", play.getText().toString());
        play.performClick();
        // Locked, play sends to SubscribeActivity, checked by assertSubscribeAt with 1 here and 2
        // for drop-vault-specials below.
        assertSubscribeAt(started(SubscribeActivity.class), 1);
        d.findViewById(R.id.preview_button).performClick();
        Intent preview = started(PlayerActivity.class);
        assertEquals("drop-midnight-dub", preview.getStringExtra("id"));
        // Preview launches the player with preview set to true.
        assertTrue(preview.getBooleanExtra("preview", false));

        becomeMember("fan@mail.com", 1);
        DetailActivity member = open(DetailActivity.class, "drop-midnight-dub");
        // Members get no preview button, and play opens the full player with preview false.
        assertEquals(View.GONE, member.findViewById(R.id.preview_button).getVisibility());
        member.findViewById(R.id.play_button).performClick();
        Intent full = started(PlayerActivity.class);
        assertEquals("drop-midnight-dub", full.getStringExtra("id"));
        assertFalse(full.getBooleanExtra("preview", false));
        // This membership does not unlock drop-vault-specials, so it still sends to the subscribe
        // screen.
        open(DetailActivity.class, "drop-vault-specials").findViewById(R.id.play_button).performClick();
        assertSubscribeAt(started(SubscribeActivity.class), 2);
    }

    @Test
    public void aMixInTheVideoCatalogueOpensItsVideo() {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        DetailActivity d = open(DetailActivity.class, "seed-money-walk");
        View watch = d.findViewById(R.id.watch_video_button);
        await(() -> watch.getVisibility() == View.VISIBLE);
        watch.performClick();
        Intent video = started(VideoPlayerActivity.class);
        // The video screen gets the catalogue's numeric mix_id and the title, not the mix key.
        assertEquals(101, video.getIntExtra("mix_id", 0));
        assertEquals("Latest Dancehall Mix 2026: MONEY WALK", video.getStringExtra("title"));
    }

    @Test
    public void shareOffersTheMixOrTheDropThroughAChooser() throws Exception {
        library("fan@mail.com");
        open(DetailActivity.class, SLY).findViewById(R.id.share_button).performClick();
        assertEquals("🎧 DANCEHALL ANTHEMS, vol. I [Club Edition] — Original DJ-Sly on Spacish\n"
                + "https://www.youtube.com/watch?v=bc-8L0Lv45g", shared());

        DetailActivity drop = open(DetailActivity.class, "drop-midnight-dub");
        // Drops hide the mix share button and use their own, whose text ends with a site link.
        assertEquals(View.GONE, drop.findViewById(R.id.share_button).getVisibility());
        drop.findViewById(R.id.share_drop_button).performClick();
        assertEquals("★ New drop on Spacish: Midnight Dub Plates by NovaSound\nhttps://spacish.example", shared());
    }

    private String shared() {
        // Sharing goes through a chooser, so the text sits in the wrapped intent's EXTRA_TEXT.
        Intent chooser = started(Intent.ACTION_CHOOSER);
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void moreMixtapesShowTheShowcaseAndFallBackToTheLibrarysPicks() throws Exception {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        // A showcase entry whose video id matches no mix, so its card opens the video as a link.
        StandInServer.data().getJSONArray("showcase").put(new JSONObject().put("youtubeId", "zzNotHere01").put("title", "Elsewhere"));
        LinearLayout row = open(DetailActivity.class, "seed-money-walk").findViewById(R.id.detail_more_row);
        await(() -> row.getChildCount() > 0);
        assertEquals(4, row.getChildCount());
        // Child 0 is a catalogue mix that opens DetailActivity; child 3 is the added showcase
        // entry, opened with ACTION_VIEW.
        assertEquals("Latest Dancehall Mix 2026: VANCLEEF Pt2", title(row, 0));
        row.getChildAt(0).performClick();
        assertEquals("seed-vancleef-pt2", started(DetailActivity.class).getStringExtra("id"));
        row.getChildAt(3).performClick();
        Intent youtube = started(Intent.ACTION_VIEW);
        assertEquals("https://www.youtube.com/watch?v=zzNotHere01", youtube.getDataString());

        // A library mix whose link carries a BrandNew video id, saved through MixtapeStore for the
        // offline case.
        Mixtape pick = new Mixtape();
        pick.title = "Picked Mix";
        pick.dj = "DJ Pick";
        pick.link = "https://www.youtube.com/watch?v=" + BrandNew.VIDEO_IDS[0];
        java.util.List<Mixtape> all = MixtapeStore.load(ctx);
        all.add(pick);
        MixtapeStore.save(ctx, all);
        // With the server stopped, the row falls back to the saved library and shows just this
        // pick.
        StandInServer.stop();
        LinearLayout offline = open(DetailActivity.class, SLY).findViewById(R.id.detail_more_row);
        await(() -> offline.getChildCount() > 0);
        assertEquals(1, offline.getChildCount());
        offline.getChildAt(0).performClick();
        assertEquals(pick.id, started(DetailActivity.class).getStringExtra("id"));
    }

    private static String title(LinearLayout row, int i) {
        // Child 1 of a card holds its title.
        return ((TextView) ((LinearLayout) row.getChildAt(i)).getChildAt(1)).getText().toString();
    }
}
