/*
 * Plays the radio as a foreground media service. The lineup is the hosted pool from PoolRadio
 * (the audio bundled under assets/radio/ when the pool is not serving) followed by the admin's
 * RadioStore tracks, round and round; between tracks a RadioStore sponsor ad plays unless the
 * listener is ad-free. Starting the radio stops any mix that plays. While it plays it keeps this
 * device's entry under /radio-listeners fresh, and it broadcasts its state (mirrored in static
 * fields) for the home card. The "action" extra says what to do: play, skip or stop; a stop
 * that reaches a service that was not running only tears down.
 */
package com.brivemex.mixlike;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RadioService extends Service {

    /**
     * Values of the "action" extra. Stop always tears down. Skip acts only when the radio is
     * already running. Play, any other value or no value starts the radio when idle and does
     * nothing once it runs.
     */
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_SKIP = "skip";
    public static final String ACTION_STOP = "stop";
    /** Sent on every change; the static fields below hold the state it announces. */
    public static final String ACTION_STATE = "com.brivemex.mixlike.RADIO_STATE";

    /**
     * True from a slot's onPrepared until release() or the next start(). The static fields are
     * read outside the service, so they are volatile.
     */
    public static volatile boolean playing = false;
    public static volatile String title = "";
    public static volatile String dj = "";
    /** "pool", "bundled", "track" or "ad". */
    public static volatile String kind = "";
    public static volatile String videoId = null;
    /**
     * Refreshed only inside announce() while playing, so it holds the position at the last
     * announce, not a live value.
     */
    public static volatile int positionMs = 0;
    /** PoolRadio's note about the pool, or null when it is serving. */
    public static volatile String note = null;

    private static final int NOTIF_ID = 4301;
    private static final String CHANNEL_ID = "spacish_radio";
    /**
     * Presence counts an entry as listening for 120000 ms after lastSeen, so a 60000 ms beat
     * leaves room for one late write before this device drops out of the count.
     */
    private static final long HEARTBEAT_MS = 60000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BundledRadio.Slot> lineup = new ArrayList<BundledRadio.Slot>();
    private MediaPlayer player;
    private boolean running = false;
    /**
     * next is the lineup index to play next. failures counts non-pool slots that failed in a row;
     * a prepared slot or a rebuilt lineup resets it.
     */
    private int next = 0;
    private int failures = 0;

    /**
     * Reposts itself every HEARTBEAT_MS whether or not the write succeeds. shutDown removes it,
     * and onPrepared removes it before posting again so only one chain ever runs.
     */
    private final Runnable heartbeat = new Runnable() {
        public void run() {
            try {
                JSONObject o = new JSONObject();
                o.put("lastSeen", System.currentTimeMillis());
                o.put("mix", title);
                Rtdb.put("/radio-listeners/" + Rtdb.encode(Presence.deviceId(RadioService.this)), o.toString(), null);
            } catch (Throwable ignored) {}
            main.postDelayed(this, HEARTBEAT_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart, gives a null action and is treated like play.
        String action = intent == null ? null : intent.getStringExtra("action");
        if (ACTION_STOP.equals(action)) {
            shutDown();
            return START_NOT_STICKY;
        }
        if (!running) {
            running = true;
            // The foreground notification goes up before the asynchronous pool refresh, so the
            // service is already foreground while it waits.
            startForegroundNow();
            // The radio and a mix never play together.
            PlayerActivity.stopMixNow();
            try { startService(new Intent(this, MixService.class).putExtra("action", MixService.ACTION_PAUSE)); }
            catch (Throwable ignored) {}
            note = null;
            announce();
            PoolRadio.refresh(this, new PoolRadio.RefreshCallback() {
                public void onDone(boolean ok, String msg) {
                    // A stop can arrive while the refresh is pending, so the callback checks
                    // running before building a lineup. The lineup is built only after the
                    // refresh, once PoolRadio knows whether the pool serves.
                    if (!running) return;
                    note = msg;
                    buildLineup();
                    playNext(false);
                }
            });
        } else if (ACTION_SKIP.equals(action)) {
            // A skip before the refresh finishes finds an empty lineup, so playNext stops the
            // radio with the "Nothing on the radio" note.
            playNext(false);
        }
        return START_NOT_STICKY;
    }

    /**
     * Puts pool slots first, or the bundled lineup when the pool gives none, then appends the
     * admin tracks. It restarts at index 0 with no failures counted.
     */
    private void buildLineup() {
        lineup.clear();
        lineup.addAll(PoolRadio.loadPoolLineup(this));
        if (lineup.isEmpty()) lineup.addAll(BundledRadio.lineup(this));
        for (RadioStore.Track t : RadioStore.load(this).lineup) {
            lineup.add(new BundledRadio.Slot(t.title, t.dj, t.file, 60, "track", null, null, null, null));
        }
        next = 0;
        failures = 0;
    }

    /** Plays the next slot; after a finished track, a sponsor ad comes first unless ad-free. */
    private void playNext(boolean trackEnded) {
        if (!running) return;
        // An ad comes only after a natural completion. kind still names the finished slot, so an
        // ad never follows an ad, and a skip never brings one. The ad is not in the lineup, so
        // next is unchanged and the lineup resumes afterwards.
        if (trackEnded && !"ad".equals(kind) && !Unlimited.isAdFree(this)) {
            RadioStore.Ad ad = RadioStore.nextAd(this);
            if (ad != null) {
                start(new BundledRadio.Slot(ad.title, "Sponsor", ad.file, 1, "ad", null, null, null, null));
                return;
            }
        }
        // With 3 slots that each fail in turn, failures reaches 3 and the radio stops. An empty
        // lineup also stops here, because 0 >= 0.
        if (lineup.isEmpty() || failures >= lineup.size()) {
            note = lineup.isEmpty() ? "Nothing on the radio right now." : "The radio can't play right now.";
            shutDown();
            return;
        }
        BundledRadio.Slot slot = lineup.get(next % lineup.size());
        // With 3 slots and next = 2, slot 2 plays and next wraps to 0.
        next = (next + 1) % lineup.size();
        start(slot);
    }

    private void start(final BundledRadio.Slot slot) {
        // Releasing first means only one player exists. It also sets playing to false until the
        // new slot prepares.
        release();
        title = slot.title == null ? "" : slot.title;
        dj = slot.dj == null ? "" : slot.dj;
        // An asset gives "bundled", and either URL gives "pool". Otherwise the slot's own kind is
        // used: the admin tracks and ads are built with no URLs or asset, so they keep "track" or
        // "ad".
        kind = slot.asset != null ? "bundled" : slot.url != null || slot.scrambledUrl != null ? "pool" : slot.kind;
        videoId = slot.videoId;
        positionMs = 0;
        try {
            player = new MediaPlayer();
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // Sources are tried in order: the scrambled copy through the local ScrambleProxy URL,
            // then the plain URL, then the bundled asset, then the stored RadioStore file named by
            // path.
            if (slot.scrambledUrl != null && !slot.scrambledUrl.trim().isEmpty()) {
                player.setDataSource(ScrambleProxy.proxyUrlFor(slot.scrambledUrl, slot.path));
            } else if (slot.url != null && !slot.url.trim().isEmpty()) {
                player.setDataSource(slot.url);
            } else if (slot.asset != null) {
                AssetFileDescriptor afd = BundledRadio.openAssetFd(this, slot.asset);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource has returned, so it
                // can be closed here.
                afd.close();
            } else {
                player.setDataSource(RadioStore.audioFile(this, slot.path).getAbsolutePath());
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    failures = 0;
                    playing = true;
                    announce();
                    main.removeCallbacks(heartbeat);
                    main.post(heartbeat);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { playNext(true); }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    failed("pool".equals(kind));
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener, which would play an ad and advance a second time.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Throwable t) {
            // A synchronous failure while setting up takes the same path, using the kind already
            // set above.
            failed("pool".equals(kind));
        }
    }

    // A pool slot that fails takes the pool off the radio for this session.
    private void failed(boolean poolSlot) {
        // A failing pool slot is not counted. The pool is switched off and the lineup rebuilt,
        // with the bundled audio in its place and failures reset.
        if (poolSlot) {
            PoolRadio.disablePoolForSession();
            buildLineup();
        } else {
            failures++;
        }
        playNext(false);
    }

    private void announce() {
        try {
            if (player != null && playing) positionMs = player.getCurrentPosition();
        } catch (Throwable ignored) {}
        // setPackage keeps the state broadcast inside this app.
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()));
        // The notification is updated only while running, so a stopped service does not post its
        // ongoing notification again.
        if (running) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        }
    }

    private void release() {
        playing = false;
        if (player == null) return;
        try { player.release(); } catch (Throwable ignored) {}
        player = null;
    }

    private void shutDown() {
        // The listener entry is deleted and foreground mode left only if the service was running.
        // A stop that reaches an idle service still announces and stops itself.
        boolean wasRunning = running;
        running = false;
        main.removeCallbacks(heartbeat);
        release();
        if (wasRunning) {
            Rtdb.delete("/radio-listeners/" + Rtdb.encode(Presence.deviceId(this)), null);
            stopForeground(true);
        }
        // The final announce comes after running is cleared, so the broadcast shows the radio
        // stopped and no notification is posted.
        announce();
        stopSelf();
    }

    private void startForegroundNow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Spacish Radio", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        PendingIntent open = PendingIntent.getActivity(this, 20, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return b.setContentTitle("Spacish Radio")
                .setContentText(playing ? title + (dj.isEmpty() ? "" : " \u2014 " + dj) : "Tuning in\u2026")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // shutDown runs only if the radio was still running, so a stop that already ran does not
        // delete the listener entry or stop foreground a second time.
        if (running) shutDown();
        super.onDestroy();
    }
}
