/*
 * REST client of the app's realtime database, a JSON tree served at BASE_URL: each node is
 * BASE_URL + path + ".json". get, put, patch, post and delete run on a worker thread and hand
 * their result to the callback once, on the main looper; a failed call (no network, non-2xx)
 * gives null or false, while an absent node reads as the literal body "null".
 */
package com.brivemex.mixlike;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class Rtdb {

    private static final String BASE_URL = "https://mixlike-db.example";

    public interface StringCallback { void onResult(String body); }

    public interface DoneCallback { void onDone(boolean ok); }

    private Rtdb() {}

    public static void get(String path, StringCallback cb) {
        send("GET", path, null, cb, null);
    }

    // PUT replaces the whole node.
    public static void put(String path, String json, DoneCallback cb) {
        send("PUT", path, json, null, cb);
    }

    // PATCH merges the given children into the node and leaves the others alone.
    public static void patch(String path, String json, DoneCallback cb) {
        send("PATCH", path, json, null, cb);
    }

    // POST adds a child under a new unique key; the callback gets the body {"name":"<key>"}.
    public static void post(String path, String json, StringCallback cb) {
        send("POST", path, json, cb, null);
    }

    public static void delete(String path, DoneCallback cb) {
        send("DELETE", path, null, null, cb);
    }

    // Percent-encodes one path segment; a space becomes %20, never '+'.
    public static String encode(String segment) {
        if (segment == null) return "";
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (Throwable t) {
            return "";
        }
    }

    // The children of a node read by get: an absent node gives an empty object, while a failed
    // read (null) or a body that is not an object throws.
    static JSONObject children(String body) throws JSONException {
        if (body == null) throw new JSONException("read failed");
        String t = body.trim();
        return t.isEmpty() || "null".equals(t) ? new JSONObject() : new JSONObject(t);
    }

    // The new key from a post's answer {"name":"<key>"}, or null when the post failed.
    static String pushKey(String body) {
        try {
            String key = new JSONObject(body).optString("name", "");
            return key.isEmpty() ? null : key;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void send(final String method, final String path, final String json,
                             final StringCallback sc, final DoneCallback dc) {
        new Thread(new Runnable() {
            public void run() {
                String body = null;
                try {
                    body = request(method, path, json);
                } catch (Throwable ignored) {}
                final String result = body;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            if (sc != null) sc.onResult(result);
                            if (dc != null) dc.onDone(result != null);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        }).start();
    }

    // Returns the body of a 2xx answer, or null for any other outcome.
    private static String request(String method, String path, String json) throws Exception {
        if (path == null || !path.startsWith("/") || path.endsWith("/") || path.contains("//")) {
            return null;
        }
        return exchange(method, BASE_URL + path + ".json", json);
    }

    // Sends the json body, if any, to the url; the body of a 2xx answer, else null. VideoMixes
    // posts the site's actions through it too.
    static String exchange(String method, String url, String json) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if ("PATCH".equals(method)) {
                // HttpURLConnection refuses PATCH, so it goes as POST with the override header.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                conn.setRequestMethod(method);
            }
            if (json != null) {
                byte[] bytes = json.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            return bo.toString("UTF-8");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
