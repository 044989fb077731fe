/*
 * Reads and writes the shared live-session JSON tree so the broadcaster and viewers can
 * coordinate: session status, a heartbeat-based viewer list, chat, per-device likes, and the
 * offer, answer and candidate exchange. Writers build a JSONObject and hand it to Rtdb's put,
 * patch or post. Readers call Rtdb.get and parse the body inside its callback. A blank or literal
 * null body, meaning an absent node, becomes an empty result, while a null body or a parse error
 * becomes null or -1. Results always arrive through the callback interfaces, never as return
 * values.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Live / Spacish data layer backed by the Realtime Database through {@link Rtdb}.
 *
 * Every method here is null-safe (try/catch Throwable) and fires its callback at most once,
 * so a network error degrades to "empty/none".
 *
 * Nodes used (all under /live/):
 *   /live/session   -> { status (live|ended), startedAt, endedAt, broadcaster, title }
 *   /live/viewers/<deviceId> -> { lastSeen, name }  (online counter)
 *   /live/chat/<pushKey> -> { kind, name, text, sign, deviceId, at }
 *   /live/likes/<deviceId> -> { count, at }          (interactive reactions)
 *   /live/signal/offers/<deviceId>      -> { sdp, from, name, at, type:"offer" }
 *   /live/signal/answers/<viewerId>     -> { sdp, at, type:"answer" }
 *   /live/signal/candidates/<peerId>    -> pushed { candidate, sdpMid, sdpMLineIndex, from, at }
 * Paths use {@link Rtdb#encode(String)} for keys.
 */
public class LiveSession {

    // ---------- callbacks ----------
    public interface SessionCallback { void onSession(Session session); }
    public interface CountCallback   { void onCount(int count); }
    public interface ChatCallback    { void onChat(List<ChatLine> chats); }
    /**
     * Keys are the child keys under the fetched path, or the empty string when the node itself
     * held a single sdp; values are the sdp strings.
     */
    public interface StringMapCallback { void onResult(Map<String, String> sdpByKey); }
    /**
     * Each element is the raw stored candidate object, so the caller reads candidate, sdpMid,
     * sdpMLineIndex and from out of it.
     */
    public interface CandidatesCallback { void onCandidates(List<JSONObject> candidates); }

    // ---------- models ----------
    public static class Session {
        /**
         * True only when the stored status is exactly "live"; an "ended", other or missing status
         * reads as false.
         */
        public boolean live;
        public long startedAt;
        public long endedAt;
        public String broadcaster = "";
        public String title = "";
    }
    public static class ChatLine {
        /**
         * Filled by fetchChat with the push key of the chat node, giving each line a stable
         * identity.
         */
        public String id = "";
        /**
         * Falls back to "chat" when a stored line has no kind field.
         */
        public String kind = "chat";
        public String name = "";
        public String text = "";
        /**
         * postChat never sets this, so it is non-empty only when a stored line carries a sign
         * field.
         */
        public String sign = "";
        public String deviceId = "";
        public long at;
    }

    /**
     * One prefs file holds the notify flag, the last alerted start time and the per-device like
     * tally.
     */
    private static final String PREFS = "spacish_live";
    private static final String KEY_NOTIFY = "notify_live";
    /**
     * Holds a session's startedAt, not the time the viewer looked; 0 means no session has been
     * alerted yet.
     */
    private static final String KEY_LAST_SEEN_LIVE = "last_seen_live_at";

    /** A viewer counts as "online" if their heartbeat is within this window. */
    public static final long VIEWER_STALE_MS = 60_000L;
    /** Max simultaneous video viewer slots. */
    public static final int MAX_VIDEO_VIEWERS = 4;

    // ---------- session ----------

