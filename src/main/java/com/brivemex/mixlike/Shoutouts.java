package com.brivemex.mixlike;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shout-out request list.
 *
 *  - submit        : a member asks for a shout-out — stored under /shout-outs with status "pending"
 *  - fetchAll      : loads every shout-out request from /shout-outs
 *  - fetchApproved : loads the shout-out board from the server
 *  - fetchQueue    : loads the review queue from the server
 *  - approve       : marks a request as approved
 *  - reject        : deletes a request
 */
public class Shoutouts {

    public interface DoneCallback { void onDone(boolean ok); }
    public interface ShoutoutsCallback { void onShoutouts(List<Shoutout> list); }

    public static class Shoutout {
        public String id;        // push id / server id
        public String name;      // what they want the shout-out to say
        public String from;      // who's asking (display name)
        public String deviceId;
        public String status;    // e.g. pending / approved
        public long createdAt;
        /** URL of the broadcast image; empty if none. */
        public String imageUrl;
        /** True if the asker was a Superfan when sending. */
        public boolean superfan;
        /** True if this entry is a broadcast rather than a plain shout-out. */
        public boolean broadcast;
        /** For broadcasts: the id of the drop this broadcast points to. */
        public String dropId;
        /** For broadcasts: the headline; empty for plain shout-outs. */
        public String title;
        public boolean mine;     // true if the server marks it as sent by this device (board only)
        /** The sender's key as sent by the board; "" when unknown. */
        public String deviceKey;
    }

