/*
 * Keeps each mix's like count and this device's liked state in step between a remote tree read
 * through Rtdb and two local stores. One store is a SharedPreferences JSON map from mixId to this
 * device's entry key; the other is an in-memory count/liked cache guarded by CACHE_LOCK. like()
 * posts an entry and stores the returned key, unlike() deletes by that key, and both end with
 * fetchState(), which recounts the mix and rewrites both stores for it. bindCard() renders buttons
 * from the in-memory cache and starts a single whole-tree load through ensureLoaded(). On a
 * toggle, it writes the result into the cache and re-renders every button bound to that mix.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Per-card likes - a heart with a count, one per mixId.
 *
 * STORAGE
 *   /channel-stats/likes/<mixId>/<entryKey> = { deviceId, email, at }
 *
 * The count is the number of entries under the mixId. Whether this device
 * already liked the card is decided by an entry whose deviceId matches this
 * device; the entry key is cached locally in prefs so unlike() can delete it
 * without a fetch first.
 *
 * UNLIKE
 *   The device's own entry is deleted by the locally stored key and the count
 *   refetched. If that key is missing, the node is re-read to find this
 *   device's entry before deleting.
 */
public class Likes {

    private static final String NODE = "/channel-stats/likes";
    private static final String PREFS = "spacish_likes";
    /**
     * One JSON object string holds every mix's key, so each save reads, edits and rewrites the
     * whole map.
     */
    private static final String KEY_MINE = "my_like_keys";   // mixId -> this device's entry key

