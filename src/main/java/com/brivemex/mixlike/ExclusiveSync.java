/*
 * The Exclusive Mixes and Extra Drops: fetchExclusives reads the drops from the site, and
 * mergeExclusives upserts them into the library under their server ids as the DJ's extra drops
 * (a cover already fetched for a drop is kept) and stores their id signature, the same way
 * PoolSync does for the pool. reportPlayAsync tells the site a drop was played, which counts the
 * play and adds it to the member's history.
 */
package com.brivemex.mixlike;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ExclusiveSync {

    private static final String KEY_DROPS_SIG = "drops_sig";

    public interface ExclusiveCallback { void onExclusives(List<ExclusiveDrop> drops); }

    /** One drop; addedAt is its publish time, playCount -1 when unknown. */
    public static class ExclusiveDrop {
        public String id;
        public String title;
        public String dj;
        public String url;
        public String scrambledUrl;
        public String file;
        public String artworkUrl;
        public boolean premiumOnly;
        public boolean subscriberOnly;
        public long addedAt;
        public long playCount;
    }

    private ExclusiveSync() {}

    /** Hands the drops to cb on the main thread; null when the site was not reached. */
    public static void fetchExclusives(final ExclusiveCallback cb) {
        PoolSync.fetchList("listExclusiveDrops", "drops", new PoolSync.ListCallback() {
            public void onList(List<JSONObject> entries) {
                if (cb == null) return;
                List<ExclusiveDrop> out = entries == null ? null : new ArrayList<ExclusiveDrop>();
                for (int i = 0; out != null && i < entries.size(); i++) {
                    JSONObject o = entries.get(i);
                    ExclusiveDrop d = new ExclusiveDrop();
                    d.id = o.optString("id", "");
                    d.title = o.optString("title", "");
                    d.dj = o.optString("dj", "");
                    d.url = o.optString("url", "");
                    d.scrambledUrl = o.optString("scrambledUrl", "");
                    d.file = o.optString("file", "");
                    d.artworkUrl = o.optString("artworkUrl", "");
                    d.premiumOnly = o.optBoolean("premiumOnly", false);
                    d.subscriberOnly = o.optBoolean("subscriberOnly", false);
                    d.addedAt = o.optLong("addedAt", 0L);
                    d.playCount = o.optLong("playCount", -1L);
                    out.add(d);
                }
                cb.onExclusives(out);
            }
        });
    }

    public static String storedExclusiveSignature(Context ctx) {
        return PoolSync.storedSignature(ctx, KEY_DROPS_SIG);
    }

    /** Merges the drops into the library; true when the library changed. */
    public static boolean mergeExclusives(Context ctx, List<ExclusiveDrop> fresh) {
        if (fresh == null || fresh.isEmpty()) return false;
        List<Mixtape> list = MixtapeStore.load(ctx);
        String before = PoolSync.snapshot(list);
        List<String> ids = new ArrayList<String>();
        for (ExclusiveDrop d : fresh) {
            Mixtape m = PoolSync.upsert(list, d.id, d.addedAt);
            m.title = d.title;
            m.dj = d.dj;
            m.remoteUrl = d.url;
            m.scrambledUrl = d.scrambledUrl;
            m.remoteFile = d.file;
            m.artworkUrl = d.artworkUrl;
            m.premiumOnly = d.premiumOnly;
            m.subscriberOnly = d.subscriberOnly;
            m.extraDrop = true;
            m.isDon = true;
            if (d.playCount >= 0) m.playCount = d.playCount;
            ids.add(d.id);
        }
        return PoolSync.keep(ctx, list, before, KEY_DROPS_SIG, ids);
    }

    /** Reports one play of the drop on a worker thread; every failure is ignored. */
    public static void reportPlayAsync(Context ctx, final String dropId) {
        try {
            if (dropId == null || dropId.trim().isEmpty()) return;
            final Context app = ctx.getApplicationContext();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        JSONObject args = new JSONObject();
                        args.put("dropId", dropId);
                        args.put("deviceId", Presence.deviceId(app));
                        String email = VideoMixes.memberEmail(app);
                        args.put("email", email.isEmpty() ? JSONObject.NULL : email);
                        VideoMixes.postAction("reportDropPlay", args);
                    } catch (Throwable ignored) {}
                }
            }).start();
        } catch (Throwable ignored) {}
    }
}
