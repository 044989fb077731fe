/*
 * The device's own id and the count of who is listening now. deviceId is a random id made on the
 * first call and kept in preferences; it holds only [A-Za-z0-9_-], so it is a database key as it
 * stands. fetchOnlineCount counts the fresh entries under /radio-listeners.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

public final class Presence {

    private static final String PREFS = "spacish_presence";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final long STALE_MS = 120000L;
    private static final long SKEW_MS = 60000L;

    public interface CountCallback { void onCount(int count); }

    private Presence() {}

    public static synchronized String deviceId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    // Counts /radio-listeners entries seen in the last two minutes; -1 when the read fails.
    public static void fetchOnlineCount(Context ctx, final CountCallback cb) {
        if (cb == null) return;
        Rtdb.get("/radio-listeners", new Rtdb.StringCallback() {
            public void onResult(String body) {
                int count = body == null ? -1 : 0;
                try {
                    String t = body == null ? "null" : body.trim();
                    if (!t.isEmpty() && !"null".equals(t)) {
                        JSONObject all = new JSONObject(t);
                        long now = System.currentTimeMillis();
                        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                            JSONObject o = all.optJSONObject(it.next());
                            long seen = o == null ? 0 : o.optLong("lastSeen", 0);
                            if (seen > 0 && seen >= now - STALE_MS && seen <= now + SKEW_MS) count++;
                        }
                    }
                } catch (Throwable t) {
                    count = -1;
                }
                cb.onCount(count);
            }
        });
    }
}
