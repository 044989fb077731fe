/*
 * Lets an Unlimited member hype a mixtape at most once, up to FREE_PER_WEEK times a week, undo a
 * hype, and read public counts. Each hype is posted under the mixtape's database path. The push
 * key that comes back is kept in a per-email local record together with the week's count, and
 * unhype uses that key to delete the exact child. The local record is dropped whenever its week
 * stamp differs from WeekUtil.weekKey, so counts and hyped flags restart each week. Public counts
 * are computed here by keeping only children whose at is no earlier than WeekUtil.weekStartMs.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

// Hype — love a mixtape. One hype per mixtape per member email (mirrored locally so the
// flame stays out once you've hyped, and lets you UN-hype it again). Hypes are an
// Unlimited perk (FREE_PER_WEEK per week, week boundaries from WeekUtil). Hypes live in
// RTDB under /hypes/{mixtapeId}/{pushKey} as { deviceId, at }.
public class Hypes {

    /** Hypes per week for an Unlimited member. */
    public static final int FREE_PER_WEEK = 3;

    /**
     * Preferences file holding one JSON string under KEY_DATA that maps every email key to its
     * record.
     */
    private static final String PREFS = "spacish_hypes";
    // local mirror: { "<emailKey>": { "count": int, "week": weekKey,
    //                                 "mixes": { mixId: pushKey, ... } }, ... }
    private static final String KEY_DATA = "hypes_by_email";

    public interface CountCallback { void onCount(int count); } // -1 on failure
    /** All public hype counts for the CURRENT week (expired hypes don't count). */
    public interface WeekCountsCallback { void onCounts(Map<String, Integer> counts); } // null on failure

    // ---- local (per-email) persistence ----------------------------------------

    private static JSONObject recordFor(Context ctx, String email) {
        // Returns the stored record only when it was saved in the current week. A missing email, a
        // record from an earlier week or unreadable JSON all yield a fresh empty object, so
        // callers read count 0 and no mixes. The returned object is detached from storage, and
        // changes persist only through saveRecord.
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject all = new JSONObject(p.getString(KEY_DATA, "{}"));
            JSONObject r = all.optJSONObject(emailKey(email));
            if (r == null) return new JSONObject();
            if (!WeekUtil.weekKey().equals(r.optString("week", ""))) return new JSONObject(); // new week — reset
            return r;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    private static void saveRecord(Context ctx, String email, JSONObject record) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject all = new JSONObject(p.getString(KEY_DATA, "{}"));
            // Stamping the week on every save is what lets recordFor tell a stale record apart.
            // The whole map is re-read first so records for other emails are kept.
            record.put("week", WeekUtil.weekKey());
            all.put(emailKey(email), record);
            p.edit().putString(KEY_DATA, all.toString()).apply();
        } catch (Throwable ignored) {}
    }

    private static String emailKey(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    // ---- local queries --------------------------------------------------------

    /** Hypes this member may still give this week (FREE_PER_WEEK minus used). 0 if not Unlimited. */
    public static int remainingThisWeek(Context ctx) {
        try {
            if (!Unlimited.isActive(ctx)) return 0;
            // With count 2 this gives 1; a count above FREE_PER_WEEK still gives 0 through the
            // max.
            int used = recordFor(ctx, UserProfile.getEmail(ctx)).optInt("count", 0);
            return Math.max(0, FREE_PER_WEEK - used);
        } catch (Throwable e) { return 0; }
    }

    /** Does this member have a hype on this mixtape (= the flame stays out)? */
    public static boolean hasHyped(Context ctx, String mixtapeId) {
        try {
            // True only when this week's record for the current email lists the mixtape; a hype
            // from an earlier week no longer counts here.
            JSONObject mixes = recordFor(ctx, UserProfile.getEmail(ctx)).optJSONObject("mixes");
            return mixes != null && mixes.has(mixtapeId);
        } catch (Throwable e) { return false; }
    }

    // ---- the one flow ---------------------------------------------------------

    /**
     * Hype a mixtape. One hype per mixtape (re-hyping the same mixtape is not
     * allowed here — UN-hype first). cb(true) if the hype was recorded.
     */
    public static void hype(final Context ctx, final String mixtapeId, final Rtdb.DoneCallback cb) {
        if (ctx == null || mixtapeId == null) { if (cb != null) cb.onDone(false); return; }
        // Refuses without touching the network when the member is not Unlimited, has no hypes left
        // this week, or already holds a hype on this mixtape.
        if (!Unlimited.isActive(ctx) || remainingThisWeek(ctx) <= 0 || hasHyped(ctx, mixtapeId)) {
            if (cb != null) cb.onDone(false);
            return;
        }
        try {
            JSONObject v = new JSONObject();
            // Each hype child stores the device id and the post time in milliseconds; that time is
            // what the weekly counts filter on.
            v.put("deviceId", Presence.deviceId(ctx));
            v.put("at", System.currentTimeMillis());
            Rtdb.post("/hypes/" + Rtdb.encode(mixtapeId), v.toString(), new Rtdb.StringCallback() {
                public void onResult(String response) {
                    boolean recorded = false;
                    try {
                        if (response != null) {
                            // A realtime-database POST answers with the new child's generated key
                            // in name. Without it nothing is stored locally and cb gets false.
                            String pushKey = new JSONObject(response).optString("name", null);
                            if (pushKey != null && !pushKey.isEmpty()) {
                                String email = UserProfile.getEmail(ctx);
                                // The record is re-read inside the callback rather than captured
                                // earlier, so it reflects changes made while the post was in
                                // flight. The key is saved so unhype can delete this exact child.
                                JSONObject r = recordFor(ctx, email);
                                JSONObject mixes = r.optJSONObject("mixes");
                                if (mixes == null) { mixes = new JSONObject(); r.put("mixes", mixes); }
                                mixes.put(mixtapeId, pushKey);
                                r.put("count", r.optInt("count", 0) + 1);
                                saveRecord(ctx, email, r);
                                recorded = true;
                            }
                        }
                    } catch (Throwable ignored) {}
                    if (cb != null) cb.onDone(recorded);
                }
            });
        } catch (Throwable e) { if (cb != null) cb.onDone(false); }
    }

    /**
     * UN-hype: pull your hype off a mixtape; the weekly count goes back down by one.
     * cb reports whether the remote delete succeeded.
     */
    public static void unhype(final Context ctx, final String mixtapeId, final Rtdb.DoneCallback cb) {
        if (ctx == null || mixtapeId == null) { if (cb != null) cb.onDone(false); return; }
        try {
            JSONObject r = recordFor(ctx, UserProfile.getEmail(ctx));
            JSONObject mixes = r.optJSONObject("mixes");
            String pushKey = mixes == null ? null : mixes.optString(mixtapeId, null);
            // Without a stored push key there is nothing to delete, so cb gets false and no
            // request is sent.
            if (pushKey == null || pushKey.isEmpty()) { if (cb != null) cb.onDone(false); return; }

            Rtdb.delete("/hypes/" + Rtdb.encode(mixtapeId) + "/" + Rtdb.encode(pushKey),
                    new Rtdb.DoneCallback() {
                        public void onDone(boolean ok) {
                            // The local mapping is cleared and the count lowered only once the
                            // delete succeeded, so a failed one can be tried again. The count
                            // never goes below 0.
                            if (ok) try {
                                String email = UserProfile.getEmail(ctx);
                                JSONObject rec = recordFor(ctx, email);
                                JSONObject m = rec.optJSONObject("mixes");
                                if (m != null) m.remove(mixtapeId);
                                rec.put("count", Math.max(0, rec.optInt("count", 0) - 1));
                                saveRecord(ctx, email, rec);
                            } catch (Throwable ignored) {}
                            if (cb != null) cb.onDone(ok);
                        }
                    });
        } catch (Throwable e) { if (cb != null) cb.onDone(false); }
    }

    // ---- public counts --------------------------------------------------------

    /**
     * Fetch the public hype count for one mixtape — hypes given THIS week (older
     * hypes have expired). cb(-1) on failure.
     */
    public static void fetchCount(final String mixtapeId, final CountCallback cb) {
        if (cb == null) return;
        Rtdb.get("/hypes/" + Rtdb.encode(mixtapeId), new Rtdb.StringCallback() {
            public void onResult(String body) {
                // Starts at -1 so an exception in countThisWeek still reports failure; exceptions
                // thrown by cb itself are swallowed.
                int c = -1;
                try { c = countThisWeek(body); } catch (Throwable ignored) {}
                try { cb.onCount(c); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * One-shot fetch of EVERY mixtape's public hype count for this week. mixId -> count.
     */
    public static void fetchWeekCounts(final WeekCountsCallback cb) {
        if (cb == null) return;
        Rtdb.get("/hypes", new Rtdb.StringCallback() {
            public void onResult(String body) {
                Map<String, Integer> out = null;
                try {
                    // A null body is treated as a failed request and reported as null. An empty
                    // body or the literal null means no hypes exist at all, reported as an empty
                    // map.
                    if (body == null || body.trim().isEmpty() || "null".equals(body.trim())) {
                        out = (body == null) ? null : new HashMap<String, Integer>();
                    } else {
                        out = new HashMap<String, Integer>();
                        JSONObject root = new JSONObject(body);
                        long since = WeekUtil.weekStartMs();
                        Iterator<String> ids = root.keys();
                        while (ids.hasNext()) {
                            String mixId = ids.next();
                            JSONObject hypes = root.optJSONObject(mixId);
                            // Every mixtape node gets an entry, even when all its hypes are older
                            // than this week and the count is 0. A child without at reads as 0 and
                            // is skipped whenever weekStartMs is positive.
                            int c = 0;
                            if (hypes != null) {
                                Iterator<String> pushKeys = hypes.keys();
                                while (pushKeys.hasNext()) {
                                    JSONObject v = hypes.optJSONObject(pushKeys.next());
                                    // For example, a mixtape with three children, two of them
                                    // posted since the week began, gets 2.
                                    if (v != null && v.optLong("at", 0) >= since) c++;
                                }
                            }
                            out.put(mixId, c);
                        }
                    }
                } catch (Throwable ignored) { out = null; }
                try { cb.onCounts(out); } catch (Throwable ignored) {}
            }
        });
    }

    /** Count hype entries whose "at" falls within the current week. */
    private static int countThisWeek(String body) {
        // Null means the request failed (-1). An empty body or the literal null means the mixtape
        // has no hypes (0). Unparseable JSON also gives -1.
        if (body == null) return -1;
        String t = body.trim();
        if (t.isEmpty() || "null".equals(t)) return 0;
        try {
            JSONObject obj = new JSONObject(t);
            long since = WeekUtil.weekStartMs();
            int c = 0;
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                JSONObject v = obj.optJSONObject(keys.next());
                if (v != null && v.optLong("at", 0) >= since) c++;
            }
            return c;
        } catch (Exception e) { return -1; }
    }
}
