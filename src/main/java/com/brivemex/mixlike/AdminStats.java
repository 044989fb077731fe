/*
 * Writes admin statistics to a remote tree through Rtdb and reads them back. Install rows go under
 * /installs, keyed by the encoded device id, and subscriber rows go under /subscribers, keyed by
 * the sanitized then encoded email. Write methods build a JSON body, hand it to Rtdb.put or
 * Rtdb.patch and swallow every Throwable, so callers never see a failure. Fetch methods pass the
 * raw JSON text to the parse methods, which turn each child object into a plain row object and
 * sort the list. A SharedPreferences flag stops the install write from repeating once a put has
 * succeeded.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AdminStats {

    /**
     * In the code shown, this private preferences file holds only the install-recorded flag.
     */
    private static final String PREFS = "spacish_admin_stats";
    private static final String KEY_INSTALL_RECORDED = "install_recorded";

    /**
     * Exposed through listCap; the parse methods here return every matching row without trimming
     * to it.
     */
    private static final int LIST_CAP = 100;
    /**
     * 120000 ms is two minutes; a listener whose lastSeen is older than now minus this is dropped.
     */
    private static final long STALE_MS = 120000L;

    public static void recordInstall(final Context ctx) {
        if (ctx == null) return;
        try {
            final SharedPreferences prefs =
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Checked first so repeat calls after a successful write cost no network request.
            if (prefs.getBoolean(KEY_INSTALL_RECORDED, false)) return;
            final String deviceId = Presence.deviceId(ctx);
            // Without a device id there is no key to write under, so nothing is sent.
            if (deviceId == null || deviceId.isEmpty()) return;
            JSONObject body = new JSONObject();
            body.put("firstSeen", System.currentTimeMillis());
            body.put("appVersion", appVersion(ctx));
            String email = UserProfile.getEmail(ctx);
            if (email != null && !email.trim().isEmpty()) {
                body.put("email", email.trim());
            }
            // The flag is stored only when the callback reports ok, so a failed write is tried
            // again on the next call; prefs is final so the anonymous callback can reach it.
            Rtdb.put("/installs/" + Rtdb.encode(deviceId),
                    body.toString(),
                    new Rtdb.DoneCallback() {
                        public void onDone(boolean ok) {
                            if (!ok) return;
                            try {
                                prefs.edit().putBoolean(KEY_INSTALL_RECORDED, true).apply();
                            } catch (Throwable ignore) {}
                        }
                    });
        } catch (Throwable ignore) {}
    }

    public static void noteSignupEmail(Context ctx, String email) {
        try {
            if (ctx == null) return;
            if (email == null || email.trim().isEmpty()) return;
            String deviceId = Presence.deviceId(ctx);
            if (deviceId == null || deviceId.isEmpty()) return;
            JSONObject body = new JSONObject();
            body.put("email", email.trim());
            // Sends only the email field to the same install path that recordInstall uses, with no
            // callback, so the result is never observed and the flag is untouched.
            Rtdb.patch("/installs/" + Rtdb.encode(deviceId),
                    body.toString(), null);
        } catch (Throwable ignore) {}
    }

    /**
     * The key comes from the trimmed email through sanitizeKey and Rtdb.encode, exactly as in
     * cancelSubscriber and recordPlayPurchase, so all three address the same subscriber node; plan
     * is stored as the string from Unlimited.tierString, not the int.
     */
    public static void recordSubscriber(Context ctx, int plan, int termMonths, long startMs) {
        if (ctx == null) return;
        try {
            String email = UserProfile.getEmail(ctx);
            if (email == null || email.trim().isEmpty()) return;
            JSONObject body = new JSONObject();
            body.put("email", email.trim());
            body.put("plan", com.brivemex.mixlike.Unlimited.tierString(plan));
            body.put("termMonths", termMonths);
            body.put("startDate", startMs);
            body.put("status", "active");
            Rtdb.put("/subscribers/" + Rtdb.encode(sanitizeKey(email.trim())),
                    body.toString(), null);
        } catch (Throwable ignore) {}
    }

    /**
     * Sends only the status field, set to cancelled; with no stored email the call does nothing.
     */
    public static void cancelSubscriber(Context ctx) {
        if (ctx == null) return;
        try {
            String email = UserProfile.getEmail(ctx);
            if (email == null || email.trim().isEmpty()) return;
            JSONObject body = new JSONObject();
            body.put("status", "cancelled");
            Rtdb.patch("/subscribers/" + Rtdb.encode(sanitizeKey(email.trim())),
                    body.toString(), null);
        } catch (Throwable ignore) {}
    }

    /**
     * billing is always sent, while sku and orderId are added only when non-empty, so a blank
     * value never replaces a stored one in this body.
     */
    public static void recordPlayPurchase(Context ctx, String sku, String orderId) {
        if (ctx == null) return;
        try {
            String email = UserProfile.getEmail(ctx);
            if (email == null || email.trim().isEmpty()) return;
            JSONObject body = new JSONObject();
            body.put("billing", "play");
            if (sku != null && !sku.isEmpty()) body.put("playProductId", sku);
            if (orderId != null && !orderId.isEmpty()) body.put("playOrderId", orderId);
            Rtdb.patch("/subscribers/" + Rtdb.encode(sanitizeKey(email.trim())),
                    body.toString(), null);
        } catch (Throwable ignore) {}
    }

    // Replaces characters that are not allowed in database keys with ','.
    public static String sanitizeKey(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '.' || c == '$' || c == '#' || c == '['
                        || c == ']' || c == '/') {
                    sb.append(',');
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (Throwable t) {
            return s;
        }
    }

    private static String appVersion(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (pi != null && pi.versionName != null && !pi.versionName.isEmpty()) {
                return pi.versionName;
            }
        } catch (Throwable ignore) {}
        // Fallback returned when the package info or its versionName cannot be read or is empty.
        return "2.9.8";
    }

    /**
     * A null json reaches the callback as null, unlike a literal null body, which parses to an
     * empty list; if the callback itself throws, the catch calls it a second time with null.
     */
    public static void fetchInstalls(final InstallsCallback cb) {
        if (cb == null) return;
        Rtdb.get("/installs", new Rtdb.StringCallback() {
            public void onResult(String json) {
                try {
                    cb.onInstalls(json == null ? null : parseInstalls(json));
                } catch (Throwable t) {
                    cb.onInstalls(null);
                }
            }
        });
    }

    public static void fetchRadioListeners(final RadioListenersCallback cb) {
        if (cb == null) return;
        Rtdb.get("/radio-listeners", new Rtdb.StringCallback() {
            public void onResult(String json) {
                try {
                    // nowMs is taken when the response arrives, so the staleness window is
                    // measured against that moment rather than the request time.
                    cb.onListeners(json == null ? null : parseRadioListeners(json, System.currentTimeMillis()));
                } catch (Throwable t) {
                    cb.onListeners(null);
                }
            }
        });
    }

    /**
     * Same null and failure handling as fetchInstalls, applied to the subscriber list.
     */
    public static void fetchSubscribers(final SubscribersCallback cb) {
        if (cb == null) return;
        Rtdb.get("/subscribers", new Rtdb.StringCallback() {
            public void onResult(String json) {
                try {
                    cb.onSubscribers(json == null ? null : parseSubscribers(json));
                } catch (Throwable t) {
                    cb.onSubscribers(null);
                }
            }
        });
    }

    /**
     * Each child key becomes deviceId and missing fields take the defaults shown; each row has its
     * own try, so one bad row is skipped without losing the rest.
     */
    public static List<Install> parseInstalls(String json) {
        ArrayList<Install> out = new ArrayList<>();
        if (json == null) return out;
        try {
            String trimmed = json.trim();
            if (trimmed.isEmpty() || "null".equals(trimmed)) return out;
            // Malformed JSON throws here and the outer catch returns the empty list.
            JSONObject obj = new JSONObject(trimmed);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    JSONObject row = obj.optJSONObject(key);
                    if (row == null) continue;
                    Install i = new Install();
                    i.deviceId = key;
                    i.firstSeen = row.optLong("firstSeen", 0L);
                    i.appVersion = row.optString("appVersion", "");
                    i.email = row.optString("email", "");
                    out.add(i);
                } catch (Throwable ignore) {}
            }
            Collections.sort(out, new Comparator<Install>() {
                public int compare(Install a, Install b) {
                    // Comparing b to a puts the largest firstSeen first, so the newest installs
                    // lead the list.
                    return Long.compare(b.firstSeen, a.firstSeen);
                }
            });
        } catch (Throwable ignore) {
        }
        return out;
    }

    public static List<RadioListener> parseRadioListeners(String json, long nowMs) {
        ArrayList<RadioListener> out = new ArrayList<>();
        if (json == null) return out;
        try {
            String trimmed = json.trim();
            if (trimmed.isEmpty() || "null".equals(trimmed)) return out;
            JSONObject obj = new JSONObject(trimmed);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    JSONObject row = obj.optJSONObject(key);
                    if (row == null) continue;
                    long lastSeen = row.optLong("lastSeen", 0L);
                    // Keep only listeners seen recently, allowing a minute of clock skew ahead.
                    if (lastSeen <= 0) continue;
                    // With nowMs 1,000,000 a row is kept only if lastSeen lies between 880,000 and
                    // 1,060,000 inclusive.
                    if (lastSeen < nowMs - STALE_MS) continue;
                    if (lastSeen > nowMs + 60 * 1000L) continue;
                    RadioListener r = new RadioListener();
                    r.deviceId = key;
                    r.lastSeen = lastSeen;
                    r.mix = row.optString("mix", "");
                    out.add(r);
                } catch (Throwable ignore) {}
            }
            Collections.sort(out, new Comparator<RadioListener>() {
                public int compare(RadioListener a, RadioListener b) {
                    // Sorted by mix, then by deviceId, both ignoring case, so listeners of the
                    // same mix sit together.
                    int c = a.mix.compareToIgnoreCase(b.mix);
                    if (c != 0) return c;
                    return a.deviceId.compareToIgnoreCase(b.deviceId);
                }
            });
        } catch (Throwable ignore) {
        }
        return out;
    }

    public static List<Subscriber> parseSubscribers(String json) {
        ArrayList<Subscriber> out = new ArrayList<>();
        if (json == null) return out;
        try {
            String trimmed = json.trim();
            if (trimmed.isEmpty() || "null".equals(trimmed)) return out;
            JSONObject obj = new JSONObject(trimmed);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    JSONObject row = obj.optJSONObject(key);
                    if (row == null) continue;
                    Subscriber s = new Subscriber();
                    s.email = row.optString("email", "");
                    // A string plan, as recordSubscriber writes it, goes to planTier with plan
                    // left at 0; any other value is read as an int, defaulting to 0.
                    Object planV = row.opt("plan");
                    if (planV instanceof String) {
                        s.planTier = (String) planV;
                        s.plan = 0;
                    } else {
                        s.plan = row.optInt("plan", 0);
                    }
                    s.termMonths = row.optInt("termMonths", 0);
                    s.startDate = row.optLong("startDate", 0L);
                    s.status = row.optString("status", "");
                    // Rows with no email, no positive plan and no tier carry nothing to show and
                    // are skipped.
                    if (s.email.isEmpty() && s.plan <= 0 && s.planTier.isEmpty()) continue;
                    out.add(s);
                } catch (Throwable ignore) {}
            }
            Collections.sort(out, new Comparator<Subscriber>() {
                public int compare(Subscriber a, Subscriber b) {
                    // Descending startDate, so the newest subscriptions come first; rows without a
                    // startDate read as 0 and sort last.
                    return Long.compare(b.startDate, a.startDate);
                }
            });
        } catch (Throwable ignore) {
        }
        return out;
    }

    public static int listCap() {
        return LIST_CAP;
    }

    /**
     * Fields start as empty strings or zero, so rows built by parseInstalls never hold null for
     * missing values.
     */
    public static class Install {
        public String deviceId = "";
        public long firstSeen = 0L;
        public String appVersion = "";
        public String email = "";
    }

    public static class RadioListener {
        public String deviceId = "";
        public long lastSeen = 0L;
        public String mix = "";
    }

    /**
     * After parsing, either planTier holds a string tier with plan at 0, or plan holds the numeric
     * value with planTier empty.
     */
    public static class Subscriber {
        public String email = "";
        public int plan = 0;
        public String planTier = "";
        public int termMonths = 0;
        public long startDate = 0L;
        public String status = "";
    }

    /**
     * Receives null when the read or parse fails and an empty list when the node holds no rows.
     */
    public interface InstallsCallback {
        void onInstalls(List<Install> installs);
    }

    public interface RadioListenersCallback {
        void onListeners(List<RadioListener> listeners);
    }

    public interface SubscribersCallback {
        void onSubscribers(List<Subscriber> subs);
    }
}
