/*
 * The site's counts and video side: play and download counts per mix title, the channel's
 * catalogue of mix videos matched by title, and a member's play history, read with a stream
 * token that the site gives only to an email with an active membership. memberEmail is simply
 * the signed-in email; the site decides membership. Also holds postAction, the site's
 * {"action","args"} call that PoolSync and ExclusiveSync use too.
 */
package com.brivemex.mixlike;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VideoMixes {

    private static final String ACTIONS_URL = "https://mixlike-api.example/actions";

    /** One play of the member: itemType "video", "drop" or "mix"; itemId the video or drop id. */
    public static class HistoryEntry {
        public String title;
        public String itemType;
        public String itemId;
        public long playedAtMs;
    }

    /** One video of the channel's catalogue. */
    public static class VideoMix {
        public int id;
        public String title;
        public String coverUrl;
    }

    // Normalized title → {plays, downloads (-1 unknown)}, and the catalogue: each replaced whole
    // by a successful fetch.
    private static volatile Map<String, long[]> counts = new HashMap<String, long[]>();
    private static volatile List<VideoMix> catalog = new ArrayList<VideoMix>();

    private VideoMixes() {}

    /** The signed-in email, trimmed, or "" when nobody is signed in. */
    public static String memberEmail(Context ctx) {
        try {
            return UserProfile.isSignedUp(ctx) ? UserProfile.getEmail(ctx).trim() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /** Blocking; throws when the email has no active membership or the site is not reached. */
    public static String getStreamToken(String email) throws Exception {
        JSONObject args = new JSONObject();
        args.put("email", email);
        String token = postAction("getStreamToken", args).optString("token", "");
        if (token.isEmpty()) throw new Exception("The site sent no stream token.");
        return token;
    }

    /** Blocking; the member's plays, newest first. */
    public static List<HistoryEntry> getPlayHistory(String token) throws Exception {
        if (token == null || token.trim().isEmpty()) throw new Exception("No stream token.");
        JSONObject args = new JSONObject();
        args.put("token", token);
        JSONArray arr = postAction("getPlayHistory", args).optJSONArray("history");
        List<HistoryEntry> out = new ArrayList<HistoryEntry>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            HistoryEntry e = new HistoryEntry();
            e.title = o.optString("title", "");
            e.itemType = o.optString("itemType", "mix");
            e.itemId = o.optString("itemId", "");
            e.playedAtMs = o.optLong("playedAtMs", 0L);
            out.add(e);
        }
        return out;
    }

    /** Fetches the counts on a worker thread; onDone runs there after a successful fetch. */
    public static void fetchAudioCountsAsync(final Runnable onDone) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONArray arr = postAction("getAudioPlayCounts", new JSONObject()).getJSONArray("counts");
                    Map<String, long[]> fresh = new HashMap<String, long[]>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        fresh.put(ListenTogether.normalizeTitle(o.optString("title")),
                                new long[] {o.optLong("plays", 0L), o.optLong("downloads", -1L)});
                    }
                    counts = fresh;
                    if (onDone != null) onDone.run();
                } catch (Throwable ignored) {}
            }
        }).start();
    }

    /** The fetched play count for the title, or null when unknown. */
    public static Long audioCountForTitle(String title) {
        long[] c = counts.get(ListenTogether.normalizeTitle(title));
        return c == null ? null : Long.valueOf(c[0]);
    }

    /** E.g. "▶ 1.2M plays · ⬇ 85 downloads"; "" when nothing is known. */
    public static String countsLine(Mixtape m) {
        if (m == null) return "";
        long[] c = counts.get(ListenTogether.normalizeTitle(m.title));
        long plays = m.playCount >= 0 ? m.playCount : c == null ? -1L : c[0];
        long downloads = c == null ? -1L : c[1];
        String line = plays < 0 ? "" : "\u25B6 " + formatCount(plays) + (plays == 1 ? " play" : " plays");
        if (downloads < 0) return line;
        return (line.isEmpty() ? "" : line + " \u00B7 ")
                + "\u2B07 " + formatCount(downloads) + (downloads == 1 ? " download" : " downloads");
    }

    /** 842, 192K, 1.2M. */
    public static String formatCount(long n) {
        if (n < 1000L) return Long.toString(n);
        long k = Math.round(n / 1000.0);
        if (k < 1000L) return k + "K";
        return String.format(Locale.US, "%.1fM", n / 1000000.0);
    }

    /** Fetches the catalogue on a worker thread; onDone runs there once it is done, fetched or not. */
    public static void fetchVideoCatalogAsync(final Runnable onDone) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONArray arr = postAction("listVideoMixes", new JSONObject()).getJSONArray("mixes");
                    List<VideoMix> fresh = new ArrayList<VideoMix>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        VideoMix v = new VideoMix();
                        v.id = o.optInt("id", 0);
                        v.title = o.optString("title", "");
                        v.coverUrl = o.optString("coverUrl", null);
                        fresh.add(v);
                    }
                    catalog = fresh;
                } catch (Throwable ignored) {}
                try { if (onDone != null) onDone.run(); } catch (Throwable ignored) {}
            }
        }).start();
    }

    /** The first catalogue video whose normalized title equals the title's, or null. */
    public static VideoMix videoForTitle(String title) {
        String target = ListenTogether.normalizeTitle(title);
        if (target.isEmpty()) return null;
        for (VideoMix v : catalog) {
            if (target.equals(ListenTogether.normalizeTitle(v.title))) return v;
        }
        return null;
    }

    /** POSTs {"action","args"} to the site; returns "data", or throws the site's error. */
    static JSONObject postAction(String action, JSONObject args) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", action);
        body.put("args", args);
        String text = Rtdb.exchange("POST", ACTIONS_URL, body.toString());
        if (text == null) throw new Exception("The site could not be reached.");
        JSONObject reply = new JSONObject(text);
        if (reply.has("error")) {
            String msg = reply.optString("error", "");
            throw new Exception(msg.isEmpty() ? "The site could not do that." : msg);
        }
        if (!reply.has("data")) throw new Exception("The site answered in a way this app does not understand.");
        return reply.getJSONObject("data");
    }
}
