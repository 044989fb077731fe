package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class RadioServiceTest extends StandInTest {

    @Test
    public void radioPlaysThePoolSkipsAndStopsWhileTheAdminSeesTheListener() {
        // Every media source reports a 60000 ms duration, so ShadowMediaPlayer can prepare and
        // play any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_play_pause).performClick();
        // send builds the service and delivers the first command with start id 1. Skip and stop go
        // to the same controller with start ids 2 and 3.
        ServiceController<RadioService> radio = send(nextRadioIntent());
        await(() -> RadioService.playing);
        assertEquals("Sunrise Selecta: Morning Dancehall Mix", RadioService.title);
        assertEquals("pool", RadioService.kind);
        // While the signed-in fan is playing, exactly one listener row shows through AdminStats.
        await(() -> listeners().size() == 1);

        main.findViewById(R.id.radio_skip).performClick();
        radio.withIntent(nextRadioIntent()).startCommand(0, 2);
        await(() -> RadioService.playing && RadioService.title.startsWith("Culture Roots"));

        main.findViewById(R.id.radio_stop).performClick();
        radio.withIntent(nextRadioIntent()).startCommand(0, 3);
        assertFalse(RadioService.playing);
        await(() -> listeners().isEmpty());
    }

    @Test
    public void stopWhenNotRunningOnlyStops() {
        ServiceController<RadioService> radio = send(new Intent(ctx, RadioService.class).putExtra("action", "stop"));
        // With no playback to end, stop makes the service stop itself without posting a foreground
        // notification.
        assertTrue(shadowOf(radio.get()).isStoppedBySelf());
        assertNull(shadowOf(radio.get()).getLastForegroundNotification());
    }

    // What the home screen last sent the radio (the radio's own pause to the mix player aside).
    private static Intent nextRadioIntent() {
        Intent i;
        do {
            // Each call takes the next recorded intent off the queue, so any other service intents
            // skipped here are gone for later calls.
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!RadioService.class.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    private ServiceController<RadioService> send(Intent intent) {
        // A fresh service is created, then handed the intent with flags 0 and start id 1.
        return Robolectric.buildService(RadioService.class, intent).create().startCommand(0, 1);
    }

    private List<AdminStats.RadioListener> listeners() {
        AtomicReference<List<AdminStats.RadioListener>> rows = new AtomicReference<>();
        // The rows arrive through a callback, and await pumps the main looper until they are set.
        AdminStats.fetchRadioListeners(rows::set);
        return await(rows);
    }
}