    /** GET /live/session -> {status, startedAt, endedAt, broadcaster, title}. Failed read => null. */
    public static void fetchSession(final SessionCallback cb) {
        // With no callback there is nothing to deliver, so no request is made.
        if (cb == null) return;
        Rtdb.get("/live/session", new Rtdb.StringCallback() {
            @Override public void onResult(String body) {
                Session s = null;
                try {
                    // Only a non-blank body that is not the literal null is parsed; those two
                    // cases fall to the else branch.
                    if (body != null && !body.trim().isEmpty() && !"null".equals(body.trim())) {
                        JSONObject o = new JSONObject(body);
                        s = new Session();
                        s.live = "live".equals(o.optString("status", ""));
                        s.startedAt = o.optLong("startedAt", 0L);
                        s.endedAt = o.optLong("endedAt", 0L);
                        s.broadcaster = o.optString("broadcaster", "");
                        s.title = o.optString("title", "");
                    } else if (body != null) {
                        // A null body instead leaves s null, so the caller can tell a failed read
                        // from an absent session.
                        s = new Session(); // empty => not live
                    }
                } catch (Throwable ignored) {}
                // Runs once per response, outside the parse try, so a JSON error still delivers
                // null; exceptions thrown by the caller are swallowed.
                try { cb.onSession(s); } catch (Throwable ignored) {}
            }
        });
    }

