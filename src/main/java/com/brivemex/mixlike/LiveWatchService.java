/*
 * Runs a foreground service that polls on its own handler thread while the user is signed up and
 * at least one alert opt-in is on. Each poll rechecks those conditions and stops the service when
 * they no longer hold. It then compares the live session's startedAt with the last one alerted and
 * posts one alert per new value, and it runs the content check when that opt-in is on. The started
 * flag and the handler are shared between the lifecycle methods and the poll loop, so no poll is
 * rescheduled after destruction.
 */
package com.brivemex.mixlike;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Lightweight FOREGROUND service (DataSync type). While the user is signed up it polls
 * /live/session every ~30s; when a NEW live (a fresh startedAt it hasn't alerted on) is seen it
 * posts a status-bar notification. It also runs the content alert check when that opt-in is on.
 * Its ongoing notification doubles as the visible foreground indicator. All work is null-safe
 * (try/catch).
 */
public class LiveWatchService extends Service {

    /**
     * Distinct IDs keep the ongoing notification and the live alert from replacing each other.
     */
    private static final int FOREGROUND_ID = 4201;
    private static final int LIVE_ALERT_ID = 4202;
    private static final String CHANNEL_ID = "spacish_live";
    /**
     * The delay starts after each poll finishes, so polls run at least this far apart.
     */
    private static final long POLL_MS = 30_000L;

    private Handler handler;
    private HandlerThread thread;
    /**
     * Cleared in onDestroy; the poll checks it before doing any work and again before
     * rescheduling.
     */
    private boolean started = false;

    /** Start the watcher if the user is signed up and at least one alert opt-in is on. */
    public static void startIfEnabled(Context ctx) {
        if (ctx == null) return;
        try {
            if (!UserProfile.isSignedUp(ctx)) return;
            // Run if EITHER flag is on: live alert (default true) OR Spacish content alerts.
            // The poller only checks the feeds whose flag is on.
            if (!LiveSession.notifyEnabled(ctx) && !ContentAlerts.enabledByPref(ctx)) return;
            Intent i = new Intent(ctx, LiveWatchService.class);
            // From API 26 a start from the background needs startForegroundService, which obliges
            // onCreate to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable ignored) {}
    }

    public static void stop(Context ctx) {
        if (ctx == null) return;
        try { ctx.stopService(new Intent(ctx, LiveWatchService.class)); } catch (Throwable ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        createChannel();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29 and above accept a service type argument, so the data-sync type is passed
                // explicitly.
                startForeground(FOREGROUND_ID, watchingNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FOREGROUND_ID, watchingNotification());
            }
        } catch (Throwable t) {
            // Retries without a type; if that fails too, the service stops before the thread
            // exists, which the null checks in onDestroy allow for.
            try { startForeground(FOREGROUND_ID, watchingNotification()); } catch (Throwable t2) { stopSelf(); return; }
        }

        // Polling runs on this background looper, keeping pref reads and network calls off the
        // main thread.
        thread = new HandlerThread("spacish-live-watch");
        thread.start();
        handler = new Handler(thread.getLooper());
        started = true;
        // The first poll runs at once; later ones are chained through postDelayed in pollRunnable.
        handler.post(pollRunnable);
    }

    /**
     * Sticky, so the system may recreate the service after killing it, and onCreate then restarts
     * polling.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        started = false;
        // Removes a queued poll; a poll already running sees started as false and does not repost.
        if (handler != null) handler.removeCallbacks(pollRunnable);
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            if (!started) return;
            try {
                // Stop ourselves if our opt-INs are off (user turned them off elsewhere).
                boolean liveOn = LiveSession.notifyEnabled(LiveWatchService.this);
                boolean contentOn = ContentAlerts.enabledByPref(LiveWatchService.this);
                if (!UserProfile.isSignedUp(LiveWatchService.this) || (!liveOn && !contentOn)) {
                    stopSelf();
                    return;
                }
                // Live alert (default ON) — only when that opt-in is on.
                if (liveOn) {
                    LiveSession.fetchSession(new LiveSession.SessionCallback() {
                        @Override public void onSession(LiveSession.Session s) {
                            try {
                                // Ignores failed reads, ended sessions and sessions without a
                                // positive start time.
                                if (s == null || !s.live || s.startedAt <= 0) return;
                                long seen = LiveSession.lastSeenLiveAt(LiveWatchService.this);
                                // Example: stored 1000 and fetched 1000 means already alerted;
                                // fetched 2000 stores 2000 and then alerts once.
                                if (s.startedAt != seen) {
                                    // Stored before notifying, so a failure while posting the
                                    // alert cannot cause a repeat on the next poll.
                                    LiveSession.setLastSeenLiveAt(LiveWatchService.this, s.startedAt);
                                    fireLiveAlert();
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
                }
                // Spacish content alerts (mixtapes + drops) — only when that opt-in is on.
                if (contentOn) ContentAlerts.checkNow(LiveWatchService.this, false);
            } catch (Throwable ignored) {}
            // Rescheduled even after an exception, so one failed poll does not end the loop.
            if (started && handler != null) handler.postDelayed(this, POLL_MS);
        }
    };

    private void createChannel() {
        // Channels exist only from API 26; older builders take no channel ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Spacish Live",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Tells you when StageHost goes live");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /** The ongoing "watching" notification (the visible foreground indicator). */
    private Notification watchingNotification() {
        Intent open = new Intent(this, LiveActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        // Only content alerts on => say so; otherwise the live watch text.
        String text = "Watching for StageHost's live";
        try {
            // The text is chosen once, when onCreate builds the foreground notification, and is
            // not refreshed if prefs change later.
            if (!LiveSession.notifyEnabled(this) && ContentAlerts.enabledByPref(this)) {
                text = "Watching for new mixtapes & drops";
            }
        } catch (Throwable ignored) {}
        return b.setContentTitle("Spacish")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pi).setOngoing(true).build();
    }

    /** One-shot alert when a NEW live (fresh startedAt) is detected. Opens LiveActivity. */
    private void fireLiveAlert() {
        try {
            Intent open = new Intent(this, LiveActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CHANNEL_ID)
                    : new Notification.Builder(this);
            Notification n = b.setContentTitle("StageHost is LIVE now")
                    .setContentText("Tap to watch StageHost live — camera on.")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentIntent(pi).setAutoCancel(true).build();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A fixed ID means a later alert replaces one still shown, and auto-cancel clears it
            // when tapped.
            if (nm != null) nm.notify(LIVE_ALERT_ID, n);
        } catch (Throwable ignored) {}
    }
}
