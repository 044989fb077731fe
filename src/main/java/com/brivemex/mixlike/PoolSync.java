/*
 * The hosted radio pool ("Latest mixes"): fetchPool reads it from the site in the site's order,
 * and mergePool upserts it into the library as the DJ's pool mixes (placed by poolOrder; mixes
 * that left the pool are unplaced) and stores the pool's id signature, "a|b|", which the DJ page
 * compares to skip a merge. fetchList, storedSignature, upsert and keep serve ExclusiveSync too.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class PoolSync {

    private static final String PREFS = "spacish_sync";
    private static final String KEY_POOL_SIG = "pool_sig";

    public interface PoolCallback { void onPool(List<PoolMix> mixes); }

    /** One hosted mix; url is the plain audio, scrambledUrl the scrambled copy, file its name. */
    public static class PoolMix {
        public String id;
        public String videoId;
        public String title;
        public String dj;
        public String url;
        public String scrambledUrl;
        public String file;
        public String kind;
        public long hostedAt;
    }

    interface ListCallback { void onList(List<JSONObject> entries); }

    private PoolSync() {}

    /** Hands the pool to cb on the main thread; null when the site was not reached. */
    public static void fetchPool(final PoolCallback cb) {
        fetchList("getRadioPool", "pool", new ListCallback() {
            public void onList(List<JSONObject> entries) {
                if (cb == null) return;
                List<PoolMix> out = entries == null ? null : new ArrayList<PoolMix>();
                for (int i = 0; out != null && i < entries.size(); i++) {
                    JSONObject o = entries.get(i);
                    PoolMix m = new PoolMix();
                    m.id = o.optString("id", "");
                    m.videoId = o.optString("videoId", "");
                    m.title = o.optString("title", "");
                    m.dj = o.optString("dj", "");
                    m.url = o.optString("url", "");
                    m.scrambledUrl = o.optString("scrambledUrl", "");
                    m.file = o.optString("file", "");
                    m.kind = o.optString("kind", "");
                    m.hostedAt = o.optLong("hostedAt", 0L);
                    out.add(m);
                }
                cb.onPool(out);
            }
        });
    }

    public static String storedPoolSignature(Context ctx) {
        return storedSignature(ctx, KEY_POOL_SIG);
    }

    /** Merges the pool into the library; true when the library changed. */
    public static boolean mergePool(Context ctx, List<PoolMix> fresh) {
        if (fresh == null || fresh.isEmpty()) return false;
        List<Mixtape> list = MixtapeStore.load(ctx);
        String before = snapshot(list);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < fresh.size(); i++) {
            PoolMix pm = fresh.get(i);
            Mixtape m = upsert(list, pm.id, pm.hostedAt);
            m.title = pm.title;
            m.dj = pm.dj;
            if (pm.videoId != null && !pm.videoId.trim().isEmpty()) {
                m.link = "https://www.youtube.com/watch?v=" + pm.videoId.trim();
            }
            m.remoteUrl = pm.url;
            m.scrambledUrl = pm.scrambledUrl;
            m.remoteFile = pm.file;
            m.inPool = true;
            m.poolOrder = i;
            m.isDon = true;
            ids.add(pm.id);
        }
        for (Mixtape m : list) {
            if (m.inPool && !ids.contains(m.id)) {
                m.inPool = false;
                m.poolOrder = -1;
            }
        }
        return keep(ctx, list, before, KEY_POOL_SIG, ids);
    }

    // Fetches the array under key in the action's reply on a worker thread and hands its entries
    // that have an id to cb on the main thread: null when the site was not reached.
    static void fetchList(final String action, final String key, final ListCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                List<JSONObject> entries = null;
                try {
                    JSONArray items = VideoMixes.postAction(action, new JSONObject()).getJSONArray(key);
                    entries = new ArrayList<JSONObject>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.optJSONObject(i);
                        if (o != null && !o.optString("id", "").isEmpty()) entries.add(o);
                    }
                } catch (Throwable ignored) {}
                final List<JSONObject> got = entries;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try { cb.onList(got); } catch (Throwable ignored) {}
                    }
                });
            }
        }).start();
    }

    static String storedSignature(Context ctx, String key) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    // The library's mix with the id, or a new one added to it; a known server time becomes addedAt.
    static Mixtape upsert(List<Mixtape> list, String id, long addedAt) {
        Mixtape m = MixtapeStore.find(list, id);
        if (m == null) {
            m = new Mixtape();
            m.id = id;
            m.link = "";
            list.add(m);
        }
        if (addedAt > 0) m.addedAt = addedAt;
        return m;
    }

    static String snapshot(List<Mixtape> list) {
        StringBuilder sb = new StringBuilder();
        for (Mixtape m : list) sb.append(m.toJson()).append('\n');
        return sb.toString();
    }

    // Saves the library when it differs from before, and stores the ids' signature either way.
    static boolean keep(Context ctx, List<Mixtape> list, String before, String key, List<String> ids) {
        boolean changed = !before.equals(snapshot(list));
        if (changed) MixtapeStore.save(ctx, list);
        StringBuilder sig = new StringBuilder();
        for (String id : ids) sig.append(id).append("|");
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, sig.toString()).apply();
        return changed;
    }
}
