/*
 * Checks PlayerActivity with MixService: what is played, where it resumes, previews, the
 * notification's stop action, link-only mixes, listen-together hosting and play history. The
 * activity sends intents that the test delivers to a service it runs itself, and the service's
 * static fields show the playback state. Time is moved forward by idling the main looper, which
 * drives preview limits, resume positions and session updates. The media player reports
 * five-minute mixes and records each source, so the proxy address can be fetched and compared with
 * the hosted audio.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

public class PlayerActivityTest extends MixScreenTest {

    private static final String SUNRISE = "pool-sunrise-selecta";

    /**
     * Moves the main looper's clock forward, so the player and service timers fire as if that time
     * had passed.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String label(PlayerActivity p) {
        return ((Button) p.findViewById(R.id.play_pause_button)).getText().toString();
    }

    @Test
    public void aMixPlaysItsScrambledCopyThroughTheProxyAndReopensWherePaused() throws Exception {
        library("fan@mail.com");
        PlayerActivity p = open(PlayerActivity.class, SUNRISE);
        // Opening a mix first tells the radio service to stop.
        assertEquals("stop", sent(RadioService.class).getStringExtra("action"));
        ServiceController<MixService> mix = mixService();
        await(() -> MixService.playingNow && label(p).equals("⏸ Pause"));
        assertTrue(source.get().startsWith("http://127.0.0.1:"));
        // The proxy serves the plain audio, although the player is given the local address.
        assertArrayEquals(fetch("https://media.example/audio/sunrise-selecta.mp3"), fetch(source.get()));

        // After 25 seconds of playing, the paused position saved must be at least 25000 ms.
        idleFor(25);
        p.findViewById(R.id.play_pause_button).performClick();
        // The pause tap only sends an intent, so the service sees it when the test hands it over.
        deliver(mix);
        assertFalse(MixService.playingNow);
        ResumeStore.AudioSave save = ResumeStore.audio(ctx, SUNRISE);
        assertTrue(save.pos >= 25000 && !save.playing);
        // The service is ended, so reopening below must start from the saved state and not from a
        // running player.
        destroy(mix);

        PlayerActivity again = open(PlayerActivity.class, SUNRISE);
        sent(RadioService.class);
        Intent play = sent(MixService.class);
        // The reopened player asks to start at the saved position, paused.
        assertEquals(save.pos, play.getIntExtra("startMs", 0));
        assertTrue(play.getBooleanExtra("startPaused", false));
        mixService(play);
        // Loaded but not playing shows as Play.
        await(() -> MixService.loadedNow && label(again).equals("▶ Play"));
        idleFor(1);
        // One second later the position has not moved, so the mix is really held at the saved
        // point.
        assertEquals(save.pos, MixService.currentPositionMs);
        assertFalse(MixService.playingNow);
    }

    @Test
    public void aPreviewStopsAtNinetySecondsAndSendsToJoinWhileAnUnpreviewableMixSendsAtOnce() throws Exception {
        library("fan@mail.com");
        PlayerActivity p = open(PlayerActivity.class, new Intent(ctx, PlayerActivity.class)
                .putExtra("id", "drop-midnight-dub").putExtra("preview", true));
        // A preview is labelled as the first 1:30.
        assertEquals("NovaSound · Preview · first 1:30", ((TextView) p.findViewById(R.id.player_dj)).getText().toString());
        mixService();
        await(() -> MixService.playingNow && MixService.previewNow);
        // At 89 s the preview still plays, and by 91 s the 90 s limit (90000 ms) has stopped it.
        idleFor(89);
        assertTrue(MixService.playingNow);
        idleFor(2);
        assertFalse(MixService.playingNow);
        // The preview end opens the tier 1 offer and finishes the player.
        assertSubscribeAt(started(SubscribeActivity.class), 1);
        assertTrue(p.isFinishing());
        // A preview is not recorded as a play.
        assertNull(StandInServer.records().get("/plays"));

        List<Mixtape> all = MixtapeStore.load(ctx);
        // Marking this link-only mix as subscriber-only makes it a preview request that cannot be
        // met.
        MixtapeStore.find(all, "seed-dj-sly").subscriberOnly = true;
        MixtapeStore.save(ctx, all);
        PlayerActivity locked = open(PlayerActivity.class, new Intent(ctx, PlayerActivity.class)
                .putExtra("id", "seed-dj-sly").putExtra("preview", true));
        // Such a mix sends to the offer at once with a toast, without playing anything.
        assertTrue(ShadowToast.showedToast("No preview for this mix yet — it streams from a source that cannot be previewed."));
        assertSubscribeAt(started(SubscribeActivity.class), 1);
        assertTrue(locked.isFinishing());
    }

    @Test
    public void aFanWhoJoinsAfterAPreviewHearsTheWholeDrop() throws Exception {
        library("fan@mail.com");
        open(PlayerActivity.class, new Intent(ctx, PlayerActivity.class)
                .putExtra("id", "drop-midnight-dub").putExtra("preview", true));
        ServiceController<MixService> mix = mixService();
        await(() -> MixService.playingNow && MixService.previewNow);
        // Joining while the preview runs, then reopening the drop, must switch the same service to
        // full playback.
        becomeMember("fan@mail.com", 1);
        PlayerActivity full = open(PlayerActivity.class, "drop-midnight-dub");
        deliver(mix);
        await(() -> MixService.playingNow && !MixService.previewNow);
        // 95 s passes the 90 s preview limit, and playback must go on.
        idleFor(95);
        assertTrue(MixService.playingNow);
        assertFalse(full.isFinishing());
    }

    @Test
    public void aMixReopenedAtItsResumePointWhileAnotherPlaysStartsThereOnOneTap() throws Exception {
        library("fan@mail.com");
        open(PlayerActivity.class, "pool-culture-roots");
        ServiceController<MixService> mix = mixService();
        await(() -> MixService.playingNow);
        // A paused resume point at 60000 ms is saved for another mix while the first one still
        // plays.
        ResumeStore.saveAudio(ctx, SUNRISE, 60000, false);
        PlayerActivity p = open(PlayerActivity.class, SUNRISE);
        deliver(mix);
        // Switching loads the new mix at its resume point without playing it.
        await(() -> SUNRISE.equals(MixService.currentMixId) && MixService.loadedNow && label(p).equals("▶ Play"));
        p.findViewById(R.id.play_pause_button).performClick();
        deliver(mix);
        await(() -> MixService.playingNow);
        idleFor(1);
        // The single tap starts from the resume point, not from zero.
        assertTrue(MixService.currentPositionMs >= 60000);
    }

    @Test
    public void stopFromTheNotificationTurnsThePlayerBackToPlay() throws Exception {
        library("fan@mail.com");
        PlayerActivity p = open(PlayerActivity.class, SUNRISE);
        ServiceController<MixService> mix = mixService();
        await(() -> MixService.playingNow && label(p).equals("⏸ Pause"));
        // The first action of the foreground notification is Stop.
        Notification.Action stop = shadowOf(mix.get()).getLastForegroundNotification().actions[0];
        assertEquals("Stop", stop.title.toString());
        // The intent held inside the action's pending intent is replayed into the service, as a
        // tap on the notification would deliver it.
        mix.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        await(() -> label(p).equals("▶ Play"));
        // Stopping from the notification unloads the mix as well as resetting the player's button.
        assertFalse(MixService.loadedNow);
    }

    @Test
    public void aLinkOnlyMixPlaysInTheWebViewAfterStoppingTheRadio() {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        PlayerActivity p = open(PlayerActivity.class, "seed-dj-sly");
        // A link-only mix still stops the radio first.
        assertEquals("stop", sent(RadioService.class).getStringExtra("action"));
        WebView web = p.findViewById(R.id.player_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://www.youtube.com/watch?v=bc-8L0Lv45g", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, p.findViewById(R.id.player_widescreen_button).getVisibility());
        // Every service intent sent is for the radio, so a link-only mix never starts the mix
        // service.
        for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null; ) {
            assertEquals(RadioService.class.getName(), i.getComponent().getClassName());
        }

        // The static stop resets the web player's button to Play, and a tap sets it back to Pause.
        PlayerActivity.stopMixNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("▶ Play", label(p));
        p.findViewById(R.id.play_pause_button).performClick();
        assertEquals("⏸ Pause", label(p));
    }

    @Test
    public void aPremiumHostSharesAListenLinkAndTheSessionFollowsTheHost() throws Exception {
        becomeMember("ana@mail.com", 2);
        library("ana@mail.com");
        PlayerActivity p = open(PlayerActivity.class, SUNRISE);
        mixService();
        await(() -> MixService.playingNow);
        // Five seconds of playing puts the session's starting anchor between 5000 and 10000 ms.
        idleFor(5);
        p.findViewById(R.id.player_listen_together_button).performClick();
        AlertDialog rooms = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the room dialog, which leads to a share chooser.
        rooms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The share intent is wrapped inside the chooser as its extra intent.
        Intent invite = (Intent) started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // The session code is taken from the listen link in the shared text.
        Matcher link = Pattern.compile("spacish://listen/(\\w+)").matcher(invite.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());
        ListenTogether.SessionInfo started = ListenTogether.getSession(link.group(1));
        assertEquals(SUNRISE, started.mixId);
        assertTrue(started.playing && started.anchorPositionMs >= 5000 && started.anchorPositionMs < 10000);
        assertEquals("🎧 End Listen Together", ((Button) p.findViewById(R.id.player_listen_together_button)).getText().toString());

        idleFor(10);
        // After ten more seconds the host's updates must move the server anchor to at least 10000
        // ms.
        await(() -> anchor(link.group(1)) >= 10000);
    }

    private static long anchor(String code) {
        try {
            return ListenTogether.getSession(code).anchorPositionMs;
        } catch (Exception e) {
            // A failed lookup gives -1, so the await keeps polling instead of failing.
            return -1;
        }
    }

    @Test
    public void aBasicMemberIsSentToPremiumToHostListenTogether() throws Exception {
        becomeMember("bo@mail.com", 1);
        library("bo@mail.com");
        open(PlayerActivity.class, SUNRISE).findViewById(R.id.player_listen_together_button).performClick();
        // Hosting needs tier 2, so a tier 1 member is sent to the premium offer.
        assertSubscribeAt(started(SubscribeActivity.class), 2);
    }

    @Test
    public void playingAnExtraDropPutsItInTheMembersHistory() throws Exception {
        becomeMember("ana@mail.com", 1);
        library("ana@mail.com");
        open(PlayerActivity.class, "drop-midnight-dub");
        mixService();
        AtomicReference<List<VideoMixes.HistoryEntry>> history = new AtomicReference<>();
        // The play is recorded in the background, so the history is polled until it is not empty.
        await(() -> {
            try {
                history.set(VideoMixes.getPlayHistory(VideoMixes.getStreamToken("ana@mail.com")));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !history.get().isEmpty();
        });
        assertEquals(1, history.get().size());
        assertEquals("drop-midnight-dub", history.get().get(0).itemId);
        // The drop is recorded once, with its own id and the item type drop.
        assertEquals("drop", history.get().get(0).itemType);
    }
}
