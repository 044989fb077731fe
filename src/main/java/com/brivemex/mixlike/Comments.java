/*
 * Text comments on mixes, kept in the realtime database under /comments/<mixId>/<pushKey> as
 * {name, text, deviceId, createdAt}. fetch lists one mix's comments, add posts a new one (shown at
 * once, there is no review), and fetchCounts counts the comments of every mix for the DJ page's
 * cards. Callbacks run once, on the main thread; a failed read gives null, an empty node an empty
 * list or map.
 */
package com.brivemex.mixlike;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Comments {

    private static final String PATH = "/comments";

    public static class Comment {
        public String id = "";
        public String name = "";
        public String text = "";
        public String deviceId = "";
        public long createdAt;
    }

    public interface CommentsCallback { void onComments(List<Comment> comments); }

    public interface DoneCallback { void onDone(boolean ok); }

    public interface CountsCallback { void onCounts(Map<String, Integer> counts); }

    private Comments() {}

    /** One mix's comments, oldest first. */
    public static void fetch(Context ctx, String mixId, final CommentsCallback cb) {
        Rtdb.get(PATH + "/" + Rtdb.encode(mixId), new Rtdb.StringCallback() {
            public void onResult(String body) {
                List<Comment> out = null;
                try {
                    JSONObject all = Rtdb.children(body);
                    out = new ArrayList<Comment>();
                    for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                        String key = it.next();
                        JSONObject o = all.optJSONObject(key);
                        if (o == null) continue;
                        Comment c = new Comment();
                        c.id = key;
                        c.name = o.optString("name", "Fan");
                        c.text = o.optString("text", "");
                        c.deviceId = o.optString("deviceId", "");
                        c.createdAt = o.optLong("createdAt", 0L);
                        out.add(c);
                    }
                    Collections.sort(out, new Comparator<Comment>() {
                        public int compare(Comment a, Comment b) {
                            return a.createdAt < b.createdAt ? -1 : (a.createdAt > b.createdAt ? 1 : 0);
                        }
                    });
                } catch (Throwable t) {
                    out = null;
                }
                cb.onComments(out);
            }
        });
    }

    /** Posts a comment under the mix; a blank name is stored as "Fan". */
    public static void add(Context ctx, String mixId, String name, String text, final DoneCallback cb) {
        try {
            JSONObject o = new JSONObject();
            o.put("name", (name == null || name.trim().isEmpty()) ? "Fan" : name.trim());
            o.put("text", text);
            o.put("deviceId", Presence.deviceId(ctx));
            o.put("createdAt", System.currentTimeMillis());
            Rtdb.post(PATH + "/" + Rtdb.encode(mixId), o.toString(), new Rtdb.StringCallback() {
                public void onResult(String body) {
                    cb.onDone(Rtdb.pushKey(body) != null);
                }
            });
        } catch (Throwable ignored) {}
    }

    /** mixId → number of comments on that mix. */
    public static void fetchCounts(final CountsCallback cb) {
        Rtdb.get(PATH, new Rtdb.StringCallback() {
            public void onResult(String body) {
                Map<String, Integer> counts = null;
                try {
                    JSONObject all = Rtdb.children(body);
                    counts = new HashMap<String, Integer>();
                    for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                        String mixId = it.next();
                        JSONObject mix = all.optJSONObject(mixId);
                        if (mix == null) continue;
                        int n = 0;
                        for (Iterator<String> k = mix.keys(); k.hasNext(); ) {
                            if (mix.optJSONObject(k.next()) != null) n++;
                        }
                        counts.put(mixId, n);
                    }
                } catch (Throwable t) {
                    counts = null;
                }
                cb.onCounts(counts);
            }
        });
    }
}