    /** mixId -> this device's entry key, persisted so unlike() doesn't need a fetch first. */
    private static JSONObject myKeys(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A missing value parses as "{}"; corrupt JSON or any failure yields a fresh empty
            // object, so callers always get a map.
            return new JSONObject(p.getString(KEY_MINE, "{}"));
        } catch (Throwable t) { return new JSONObject(); }
    }

    private static void saveMyKey(Context ctx, String mixId, String entryKey) {
        try {
            JSONObject o = myKeys(ctx);
            // Saving a null key removes the mapping; fetchState and deleteKey use this to record
            // "not liked".
            if (entryKey == null) o.remove(mixId);
            else o.put(mixId, entryKey);
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_MINE, o.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /** True if this device holds a locally cached like entry key for mixId. */
    public static boolean cachedLiked(Context ctx, String mixId) {
        try { return myKeys(ctx).has(mixId); } catch (Throwable t) { return false; }
    }

    /**
     * count is -1 when the read failed; myKey is non-null only when likedByMe is true.
     */
    public interface StateCallback { void onState(int count, boolean likedByMe, String myKey); }
    /**
     * ok false is paired with count -1 on every failure path except a failed pre-check fetch.
     */
    public interface ToggleCallback { void onDone(boolean ok, boolean likedByMe, int count); }

    /**
     * Fetches the current count and whether this device already likes mixId,
     * and rebuilds the local key cache for mixId from the node itself.
     * A failed or malformed response reports a count of -1.
     */
    public static void fetchState(final Context ctx, final String mixId, final StateCallback cb) {
        if (cb == null) return;
        // A null ctx or mixId is reported as a failed read, with no network call made.
        if (ctx == null || mixId == null) { cb.onState(-1, false, null); return; }
        // Read once before the request; a null id can match no entry, so mine stays false.
        final String myId = deviceId(ctx);
        Rtdb.get(NODE + "/" + Rtdb.encode(mixId), new Rtdb.StringCallback() {
            @Override public void onResult(String body) {
                int count = -1;
                boolean mine = false;
                String myKey = null;
                // null body == network/HTTP failure -> -1; an empty or "null" body is a real zero.
                try {
                    // For {"a":{..},"b":{..},"c":5}, count is 2 because "c" is not an object. If
                    // b's deviceId equals myId, mine is true and myKey is "b". Malformed JSON
                    // throws here and leaves count at -1.
                    if (body != null && !body.trim().isEmpty() && !"null".equals(body.trim())) {
                        JSONObject root = new JSONObject(body);
                        int n = 0;
                        Iterator<String> it = root.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            JSONObject entry = root.optJSONObject(key);
                            if (entry == null) continue;
                            n++;
                            // If several entries carry this device's id, the last one iterated
                            // becomes myKey.
                            if (myId != null && myId.equals(entry.optString("deviceId", ""))) {
                                mine = true;
                                myKey = key;
                            }
                        }
                        count = n;
                    } else if (body != null) {
                        count = 0;
                    }
                } catch (Throwable ignored) {
                }
                if (count >= 0) {
                    // Only a real read gets to rewrite this card's local cache -
                    // a failed fetch must not silently clear a like we can't actually see.
                    if (mine) saveMyKey(ctx, mixId, myKey);
                    else saveMyKey(ctx, mixId, null);
                    // The card cache is updated in the same guarded branch, so buttons only ever
                    // reflect a real read.
                    synchronized (CACHE_LOCK) {
                        cacheCounts.put(mixId, count);
                        if (mine) cacheMine.add(mixId); else cacheMine.remove(mixId);
                    }
                }
                // Fires for every outcome, including -1, and a throwing callback is swallowed.
                try { cb.onState(count, mine, myKey); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Adds this device's like for mixId. If a local entry key already exists,
     * no new entry is posted; the state is refetched instead.
     */
    public static void like(final Context ctx, final String mixId, final ToggleCallback cb) {
        if (ctx == null || mixId == null) { if (cb != null) cb.onDone(false, false, -1); return; }
        // With a key already cached, no second entry is posted; the reply mirrors the server, and
        // ok is true only if the read succeeded.
        if (cachedLiked(ctx, mixId)) { fetchState(ctx, mixId, new StateCallback() {
            @Override public void onState(int count, boolean mine, String key) {
                if (cb != null) cb.onDone(count >= 0, mine, count);
            }
        }); return; }
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", deviceId(ctx));
            String email = null;
            try { email = UserProfile.getEmail(ctx); } catch (Throwable ignored) {}
            body.put("email", email != null ? email : "");
            body.put("at", System.currentTimeMillis());
            Rtdb.post(NODE + "/" + Rtdb.encode(mixId), body.toString(), new Rtdb.StringCallback() {
                @Override public void onResult(String response) {
                    boolean ok = false;
                    if (response != null) {
                        try {
                            // The response's "name" field is taken as the new entry key; optString
                            // returns null when it is absent.
                            String k = new JSONObject(response).optString("name", null);
                            if (k != null && !k.isEmpty()) {
                                saveMyKey(ctx, mixId, k);
                                ok = true;
                            }
                        } catch (Throwable ignored) {}
                    }
                    // Without a stored key the like could not later be deleted by key, so this
                    // path reports failure.
                    if (!ok) {
                        if (cb != null) cb.onDone(false, false, -1);
                        return;
                    }
                    fetchState(ctx, mixId, new StateCallback() {
                        @Override public void onState(int count, boolean mine, String key) {
                            // Always reports liked and ok, even if the refetch failed; bindCard
                            // then keeps the old count but marks the mix liked.
                            if (cb != null) cb.onDone(true, true, count);
                        }
                    });
                }
            });
        } catch (Throwable t) { if (cb != null) cb.onDone(false, false, -1); }
    }

    /**
     * Deletes this device's own like entry for mixId. The entry key was stored
     * locally when like() succeeded; if that is missing, the node is
     * re-read to locate this device's entry instead of guessing a key.
     */
    public static void unlike(final Context ctx, final String mixId, final ToggleCallback cb) {
        if (ctx == null || mixId == null) { if (cb != null) cb.onDone(false, false, -1); return; }
        String key = null;
        try {
            JSONObject m = myKeys(ctx);
            if (m.has(mixId)) key = m.optString(mixId, null);
        } catch (Throwable ignored) {}
        // With no local key, fetchState both finds this device's entry and saves its key before
        // the delete.
        if (key == null || key.isEmpty()) {
            fetchState(ctx, mixId, new StateCallback() {
                @Override public void onState(int count, boolean mine, String k) {
                    // Nothing of ours is on the server, so the result is "not liked"; ok reflects
                    // only whether the read succeeded.
                    if (!mine || k == null) {
                        if (cb != null) cb.onDone(count >= 0, false, count);
                        return;
                    }
                    deleteKey(ctx, mixId, k, cb);
                }
            });
            return;
        }
        deleteKey(ctx, mixId, key, cb);
    }

    private static void deleteKey(final Context ctx, final String mixId, String key, final ToggleCallback cb) {
        Rtdb.delete(NODE + "/" + Rtdb.encode(mixId) + "/" + Rtdb.encode(key), new Rtdb.DoneCallback() {
            @Override public void onDone(boolean ok) {
                // The cached key is dropped only after a confirmed delete, so a failed delete can
                // be retried by the same key.
                if (ok) saveMyKey(ctx, mixId, null);
                // A failed delete reports the mix as still liked, so the button stays in its liked
                // state.
                if (!ok) { if (cb != null) cb.onDone(false, true, -1); return; }
                fetchState(ctx, mixId, new StateCallback() {
                    @Override public void onState(int count, boolean mine, String k) {
                        // Reports success and not liked even when the refetch count is -1, which
                        // leaves bindCard's old count in place.
                        if (cb != null) cb.onDone(true, false, count);
                    }
                });
            }
        });
    }

    private static String deviceId(Context ctx) {
        try { return Presence.deviceId(ctx); } catch (Throwable t) { return null; }
    }

    // ============================================================
    // CARD WIDGET SUPPORT
    // ============================================================

    /** One fetch per process populates every card's button state at once,
     *  instead of a round-trip per card. */
    private static final Object CACHE_LOCK = new Object();
    /**
     * A mix with no entry here has no known count and renders without a number.
     */
    private static final java.util.Map<String, Integer> cacheCounts = new java.util.HashMap<>();
    private static final java.util.Set<String> cacheMine = new java.util.HashSet<>();
    /**
     * cacheLoaded is set only after a successful whole-tree read, including an empty tree.
     * fetchInFlight stops parallel loads from overlapping.
     */
    private static boolean cacheLoaded = false;
    private static boolean fetchInFlight = false;
    /**
     * Weak keys let discarded buttons drop out. Each button maps to the mix it currently shows,
     * and a rebind overwrites the entry.
     */
    private static final java.util.Map<android.widget.Button, String> boundButtons = new java.util.WeakHashMap<>();

    /** Wires one like button on a card. Safe to call on every bind. */
    public static void bindCard(final Activity activity, final String mixId, final android.widget.Button btn) {
        if (activity == null || mixId == null || btn == null) return;
        // Rebinding a recycled button replaces its mix, so later refreshes reach only the card it
        // now shows.
        synchronized (CACHE_LOCK) { boundButtons.put(btn, mixId); }
        renderButton(mixId, btn);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                final boolean likedNow;
                // The direction comes from the in-memory cache at click time, not from the button
                // text.
                synchronized (CACHE_LOCK) { likedNow = cacheMine.contains(mixId); }
                // Stays disabled until the callback runs, which blocks a second toggle
                // mid-request.
                btn.setEnabled(false);
                ToggleCallback done = new ToggleCallback() {
                    @Override public void onDone(boolean ok, boolean likedByMe, int count) {
                        try {
                            btn.setEnabled(true);
                            // A failed toggle only re-enables the button; cache and text stay as
                            // they were.
                            if (!ok) return;
                            synchronized (CACHE_LOCK) {
                                // A count of -1 keeps the previously cached count.
                                if (count >= 0) cacheCounts.put(mixId, count);
                                if (likedByMe) cacheMine.add(mixId);
                                else cacheMine.remove(mixId);
                            }
                            refreshButtonsFor(mixId);
                        } catch (Throwable ignored) {}
                    }
                };
                if (likedNow) unlike(activity, mixId, done);
                else like(activity, mixId, done);
            }
        });
        ensureLoaded(activity);
    }

    private static void ensureLoaded(final Context ctx) {
        synchronized (CACHE_LOCK) {
            if (cacheLoaded || fetchInFlight) return;
            fetchInFlight = true;
        }
        // Reads the whole likes tree in one request instead of one request per card.
        Rtdb.get(NODE, new Rtdb.StringCallback() {
            @Override public void onResult(String body) {
                try {
                    if (body == null || body.trim().isEmpty() || "null".equals(body.trim())) {
                        // null body = network/HTTP failure; leave cacheLoaded false so the
                        // next card bind retries rather than caching a false empty.
                        if (body != null) synchronized (CACHE_LOCK) { cacheLoaded = true; }
                    } else {
                        // The tree is shaped mixId -> entryKey -> entry object.
                        String myId = deviceId(ctx);
                        JSONObject root = new JSONObject(body);
                        java.util.Iterator<String> it = root.keys();
                        synchronized (CACHE_LOCK) {
                            while (it.hasNext()) {
                                // For {"m1":{"k1":{"deviceId":X},"k2":{"deviceId":Y}}} with myId
                                // X, m1 gets a count of 2, is marked liked, and k1 is saved as its
                                // key.
                                String mixId = it.next();
                                JSONObject entries = root.optJSONObject(mixId);
                                int n = 0;
                                if (entries != null) {
                                    java.util.Iterator<String> dit = entries.keys();
                                    while (dit.hasNext()) {
                                        String entryKey = dit.next();
                                        JSONObject entry = entries.optJSONObject(entryKey);
                                        if (entry == null) continue;
                                        n++;
                                        if (myId != null && myId.equals(entry.optString("deviceId", ""))) {
                                            // This load only adds to cacheMine and never removes a
                                            // mix from it.
                                            cacheMine.add(mixId);
                                            // Also repair the on-device key cache, not just the
                                            // "liked" indicator, so unlike() can delete this entry
                                            // by its key.
                                            saveMyKey(ctx, mixId, entryKey);
                                        }
                                    }
                                }
                                // A mix whose value is not an object is cached with a count of 0.
                                cacheCounts.put(mixId, n);
                            }
                            cacheLoaded = true;
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    // Runs even after a parse error; cacheLoaded then stays false, so a later bind
                    // retries.
                    synchronized (CACHE_LOCK) { fetchInFlight = false; }
                }
                // Runs after every outcome, re-rendering all bound buttons from whatever the cache
                // now holds.
                refreshAllButtons();
            }
        });
    }

    private static void renderButton(String mixId, android.widget.Button btn) {
        try {
            Integer count; boolean mine;
            synchronized (CACHE_LOCK) {
                count = cacheCounts.get(mixId);
                mine = cacheMine.contains(mixId);
            }
            // With no known count, only the liked or unliked symbol is shown.
            if (count == null) { btn.setText(mine ? "\u2764\uFE0F" : "\uD83E\uDD0D"); return; }
            // For example, a liked mix with a count of 3 renders the liked symbol, a space, then
            // "3".
            btn.setText((mine ? "\u2764\uFE0F " : "\uD83E\uDD0D ") + count);
        } catch (Throwable ignored) {}
    }

    private static void refreshButtonsFor(String mixId) {
        try {
            java.util.List<android.widget.Button> copy;
            // The list is copied under the lock so rendering happens outside it. Each button's mix
            // is looked up again in case it was rebound in between.
            synchronized (CACHE_LOCK) { copy = new java.util.ArrayList<android.widget.Button>(boundButtons.keySet()); }
            for (android.widget.Button b : copy) {
                String id;
                synchronized (CACHE_LOCK) { id = boundButtons.get(b); }
                if (mixId.equals(id)) renderButton(mixId, b);
            }
        } catch (Throwable ignored) {}
    }

    private static void refreshAllButtons() {
        try {
            java.util.List<android.widget.Button> copy;
            synchronized (CACHE_LOCK) { copy = new java.util.ArrayList<android.widget.Button>(boundButtons.keySet()); }
            for (android.widget.Button b : copy) {
                String id;
                synchronized (CACHE_LOCK) { id = boundButtons.get(b); }
                // Buttons with no current mapping are skipped.
                if (id != null) renderButton(id, b);
            }
        } catch (Throwable ignored) {}
    }
}
