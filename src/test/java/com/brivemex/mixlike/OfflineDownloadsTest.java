/*
 * Checks offline downloads from the detail screen to playback. A premium member's download is
 * stored as the scrambled copy the media host serves, listed on the home screen, and played with
 * the server stopped. Playback goes through a local proxy that must return the plain audio. A
 * basic member is sent to the premium offer instead, and nothing is downloaded.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.List;

import standin.StandInServer;

public class OfflineDownloadsTest extends MixScreenTest {

    private static final String SUNRISE = "pool-sunrise-selecta";

    @Test
    public void aPremiumDownloadIsSavedScrambledListedAtHomeAndPlaysOffline() throws Exception {
        // Tier 2 is the membership the download needs, and the basic test below uses tier 1.
        becomeMember("ana@mail.com", 2);
        library("ana@mail.com");
        Button download = open(DetailActivity.class, SUNRISE).findViewById(R.id.download_button);
        download.performClick();
        // The label changes at once on the click, before the download finishes.
        assertEquals("Downloading… keep the app open", download.getText().toString());
        await(() -> download.getText().toString().equals("✓ Downloaded — in Downloads"));
        assertArrayEquals(fetch("https://media.example/scrambled/sunrise-selecta.mp3"),
                Files.readAllBytes(OfflineDownloads.fileFor(ctx, SUNRISE).toPath()));
        List<OfflineDownloads.Entry> saved = OfflineDownloads.list(ctx);
        assertEquals(1, saved.size());
        assertEquals(SUNRISE, saved.get(0).id);

        MainActivity main = open(MainActivity.class, new Intent(ctx, MainActivity.class));
        main.findViewById(R.id.downloads_button).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Sunrise Selecta: Morning Dancehall Mix — NovaSound", list.getItems()[0].toString());
        list.clickOnItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent offline = started(PlayerActivity.class);
        assertTrue(offline.getBooleanExtra("offline", false));

        // The plain audio is fetched while the server still runs, because the server is stopped
        // next to prove the playback is offline.
        byte[] plain = fetch("https://media.example/audio/sunrise-selecta.mp3");
        StandInServer.stop();
        open(PlayerActivity.class, offline);
        // The radio is stopped before the mix service gets its play intent.
        sent(RadioService.class);
        Intent play = sent(MixService.class);
        assertEquals("offline", play.getStringExtra("mode"));
        mixService(play);
        await(() -> MixService.playingNow);
        // The player gets a loopback address rather than a remote one.
        assertTrue(source.get().startsWith("http://127.0.0.1:"));
        // The proxy must unscramble the stored file back to the plain bytes.
        assertArrayEquals(plain, fetch(source.get()));
    }

    @Test
    public void aBasicMemberIsSentToPremiumInsteadOfDownloading() throws Exception {
        becomeMember("bo@mail.com", 1);
        library("bo@mail.com");
        open(DetailActivity.class, SUNRISE).findViewById(R.id.download_button).performClick();
        // The offer is opened at tier 2, the premium tier.
        assertSubscribeAt(started(SubscribeActivity.class), 2);
        assertFalse(OfflineDownloads.isDownloading(SUNRISE));
        assertTrue(OfflineDownloads.list(ctx).isEmpty());
    }
}
