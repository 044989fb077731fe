/*
 * "New mixtapes & drops" alerts, for fans who opt in on the home screen (off until they do). An
 * alert reaches the phone as a push message (fireFromPush) or through the watch service's poll of
 * /content-alerts in the realtime database (checkNow), a map of {alertId, kind, itemId, title,
 * mediaType, visibleAt in epoch ms}. Either way it becomes a notification that opens the item: a
 * mixtape its detail screen, a drop the player, a video the video player, anything else the app's
 * start screen. The highest alert id shown is remembered, so an alert is shown once; the first
 * poll only records where the list stands, so a new fan is not flooded with old alerts.
 */
package com.brivemex.mixlike;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class ContentAlerts {

    private static final String PREFS = "spacish_alerts";
    private static final String KEY_ENABLED = "content_alerts";
    private static final String KEY_LAST = "last_alert_id";
    private static final String CHANNEL_ID = "spacish_content";

    private ContentAlerts() {}

    public static boolean enabledByPref(Context ctx) {
        try {
            return prefs(ctx).getBoolean(KEY_ENABLED, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** The fan's opt-in, switched from the home screen. */
    public static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply();
    }

    /** Shows the alert a push message carried, when the fan opted in and it is new. */
    public static void fireFromPush(Context ctx, long alertId, String kind, String itemId,
                                    String body, String tier, String mediaType) {
        try {
            if (enabledByPref(ctx)) deliver(ctx, alertId, kind, itemId, body, mediaType);
        } catch (Throwable ignored) {}
    }

    /** Reads /content-alerts and shows, oldest first, the due alerts newer than the last shown. */
    public static void checkNow(final Context ctx, boolean force) {
        Rtdb.get("/content-alerts", new Rtdb.StringCallback() {
            public void onResult(String body) {
                try {
                    JSONObject all = Rtdb.children(body);
                    List<JSONObject> due = new ArrayList<JSONObject>();
                    long now = System.currentTimeMillis();
                    long max = 0;
                    for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                        JSONObject a = all.optJSONObject(it.next());
                        // As with a push, an alert due more than a minute from now waits.
                        if (a == null || a.optLong("visibleAt", 0L) > now + 60000L) continue;
                        due.add(a);
                        max = Math.max(max, a.optLong("alertId", 0L));
                    }
                    SharedPreferences p = prefs(ctx);
                    if (!p.contains(KEY_LAST)) {
                        p.edit().putLong(KEY_LAST, max).apply();
                        return;
                    }
                    Collections.sort(due, new Comparator<JSONObject>() {
                        public int compare(JSONObject a, JSONObject b) {
                            return Long.compare(a.optLong("alertId", 0L), b.optLong("alertId", 0L));
                        }
                    });
                    for (JSONObject a : due) {
                        long id = a.optLong("alertId", 0L);
                        if (id > 0) deliver(ctx, id, a.optString("kind", null), a.optString("itemId", null),
                                a.optString("title", null), a.optString("mediaType", null));
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    // Posts the notification unless this alert id was already shown, then remembers it.
    private static synchronized void deliver(Context ctx, long alertId, String kind, String itemId,
                                             String body, String mediaType) {
        SharedPreferences p = prefs(ctx);
        if (alertId > 0 && alertId <= p.getLong(KEY_LAST, 0L)) return;
        int notifyId = 5000 + (int) (alertId % 1000);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "New mixtapes & drops",
                    NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            b = new Notification.Builder(ctx);
        }
        b.setContentTitle("New on Spacish")
                .setContentText(body == null || body.isEmpty() ? "Something new just landed — tap to open." : body)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true);
        Intent open = target(ctx, kind, itemId, mediaType);
        if (open != null) b.setContentIntent(PendingIntent.getActivity(ctx, notifyId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(notifyId, b.build());
        if (alertId > 0) p.edit().putLong(KEY_LAST, alertId).apply();
    }

    // The screen that shows the item, or the app's start when the alert names none.
    private static Intent target(Context ctx, String kind, String itemId, String mediaType) {
        if (itemId != null && !itemId.isEmpty()) {
            if ("video".equals(mediaType)) {
                try {
                    return new Intent(ctx, VideoPlayerActivity.class)
                            .putExtra("mix_id", Integer.parseInt(itemId.trim()));
                } catch (NumberFormatException ignored) {}
            } else if ("drop".equals(kind)) {
                return new Intent(ctx, PlayerActivity.class).putExtra("id", itemId);
            } else if ("mixtape".equals(kind)) {
                return new Intent(ctx, DetailActivity.class).putExtra("id", itemId);
            }
        }
        return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