    /** Send a shout-out request; the new entry's push id (or null) is handed back on the UI thread. */
    public static void submit(final String name, final String from, final Context ctx, final Rtdb.StringCallback cb) {
        // Run the whole submit off the UI thread and hand the push id back on the UI thread.
        new Thread(new Runnable() { public void run() {
            final String pushId = submitSync(name, from, ctx);
            try { new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                public void run() { try { cb.onResult(pushId); } catch (Throwable ignored) {} } }); } catch (Throwable ignored) {}
        } }, "spacish-shoutout-submit").start();
    }
    private static String submitSync(String name, String from, Context ctx) {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("name", (name == null || name.trim().isEmpty()) ? "Fan" : name.trim());
            o.put("from", from == null ? "" : from.trim());
            o.put("deviceId", Presence.deviceId(ctx));
            o.put("createdAt", System.currentTimeMillis());
            o.put("status", "pending");
            try { if (Unlimited.isSuperfan(ctx)) o.put("superfan", true); } catch (Throwable ignored) {}
            // Wait (on this background thread) for the push to return the new entry's key.
            // The done flag tells an answer that came before the wait from a spurious wakeup.
            final String[] out = new String[1];
            final boolean[] done = new boolean[1];
            final Object lock = new Object();
            Rtdb.post("/shout-outs", o.toString(), new Rtdb.StringCallback() {
                public void onResult(String r) {
                    if (r != null) { try { out[0] = new org.json.JSONObject(r).optString("name", null); } catch (Throwable ignored) {} }
                    synchronized (lock) { done[0] = true; lock.notifyAll(); } } });
            long end = System.currentTimeMillis() + 15000;
            synchronized (lock) { while (!done[0] && System.currentTimeMillis() < end) lock.wait(Math.max(1, end - System.currentTimeMillis())); }
            return out[0];
        } catch (Throwable t) { return null; }
    }

    /** Load all shout-out requests, oldest first. */
    public static void fetchAll(final ShoutoutsCallback cb) {
        if (cb == null) return;
        Rtdb.get("/shout-outs", new Rtdb.StringCallback() {
            public void onResult(String json) {
                List<Shoutout> parsed = null;
                try { parsed = parseAll(json); } catch (Throwable ignored) {}
                try { cb.onShoutouts(parsed); } catch (Throwable ignored) {}
            }
        });
    }

    /** Pull "data" out of a server reply: an array, or {"entries":[...]}. */
    private static JSONArray dataArray(JSONObject root) {
        if (root == null) return null;
        Object d = root.opt("data");
        if (d instanceof JSONArray) return (JSONArray) d;
        if (d instanceof JSONObject) return ((JSONObject) d).optJSONArray("entries");
        return null;
    }
    private static void deliver(final ShoutoutsCallback cb, final List<Shoutout> result) {
        try { new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            public void run() { try { cb.onShoutouts(result); } catch (Throwable ignored) {} } }); } catch (Throwable ignored) {}
    }

    /** Load the shout-out board from the server, in the order the server sends it. */
    public static void fetchApproved(final Context ctx, final ShoutoutsCallback cb) {
        if (cb == null) return;
        new Thread(new Runnable() { public void run() {
            List<Shoutout> out = null;
            try {
                org.json.JSONObject args = new org.json.JSONObject();
                args.put("deviceId", Presence.deviceId(ctx));
                JSONArray arr = dataArray(postActionRoot("getShoutoutBoard", args));
                if (arr != null) out = parseBoard(arr);
            } catch (Throwable ignored) {}
            deliver(cb, out);
        } }, "spacish-shoutout-board").start();
    }

    /** Parse the board entries; every entry is treated as approved. */
    private static List<Shoutout> parseBoard(JSONArray arr) {
        List<Shoutout> out = new ArrayList<Shoutout>();
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Shoutout s = new Shoutout();
            s.id = o.optString("id", "");
            s.name = o.optString("name", "Fan");
            s.from = o.optString("from", "");
            s.deviceId = "";
            s.deviceKey = o.optString("deviceKey", "");
            s.mine = o.optBoolean("mine", false);
            s.createdAt = o.optLong("createdAt", 0L);
            s.status = "approved";
            s.superfan = o.optBoolean("superfan", false);
            s.broadcast = o.optBoolean("broadcast", false);
            s.imageUrl = o.optString("imageUrl", "");
            s.dropId = o.optString("dropId", "");
            s.title = o.optString("title", "");
            out.add(s);
        }
        return out;
    }

    /** Load the review queue for the member's email, oldest first. */
    public static void fetchQueue(final Context ctx, final ShoutoutsCallback cb) {
        if (cb == null) return;
        new Thread(new Runnable() { public void run() {
            List<Shoutout> out = null;
            try {
                org.json.JSONObject args = new org.json.JSONObject();
                args.put("email", VideoMixes.memberEmail(ctx));
                JSONArray arr = dataArray(postActionRoot("getShoutoutQueue", args));
                if (arr != null) out = parseQueue(arr);
            } catch (Throwable ignored) {}
            deliver(cb, out);
        } }, "spacish-shoutout-queue").start();
    }
    private static List<Shoutout> parseQueue(JSONArray arr) {
        List<Shoutout> out = new ArrayList<Shoutout>();
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Shoutout s = new Shoutout();
            s.id = o.optString("id", "");
            s.name = o.optString("name", "Fan");
            s.from = o.optString("from", "");
            s.deviceId = "";
            s.deviceKey = "";
            s.mine = false;
            s.createdAt = o.optLong("createdAt", 0L);
            s.status = o.optString("status", "pending");
            s.superfan = o.optBoolean("superfan", false);
            s.broadcast = o.optBoolean("broadcast", false);
            s.imageUrl = o.optString("imageUrl", "");
            s.dropId = o.optString("dropId", "");
            s.title = o.optString("title", "");
            out.add(s);
        }
        java.util.Collections.sort(out, new java.util.Comparator<Shoutout>() {
            public int compare(Shoutout a, Shoutout b) { return a.createdAt < b.createdAt ? -1 : (a.createdAt > b.createdAt ? 1 : 0); }
        });
        return out;
    }

    /** POST {"action", "args"} and return the parsed root object; a reply with "error" throws. */
    private static org.json.JSONObject postActionRoot(String action, org.json.JSONObject args) throws Exception {
        org.json.JSONObject root = new org.json.JSONObject();
        root.put("action", action); root.put("args", args);
        String resp = postJson("https://actions-server.example/actions", root.toString());
        org.json.JSONObject o = new org.json.JSONObject(resp);
        if (o.has("error")) { String es = o.optString("error", ""); throw new Exception(es.isEmpty() ? "The site could not do that." : es); }
        return o;
    }
    /** POST a JSON body and return the response body; a non-2xx status throws. */
    private static String postJson(String u, String body) throws Exception {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] b = body.getBytes("UTF-8");
            c.setFixedLengthStreamingMode(b.length);
            java.io.OutputStream os = c.getOutputStream(); os.write(b); os.flush(); os.close();
            int code = c.getResponseCode();
            java.io.InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            String resp = (is == null) ? "" : readAll(is);
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            return resp;
        } finally { if (c != null) c.disconnect(); }
    }
    private static String readAll(java.io.InputStream is) throws Exception {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = is.read(buf)) != -1) bo.write(buf, 0, n);
        return bo.toString("UTF-8");
    }

    /** Parse the RTDB /shout-outs tree (push id → entry), oldest first. */
    private static List<Shoutout> parseAll(String json) {
        List<Shoutout> out = new ArrayList<Shoutout>();
        if (json == null) return null;
        String s = json.trim();
        if (s.isEmpty() || "null".equals(s)) return out;
        try {
            org.json.JSONObject root = new org.json.JSONObject(s);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                org.json.JSONObject o = root.optJSONObject(key);
                if (o == null) continue;
                Shoutout sh = new Shoutout();
                sh.id = key;
                sh.name = o.optString("name", "Fan");
                sh.from = o.optString("from", "");
                sh.deviceId = o.optString("deviceId", "");
                sh.createdAt = o.optLong("createdAt", 0L);
                sh.status = o.optString("status", "pending");
                sh.superfan = o.optBoolean("superfan", false);
                sh.broadcast = o.optBoolean("broadcast", false);
                sh.imageUrl = o.optString("imageUrl", "");
                sh.dropId = o.optString("dropId", "");
                sh.title = o.optString("title", "");
                out.add(sh);
            }
        } catch (Exception e) { return null; }
        Collections.sort(out, new Comparator<Shoutout>() {
            public int compare(Shoutout a, Shoutout b) {
                return a.createdAt < b.createdAt ? -1 : (a.createdAt > b.createdAt ? 1 : 0);
            }
        });
        return out;
    }

    /** Mark a request as approved. */
    public static void approve(String id, Rtdb.DoneCallback cb) { setField(id, "{\"status\":\"approved\"}", cb); }

    /** Delete a request. */
    public static void reject(String id, Rtdb.DoneCallback cb) {
        Rtdb.delete("/shout-outs/" + Rtdb.encode(id), cb);
    }

    private static void setField(String id, String json, Rtdb.DoneCallback cb) {
        Rtdb.patch("/shout-outs/" + Rtdb.encode(id), json, cb);
    }
}