    /** PUT /live/session -> {status live, startedAt now, broadcaster, title}. */
    public static void startSession(final Rtdb.DoneCallback done) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", "live");
            // startedAt also acts as the session identity, because the watcher alerts once for
            // each distinct value.
            o.put("startedAt", System.currentTimeMillis());
            o.put("broadcaster", "StageHost");
            o.put("title", "StageHost is live");
            // PUT replaces the whole node, so an endedAt left over from the previous session is
            // dropped.
            Rtdb.put("/live/session", o.toString(), done);
        } catch (Throwable t) {
            if (done != null) done.onDone(false);
        }
    }

    /** PATCH /live/session -> {status ended, endedAt now, broadcaster}. */
    public static void endSession(final Rtdb.DoneCallback done) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", "ended");
            o.put("endedAt", System.currentTimeMillis());
            o.put("broadcaster", "StageHost");
            // PATCH keeps startedAt and title, so an ended session still reports when it began.
            Rtdb.patch("/live/session", o.toString(), done);
        } catch (Throwable t) {
            if (done != null) done.onDone(false);
        }
    }

    // ---------- viewers (online counter) ----------

    /** PUT /live/viewers/<deviceId> -> {lastSeen: now, name}. */
    public static void heartbeatViewer(Context ctx) {
        // The null callback means write failures go unnoticed, so callers must repeat this well
        // inside VIEWER_STALE_MS to stay counted.
        try {
            JSONObject o = new JSONObject();
            o.put("lastSeen", System.currentTimeMillis());
            o.put("name", LiveGifts.displayName(ctx));
            // Keyed by device, so repeated beats overwrite one node instead of adding new entries.
            Rtdb.put("/live/viewers/" + Rtdb.encode(Presence.deviceId(ctx)), o.toString(), null);
        } catch (Throwable ignored) {}
    }

    /**
     * Online count = viewers whose lastSeen is within {@link #VIEWER_STALE_MS} AND not
     * in the future. Anyone who stops heartbeating ages out.
     * -1 on a failed read so the UI can keep its last value.
     */
    public static void fetchViewerCount(final CountCallback cb) {
        if (cb == null) return;
        Rtdb.get("/live/viewers", new Rtdb.StringCallback() {
            @Override public void onResult(String body) {
                // Stays -1 if countFresh throws, which matches countFresh's own failure value.
                int n = -1;
                try {
                    n = countFresh(body, VIEWER_STALE_MS);
                } catch (Throwable ignored) {}
                try { cb.onCount(n); } catch (Throwable ignored) {}
            }
        });
    }

    /** Online presence count, delegated to {@link Presence}. */
    public static void fetchOnlineCount(Context ctx, Presence.CountCallback cb) {
        Presence.fetchOnlineCount(ctx, cb);
    }

    /** Parse a /live/viewers snapshot into a fresh-viewer count, ignoring stale + future entries. -1 on failure. */
    private static int countFresh(String body, long staleMs) {
        // A null body is a failed read, which is kept distinct from an empty node.
        if (body == null) return -1;
        String trimmed = body.trim();
        if (trimmed.isEmpty() || "null".equals(trimmed)) return 0; // empty node => nobody watching
        try {
            JSONObject root = new JSONObject(trimmed);
            // Example with a 60,000 ms window and now = 1,000,000: lastSeen 950,000 counts,
            // 930,000 is stale, and 1,070,000 is past the forward limit of 1,060,000.
            long now = System.currentTimeMillis();
            int n = 0;
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                // Children that are not objects are skipped rather than failing the whole count.
                JSONObject v = root.optJSONObject(keys.next());
                if (v == null) continue;
                // An entry without a numeric lastSeen reads as 0 and is dropped by the > 0 test.
                long lastSeen = v.optLong("lastSeen", 0L);
                // fresh = seen within the window, and not stamped in the future (clock skew guard)
                if (lastSeen > 0 && lastSeen > now - staleMs && lastSeen < now + VIEWER_STALE_MS) n++;
            }
            return n;
        } catch (Throwable t) {
            return -1;
        }
    }

    // ---------- chat + gift activity ----------

    /** POST /live/chat -> {kind chat, name, text, deviceId, at}. */
    public static void postChat(final Context ctx, String text, final Rtdb.DoneCallback cb) {
        try {
            JSONObject o = new JSONObject();
            o.put("kind", "chat");
            o.put("name", LiveGifts.displayName(ctx));
            // Null text is stored as an empty string rather than being omitted.
            o.put("text", text == null ? "" : text);
            o.put("deviceId", Presence.deviceId(ctx));
            o.put("at", System.currentTimeMillis());
            // POST has the database create a unique push key for each line, which fetchChat later
            // exposes as ChatLine.id.
            Rtdb.post("/live/chat", o.toString(), new Rtdb.StringCallback() {
                @Override public void onResult(String resp) {
                    // Success is judged only by whether a non-null response body came back.
                    if (cb != null) cb.onDone(resp != null);
                }
            });
        } catch (Throwable t) {
            if (cb != null) cb.onDone(false);
        }
    }

    /** GET /live/chat -> all pushed lines, oldest-first, trimmed to the last 50. */
    public static void fetchChat(final ChatCallback cb) {
        if (cb == null) return;
        Rtdb.get("/live/chat", new Rtdb.StringCallback() {
            @Override public void onResult(String body) {
                List<ChatLine> out = null;
                try {
                    // The list is created before parsing, so a null or blank body delivers an
                    // empty list; only an exception turns it into null.
                    out = new ArrayList<ChatLine>();
                    // Only a parseable body is sorted and trimmed. For example, 53 lines come back
                    // as the 50 newest, oldest first.
                    if (body != null && !body.trim().isEmpty() && !"null".equals(body.trim())) {
                        JSONObject root = new JSONObject(body);
                        Iterator<String> keys = root.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            JSONObject o = root.optJSONObject(k);
                            if (o == null) continue;
                            ChatLine c = new ChatLine();
                            c.id = k;
                            c.kind = o.optString("kind", "chat");
                            c.name = o.optString("name", "");
                            c.text = o.optString("text", "");
                            c.sign = o.optString("sign", "");
                            c.deviceId = o.optString("deviceId", "");
                            c.at = o.optLong("at", 0L);
                            out.add(c);
                        }
                        // oldest -> newest by `at`
                        for (int i = 0; i < out.size(); i++)
                            for (int j = i + 1; j < out.size(); j++)
                                if (out.get(j).at < out.get(i).at) {
                                    // Swaps whenever a later line is older, so after pass i slot i
                                    // holds the oldest remaining line; lines without at sort as 0
                                    // and go first.
                                    ChatLine tmp = out.get(i);
                                    out.set(i, out.get(j));
                                    out.set(j, tmp);
                                }
                        while (out.size() > 50) out.remove(0);
                    }
                } catch (Throwable ignored) { out = null; }
                // Delivered once outside the parse try, with exceptions thrown by the caller
                // swallowed.
                try { cb.onChat(out); } catch (Throwable ignored) {}
            }
        });
    }

    // ---------- likes ----------

    /** PUT /live/likes/<deviceId> -> {count: local count + 1, at}. The count is kept locally. */
    public static void like(final Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The tally is keyed by device ID, so it counts what this device has sent, not the
            // global total.
            String mineKey = "my_likes_" + Presence.deviceId(ctx);
            int mine = p.getInt(mineKey, 0) + 1;
            // apply() writes asynchronously, but the incremented value is already held in mine for
            // the PUT below.
            p.edit().putInt(mineKey, mine).apply();
            JSONObject o = new JSONObject();
            o.put("count", mine);
            o.put("at", System.currentTimeMillis());
            // PUT stores the absolute tally, so a repeated write cannot double count. For example,
            // a local 4 becomes 5 and the node then reads count 5.
            Rtdb.put("/live/likes/" + Rtdb.encode(Presence.deviceId(ctx)), o.toString(), null);
        } catch (Throwable ignored) {}
    }

    /** GET /live/likes -> sum of all per-device counts => totalLikes. -1 on failure. */
    public static void fetchLikeTotal(final CountCallback cb) {
        if (cb == null) return;
        Rtdb.get("/live/likes", new Rtdb.StringCallback() {
            @Override public void onResult(String body) {
                int total = -1;
                try {
                    if (body != null && !body.trim().isEmpty() && !"null".equals(body.trim())) {
                        JSONObject root = new JSONObject(body);
                        total = 0;
                        Iterator<String> keys = root.keys();
                        while (keys.hasNext()) {
                            JSONObject v = root.optJSONObject(keys.next());
                            // Devices without a count add 0, so the total is the sum of per-device
                            // tallies: {a:{count:3}, b:{count:5}} gives 8.
                            if (v != null) total += v.optInt("count", 0);
                        }
                    } else if (body != null) {
                        total = 0; // empty node => no likes yet
                    }
                    // body == null on a failed fetch leaves total = -1, so the caller keeps its old value
                } catch (Throwable ignored) { total = -1; }
                try { cb.onCount(total); } catch (Throwable ignored) {}
            }
        });
    }

    // ---------- signaling: offers / answers / candidates ----------

    /** PUT /live/signal/offers/<deviceId> -> {sdp, from, name, at, type:"offer"}. */
    public static void postOffer(Context ctx, String sdp, final Rtdb.DoneCallback cb) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "offer");
            // sdp is put as given; org.json's put with a null value removes the key, and
            // fetchSdpMap then skips that node.
            o.put("sdp", sdp);
            o.put("from", Presence.deviceId(ctx));
            o.put("name", LiveGifts.displayName(ctx));
            o.put("at", System.currentTimeMillis());
            // One offer slot per device, so a new offer overwrites the previous one.
            Rtdb.put("/live/signal/offers/" + Rtdb.encode(Presence.deviceId(ctx)), o.toString(), cb);
        } catch (Throwable t) {
            if (cb != null) cb.onDone(false);
        }
    }

    /** GET /live/signal/offers -> Map<key, sdp> (each node {sdp,...}); also accepts a single-offer node. null on fail. */
    public static void fetchOffers(final StringMapCallback cb) {
        // Offers are stored as a map keyed by encoded device ID, so the result's keys are those
        // encoded IDs.
        fetchSdpMap("/live/signal/offers", cb);
    }

    /** PUT /live/signal/answers/<viewerId> -> {sdp, at, type:"answer"}. */
    public static void postAnswer(String viewerId, String sdp, final Rtdb.DoneCallback cb) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "answer");
            o.put("sdp", sdp);
            o.put("at", System.currentTimeMillis());
            // viewerId is encoded the same way as in fetchAnswer, so writer and reader hit the
            // same node.
            Rtdb.put("/live/signal/answers/" + Rtdb.encode(viewerId), o.toString(), cb);
        } catch (Throwable t) {
            if (cb != null) cb.onDone(false);
        }
    }

    /** GET /live/signal/answers/<viewerId> -> single answer sdp -> Map{"" : sdp}; null on fail. */
    public static void fetchAnswer(String viewerId, final StringMapCallback cb) {
        // An answer sits directly at this node, so a found answer comes back under the
        // empty-string key.
        fetchSdpMap("/live/signal/answers/" + Rtdb.encode(viewerId), cb);
    }

    /** Shared: a node whose value is either {sdp,...} OR a map of <key>->{sdp,...}. Returns key->sdp. */
    private static void fetchSdpMap(String path, final StringMapCallback cb) {
        if (cb == null) return;
        Rtdb.get(path, new Rtdb.StringCallback() {
            @Override public void onResult(String body) {
                Map<String, String> out = null;
                try {
                    if (body != null && !body.trim().isEmpty() && !"null".equals(body.trim())) {
                        JSONObject root = new JSONObject(body);
                        // A root sdp field marks the single-node shape. For example, {sdp:"x"}
                        // gives {"":"x"}, while {d1:{sdp:"x"}} gives {d1:"x"}.
                        if (root.has("sdp")) {
                            out = new HashMap<String, String>();
                            out.put("", root.optString("sdp", ""));
                        } else {
                            out = new HashMap<String, String>();
                            Iterator<String> keys = root.keys();
                            while (keys.hasNext()) {
                                String k = keys.next();
                                JSONObject v = root.optJSONObject(k);
                                // Children without an sdp field are left out rather than mapped to
                                // empty strings.
                                if (v != null && v.has("sdp")) out.put(k, v.optString("sdp", ""));
                            }
                        }
                    } else if (body != null) {
                        // An absent node gives an empty map; null is kept for a failed read or a
                        // parse error.
                        out = new HashMap<String, String>(); // empty => none
                    }
                } catch (Throwable ignored) { out = null; }
                try { cb.onResult(out); } catch (Throwable ignored) {}
            }
        });
    }

    /** POST /live/signal/candidates/<peerId> -> {candidate, sdpMid, sdpMLineIndex, from, at}. */
    public static void postCandidate(String peerId, String candidate, String sdpMid,
                                     int sdpMLineIndex, Context ctx, final Rtdb.DoneCallback cb) {
        try {
            JSONObject o = new JSONObject();
            o.put("candidate", candidate);
            // A null sdpMid is stored as an empty string, while sdpMLineIndex is always written.
            o.put("sdpMid", sdpMid == null ? "" : sdpMid);
            o.put("sdpMLineIndex", sdpMLineIndex);
            o.put("from", Presence.deviceId(ctx));
            o.put("at", System.currentTimeMillis());
            // POST appends, so the peer's node collects every candidate posted for it.
            Rtdb.post("/live/signal/candidates/" + Rtdb.encode(peerId), o.toString(), new Rtdb.StringCallback() {
                @Override public void onResult(String resp) {
                    if (cb != null) cb.onDone(resp != null);
                }
            });
        } catch (Throwable t) {
            if (cb != null) cb.onDone(false);
        }
    }

    /** GET /live/signal/candidates/<peerId> -> all pushed candidate objects. null on fail. */
    public static void fetchCandidates(String peerId, final CandidatesCallback cb) {
        if (cb == null) return;
        Rtdb.get("/live/signal/candidates/" + Rtdb.encode(peerId), new Rtdb.StringCallback() {
            @Override public void onResult(String body) {
                List<JSONObject> out = null;
                try {
                    // Null, blank and literal-null bodies all give an empty list; only a parse
                    // error gives null.
                    out = new ArrayList<JSONObject>();
                    if (body != null && !body.trim().isEmpty() && !"null".equals(body.trim())) {
                        JSONObject root = new JSONObject(body);
                        Iterator<String> keys = root.keys();
                        while (keys.hasNext()) {
                            JSONObject o = root.optJSONObject(keys.next());
                            // Objects are returned as stored, including from and at, so callers
                            // can filter by sender.
                            if (o != null) out.add(o);
                        }
                    }
                } catch (Throwable ignored) { out = null; }
                try { cb.onCandidates(out); } catch (Throwable ignored) {}
            }
        });
    }

    // ---------- local prefs ----------

    /** Is the viewer opted in to the "went live" foreground watcher? Default TRUE. */
    public static boolean notifyEnabled(Context ctx) {
        // A missing key or any failure counts as opted in.
        try { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_NOTIFY, true); }
        catch (Throwable t) { return true; }
    }

    /**
     * Only writes the flag; the watcher sees the change on its next poll and stops itself if no
     * opt-in remains.
     */
    public static void setNotifyEnabled(Context ctx, boolean on) {
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_NOTIFY, on).apply(); }
        catch (Throwable ignored) {}
    }

    /** startedAt of the last session we already alerted the viewer about (so one alert per live). */
    public static long lastSeenLiveAt(Context ctx) {
        // Returns 0 until setLastSeenLiveAt is first called, so any live session with a positive
        // startedAt differs from it.
        try { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_SEEN_LIVE, 0L); }
        catch (Throwable t) { return 0L; }
    }

    /**
     * The watcher stores the new startedAt here just before it posts the alert.
     */
    public static void setLastSeenLiveAt(Context ctx, long startedAt) {
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_SEEN_LIVE, startedAt).apply(); }
        catch (Throwable ignored) {}
    }
}
