/*
 * Keeps a per-mix "Big Up" vote state and drives vote buttons from it. bindCard registers a
 * button, draws it from the cache, wires its click to cast and starts fetchState; both background
 * paths post JSON actions through postAction, write results into the shared caches under LOCK,
 * then post refreshAllButtons to the main thread so every bound button is redrawn. All cache
 * fields are read and written only while holding LOCK. fetchLeader is a separate one-shot query
 * that reports the top mix through LeaderCallback on the main thread.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BigUps {

    /**
     * Receives the top mix on the main thread; mixKey is null and count 0 when there is no leader
     * or the request failed.
     */
    public interface LeaderCallback { void onLeader(String mixKey, String mixTitle, int count); }

    private static final Object LOCK = new Object();
    private static final Map<String, Integer> cacheCounts = new HashMap<String, Integer>();
    private static final Set<String> cacheMine = new HashSet<String>();
    private static final Map<String, String> cacheTitles = new HashMap<String, String>();
    /**
     * Mixes whose state arrived from the server; fetchState skips these, so a mix is fetched at
     * most once unless cast removes it after a failure.
     */
    private static final Set<String> loadedMixes = new HashSet<String>();
    /**
     * Mixes with a fetch running, so repeated bindCard calls for the same mix start only one
     * request.
     */
    private static final Set<String> fetchInFlight = new HashSet<String>();
    /**
     * Remaining votes shared across all mixes, overwritten by whichever response lands last; null
     * means unknown, which keeps buttons enabled and lets clicks go through.
     */
    private static Integer cacheLeft = null;
    /**
     * Weak keys let discarded buttons drop out without an unbind call; a reused button is rebound
     * to the latest mixId by overwriting its entry.
     */
    private static final Map<Button, String> boundButtons = new WeakHashMap<Button, String>();

    /**
     * A new Handler on the main looper each time, so worker threads can hand UI work back to the
     * main thread.
     */
    private static Handler mainHandler() { return new Handler(Looper.getMainLooper()); }

    private static JSONObject identityArgs(Context ctx) throws Exception {
        JSONObject a = new JSONObject();
        a.put("fanAccessTokens", new JSONArray());
        a.put("djProfileId", JSONObject.NULL);
        a.put("creatorAccessToken", "");
        String did = "";
        // A failing or null device id is sent as an empty visitor token rather than aborting the
        // request.
        try { did = Presence.deviceId(ctx); } catch (Throwable ignored) {}
        a.put("visitorAccessToken", did == null ? "" : did);
        return a;
    }

    /**
     * Wraps the call as {"action","args"} and unwraps the reply: any "error" key becomes an
     * exception carrying its text, or a generic message when blank; a reply without "data" is also
     * rejected.
     */
    private static JSONObject postAction(String action, JSONObject args) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", action);
        body.put("args", args);
        String raw = postJson("https://mixlike-api.example/actions", body.toString());
        JSONObject resp = new JSONObject(raw);
        if (resp.has("error"))
            throw new Exception(resp.optString("error", "").isEmpty() ? "The site could not do that." : resp.optString("error", ""));
        if (!resp.has("data")) throw new Exception("The site answered in a way this app does not understand.");
        return resp.getJSONObject("data");
    }

    private static String postJson(String urlStr, String body) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] bytes = body.getBytes("UTF-8");
            // Fixed-length mode sends the body with a Content-Length instead of buffering it; the
            // byte count must match what is written.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(bytes); os.flush(); os.close();
            int code = conn.getResponseCode();
            // On non-2xx the error stream is drained and closed before the exception, and its text
            // is discarded; only "HTTP <code>" reaches callers.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String text = is == null ? "" : readAll(is);
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            return text;
        } finally { if (conn != null) conn.disconnect(); }
    }

    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) != -1) bo.write(chunk, 0, n);
        is.close();
        return bo.toString("UTF-8");
    }


    /**
     * Errors are swallowed: the mix stays out of loadedMixes, so the next bindCard for it retries.
     */
    private static void fetchState(final Context ctx, final String mixKey) {
        synchronized (LOCK) {
            if (loadedMixes.contains(mixKey) || fetchInFlight.contains(mixKey)) return;
            fetchInFlight.add(mixKey);
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject args = identityArgs(ctx); args.put("mixKey", mixKey);
                    JSONObject data = postAction("getBigUpState", args);
                    int count = data.optInt("bigUpCount", 0);
                    boolean mine = data.optBoolean("biggedUp", false);
                    int left = data.optInt("bigUpsLeft", 0);
                    synchronized (LOCK) {
                        cacheCounts.put(mixKey, count);
                        if (mine) cacheMine.add(mixKey); else cacheMine.remove(mixKey);
                        cacheLeft = left;
                        loadedMixes.add(mixKey);
                    }
                } catch (Throwable ignored) {}
                // Runs whether or not the request succeeded, so a failed fetch never leaves the
                // mix stuck as in flight.
                synchronized (LOCK) { fetchInFlight.remove(mixKey); }
                mainHandler().post(new Runnable() { public void run() { refreshAllButtons(); } });
            }
        }, "bigup-state").start();
    }


    public static void fetchLeader(final LeaderCallback cb) {
        if (cb == null) return;
        new Thread(new Runnable() {
            public void run() {
                String mk = null, title = null; int count = 0;
                try {
                    // Sends empty args, without the identity fields other actions carry.
                    JSONObject data = postAction("getTopBiggedUpMix", new JSONObject());
                    JSONObject leader = data.optJSONObject("leader");
                    if (leader != null) {
                        mk = leader.optString("mixKey", null);
                        title = leader.optString("title", "");
                        count = leader.optInt("bigUpCount", 0);
                        // An empty mixKey is treated as no leader.
                        if (mk != null && mk.isEmpty()) mk = null;
                    }
                } catch (Throwable ignored) {}
                // Copies into finals so the main-thread runnable can capture them; on any failure
                // these keep null, null and 0.
                final String fmk = mk, ftitle = title; final int fcount = count;
                mainHandler().post(new Runnable() {
                    public void run() { try { cb.onLeader(fmk, ftitle, fcount); } catch (Throwable ignored) {} }
                });
            }
        }, "bigup-leader").start();
    }


    /**
     * Must run on the main thread because it touches the button. Order matters: the button is
     * registered and drawn from cached state first, so a rebind shows known state at once, and
     * fetchState last fills in anything missing via refreshAllButtons.
     */
    public static void bindCard(final Activity activity, final String mixId, String title, final Button btn) {
        if (activity == null || mixId == null || btn == null) return;
        synchronized (LOCK) {
            boundButtons.put(btn, mixId);
            if (title != null) cacheTitles.put(mixId, title);
        }
        renderButton(mixId, btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean mine; Integer left;
                synchronized (LOCK) { mine = cacheMine.contains(mixId); left = cacheLeft; }
                if (mine) return; // already Big Upped — button stays disabled
                // Only a known count of zero or less blocks the vote; an unknown (null) count lets
                // the click reach the server.
                if (left != null && left <= 0) {
                    try {
                        Toast.makeText(activity, "You used your 3 Big Ups for this week — fresh Big Ups land Monday.", Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {}
                    return;
                }
                cast(activity, mixId, btn);
            }
        });
        fetchState(activity, mixId);
    }

    /**
     * Disables the button for the request; the main-thread step re-enables it and
     * refreshAllButtons then applies the real state, which disables it again once the mix is
     * marked as voted.
     */
    private static void cast(final Activity activity, final String mixId, final Button btn) {
        String title;
        synchronized (LOCK) { title = cacheTitles.get(mixId); }
        final String castTitle = title;
        btn.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                String err = null;
                try {
                    JSONObject args = identityArgs(activity);
                    args.put("mixKey", mixId);
                    args.put("mixTitle", castTitle == null ? "" : castTitle);
                    JSONObject data = postAction("bigUpMix", args);
                    // -1 marks a missing count, so the cached count is left unchanged rather than
                    // overwritten.
                    int count = data.optInt("bigUpCount", -1);
                    int left = data.optInt("bigUpsLeft", 0);
                    synchronized (LOCK) {
                        if (count >= 0) cacheCounts.put(mixId, count);
                        cacheMine.add(mixId);
                        cacheLeft = left;
                        loadedMixes.add(mixId);
                    }
                } catch (Throwable e) {
                    err = e.getMessage();
                }
                final String ferr = err;
                mainHandler().post(new Runnable() {
                    public void run() {
                        try { btn.setEnabled(true); } catch (Throwable ignored) {}
                        // An exception with a null or empty message skips both the toast and the
                        // re-fetch.
                        if (ferr != null && !ferr.isEmpty()) {
                            try { Toast.makeText(activity, ferr, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
                            // On failure, re-fetch the state so the button matches the server.
                            synchronized (LOCK) { loadedMixes.remove(mixId); }
                            fetchState(activity, mixId);
                        }
                        refreshAllButtons();
                    }
                });
            }
        }, "bigup-cast").start();
    }


    /**
     * Builds the label from cache: voted with count 5 gives "⬆ Bigged Up · 5"; not voted, count 5,
     * 2 left gives "⬆ Big Up · 5 (2 left)"; no count yet gives "⬆ Big Up". Enabled only when not
     * voted and remaining is unknown or above zero.
     */
    private static void renderButton(String mixKey, Button btn) {
        try {
            Integer count; boolean mine; Integer left;
            synchronized (LOCK) { count = cacheCounts.get(mixKey); mine = cacheMine.contains(mixKey); left = cacheLeft; }
            String label;
            if (mine) label = "⬆ Bigged Up" + (count != null ? " · " + count : "");
            else if (count != null) label = "⬆ Big Up · " + count + (left != null ? " (" + left + " left)" : "");
            else label = "⬆ Big Up";
            btn.setText(label);
            btn.setEnabled(!mine && (left == null || left > 0));
        } catch (Throwable ignored) {}
    }

    private static void refreshAllButtons() {
        try {
            List<Button> snapshot;
            // Copies the keys under LOCK and draws outside it, since renderButton takes LOCK
            // itself and does UI work.
            synchronized (LOCK) { snapshot = new ArrayList<Button>(boundButtons.keySet()); }
            for (Button b : snapshot) {
                String k;
                // Re-reads the mix because the button may have been rebound or collected since the
                // snapshot.
                synchronized (LOCK) { k = boundButtons.get(b); }
                if (k != null) renderButton(k, b);
            }
        } catch (Throwable ignored) {}
    }
}
