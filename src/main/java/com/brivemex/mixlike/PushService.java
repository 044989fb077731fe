/*
 * Receives push data messages for content alerts and registers this device's push token with the
 * site's action endpoint. onNewToken and registerCurrentToken both lead to registerToken, which
 * builds a {deviceId, token, email} payload on a worker thread and sends it through postAction and
 * postJson. onMessageReceived checks the data map and its visibleAt time, then hands the alert
 * fields to ContentAlerts.fireFromPush. Every path catches its own failures, so nothing propagates
 * to the messaging service or the caller.
 */
package com.brivemex.mixlike;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Real-time push delivery for the alerts system (FCM data messages).
 *
 * Each data message is handed to ContentAlerts.fireFromPush(). ANY failure in
 * token register/receive is swallowed, and a data message whose visibleAt lies
 * more than a minute in the future is IGNORED.
 */
public class PushService extends FirebaseMessagingService {

    /**
     * Called when the push token is created or rotated; null or empty tokens are not sent.
     */
    @Override
    public void onNewToken(String token) {
        try { if (token != null && !token.isEmpty()) registerToken(getApplicationContext(), token); }
        catch (Throwable ignored) {}
    }

    /** Fetch the current FCM token and send it to the site. App context — safe. */
    public static void registerCurrentToken(Context context) {
        if (context == null) return;
        // The application context is captured because the completion listener and the worker
        // thread may outlive the caller.
        final Context app = context.getApplicationContext();
        try {
            // getToken completes asynchronously; registration happens only when the task succeeded
            // with a non-empty result.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override public void onComplete(Task<String> task) {
                    try {
                        if (task != null && task.isSuccessful() && task.getResult() != null
                                && !task.getResult().isEmpty()) registerToken(app, task.getResult());
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) { /* Firebase unavailable */ }
    }

    private static void registerToken(final Context ctx, final String token) {
        // Network work must stay off the main thread, so each registration runs on its own thread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject args = new JSONObject();
                args.put("deviceId", Presence.deviceId(ctx));
                args.put("token", token);
                // A failing or empty email lookup still registers the token; the email is then
                // sent as JSON null rather than as an empty string.
                String em = ""; try { em = VideoMixes.memberEmail(ctx); } catch (Throwable ignored) {}
                args.put("email", (em == null || em.isEmpty()) ? JSONObject.NULL : em);
                postAction("registerFcmToken", args);
            } catch (Throwable ignored) {}
        } }, "spacish-fcm-register").start();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) return;
        try {
            Map<String, String> d = message.getData();
            // Notification-only messages carry no data map and are ignored here.
            if (d == null || d.isEmpty()) return;                       // data-only

            // Only act on an alert that is (or is about to be) due.
            long visibleMs = parseVisibleAtMs(d.get("visibleAt"));
            // A visibleMs of 0 (absent, unreadable or negative) counts as due. For example, a
            // visibleAt two minutes ahead gives a difference of 120000, over the 60000 limit, so
            // the message is dropped.
            if (visibleMs > 0 && (visibleMs - System.currentTimeMillis()) > 60000L) return;

            long alertId = 0L;
            // A missing alertId becomes the string "null" through String.valueOf, fails to parse
            // and leaves alertId at 0, as does any non-numeric value.
            try { alertId = Long.parseLong(String.valueOf(d.get("alertId")).trim()); } catch (Throwable ignored) {}
            // The data "title" field is used as the alert body; the notification body is only a
            // fallback when that field is missing or empty.
            String body = d.get("title");
            if ((body == null || body.isEmpty()) && message.getNotification() != null)
                body = message.getNotification().getBody();

            ContentAlerts.fireFromPush(getApplicationContext(), alertId,
                    d.get("kind"), d.get("itemId"), body, d.get("tier"), d.get("mediaType"));
        } catch (Throwable ignored) {}
    }

    /** Reads visibleAt as epoch-seconds, epoch-millis, or an ISO string and
     *  normalises it to epoch ms. Returns 0 if it cannot be read (caller treats
     *  0 as "due now"). */
    static long parseVisibleAtMs(String raw) {
        if (raw == null) return 0L;
        raw = raw.trim();
        if (raw.isEmpty()) return 0L;
        try {
            // Whole-number strings, optionally negative, are treated as epoch values; anything
            // else falls through to the date patterns.
            if (raw.matches("-?\\d+")) {
                long n = Long.parseLong(raw);
                // Values below 10^12 are taken as seconds, so 1234567890 becomes 1,234,567,890,000
                // ms, while 1234567890123 is kept as milliseconds.
                return n < 1000000000000L ? n * 1000L : n;   // seconds → ms
            }
        } catch (Throwable ignored) {}
        // Tried in order with the offset-aware patterns first; the literal 'Z' patterns rely on
        // the UTC time zone set below.
        String[] fmts = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'" };
        for (String f : fmts) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
                // Only matters for the patterns without an offset field; the XXX patterns take the
                // zone from the string itself.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date dt = sdf.parse(raw);
                if (dt != null) return dt.getTime();
            } catch (Throwable ignored) {}
        }
        // Unparseable text ends up here and is therefore treated as due.
        return 0L;
    }

    // ---- HTTP helpers ----
    private static final String API_BASE = "https://api.backend.example";

    /**
     * Wraps args as {"action": ..., "args": ...}. An "error" key in the reply takes precedence
     * over "data", and a reply lacking "data" is also an error.
     */
    private static JSONObject postAction(String action, JSONObject args) throws Exception {
        JSONObject envelope = new JSONObject();
        envelope.put("action", action);
        envelope.put("args", args);
        String response = postJson(API_BASE + "/actions", envelope.toString());
        JSONObject outer = new JSONObject(response);
        if (outer.has("error")) {
            String err = outer.optString("error", "");
            // An empty error string is replaced with a generic message so the exception always
            // carries text.
            throw new Exception(err.isEmpty() ? "The site could not do that." : err);
        }
        if (!outer.has("data")) throw new Exception("The site answered in a way this app does not understand.");
        return outer.getJSONObject("data");
    }

    private static String postJson(String urlString, String json) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            // Allows 15 s to connect and 30 s to read, so a stalled server ends in an exception
            // instead of blocking the worker thread indefinitely.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] body = json.getBytes("UTF-8");
            // The body length is known up front, so fixed-length streaming sends it without the
            // connection buffering it.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body); os.flush(); os.close();
            int code = conn.getResponseCode();
            // Non-2xx replies are read from the error stream, which may be null; that body is then
            // discarded and only the status code is reported.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String response = (is == null) ? "" : readAll(is);
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            return response;
        } finally { if (conn != null) conn.disconnect(); }
    }

    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = is.read(buf)) != -1) baos.write(buf, 0, n);
        // The reply is decoded as UTF-8 regardless of what the response headers say.
        return baos.toString("UTF-8");
    }
}
