/*
 * Caches the hosted radio pool as a JSON file in internal storage and turns it into a lineup of
 * BundledRadio slots. refresh fetches the pool through PoolSync, writes it with savePool, and then
 * rereads it through loadPoolLineup to decide whether the pool is serving. When it is not, a
 * user-facing note is kept in shared preferences. getCachedPool parses the file on every call, so
 * loadPoolLineup and isPoolLive reflect the file's current contents. A static session flag lets
 * callers switch the pool lineup off.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud radio pool. The hosted pool (fetched through PoolSync) is cached in
 * filesDir/radio-pool.json and served as a BundledRadio lineup. When no usable
 * pool is cached, loadPoolLineup returns EMPTY and the bundled mixes play.
 */
public class PoolRadio {

    private static final String PREFS = "spacish_poolradio";
    private static final String KEY_NOTE = "last_note";
    private static final String POOL_FILE = "radio-pool.json";
    /** The live-radio download dir, cleared by pruneStaleDownloads. */
    private static final String LIVE_DIR = "radio_live";

    /** When set, loadPoolLineup returns an empty lineup until a refresh brings a fresh pool. */
    private static boolean poolDisabled = false;
    public static boolean isPoolDisabled() { return poolDisabled; }
    public static void disablePoolForSession() { poolDisabled = true; }

    /**
     * The cached pool as a BundledRadio lineup. EMPTY when the pool is disabled for
     * this session, not cached, or unreadable. Entries with neither a url nor a
     * scrambledUrl are dropped.
     */
    public static List<BundledRadio.Slot> loadPoolLineup(Context ctx) {
        List<BundledRadio.Slot> out = new ArrayList<BundledRadio.Slot>();
        // A new list is returned on every path, so callers may modify it.
        if (poolDisabled) return out;
        try {
            List<PoolSync.PoolMix> mixes = getCachedPool(ctx);
            // A missing, empty or unparsable file makes getCachedPool return null, which gives an
            // empty lineup.
            if (mixes == null) return out;
            for (PoolSync.PoolMix m : mixes) {
                // an entry without any url has nothing to play
                if ((m.url == null || m.url.trim().isEmpty())
                        && (m.scrambledUrl == null || m.scrambledUrl.trim().isEmpty())) continue;
                // slot path = the hosted file name, else "<videoId>.mp3"
                String idSource = (m.file != null && !m.file.isEmpty()) ? m.file : (m.videoId + ".mp3");
                // Every pool slot gets the same fixed 60 and null arguments; only the mix fields
                // vary.
                out.add(new BundledRadio.Slot(m.title, m.dj, idSource, 60, m.kind, null, m.url, m.scrambledUrl, m.videoId));
            }
        } catch (Throwable t) {
            // a corrupt cache degrades to an empty lineup
            return new ArrayList<BundledRadio.Slot>();
        }
        return out;
    }

    /** True when the pool would serve the lineup this session */
    public static boolean isPoolLive(Context ctx) {
        // Parses the cache file on every call. It is false whenever the lineup would be empty,
        // including while the pool is disabled.
        try { return !loadPoolLineup(ctx).isEmpty(); } catch (Throwable t) { return false; }
    }

    // ---- the cached pool (parsed from storage on demand) ----

    public static List<PoolSync.PoolMix> getCachedPool(Context ctx) {
        try {
            // Null means no file, no bytes read or a parse failure, while an empty JSON array
            // gives an empty list.
            File f = new File(ctx.getFilesDir(), POOL_FILE);
            if (!f.exists()) return null;
            FileInputStream in = new FileInputStream(f);
            // Only the r bytes returned by this single read call are decoded.
            byte[] b = new byte[(int) f.length()];
            int r = in.read(b);
            in.close();
            if (r <= 0) return null;
            JSONArray arr = new JSONArray(new String(b, 0, r, "UTF-8"));
            List<PoolSync.PoolMix> out = new ArrayList<PoolSync.PoolMix>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                PoolSync.PoolMix m = new PoolSync.PoolMix();
                m.id = o.optString("id", "");
                m.videoId = o.optString("videoId", "");
                // Missing fields take defaults, such as "Untitled mix", "Sample DJ" and kind
                // dancehall, so a partial entry still displays.
                m.title = o.optString("title", "Untitled mix");
                m.dj = o.optString("dj", "Sample DJ");
                m.url = o.optString("url", "");
                m.scrambledUrl = o.optString("scrambledUrl", ""); // entries without it read as empty
                // The hosted file name
                m.file = o.optString("file", "");
                m.kind = o.optString("kind", "dancehall");
                m.hostedAt = o.optLong("hostedAt", 0);
                // An entry is kept only with a non-empty id and at least one url. Unlike
                // loadPoolLineup, this check does not trim whitespace.
                if (!m.id.isEmpty() && (!m.url.isEmpty() || !m.scrambledUrl.isEmpty())) out.add(m);
            }
            return out;
        } catch (Throwable t) { return null; }
    }

    // ---- refresh ----

    /** done(ok, msg): ok = the pool lineup is serving; msg = the note to show, null when ok. */
    public interface RefreshCallback { void onDone(boolean ok, String msg); }

    /**
     * Fetch the hosted pool, cache it, and report whether the pool lineup is serving.
     * The callback is delivered on the main thread.
     */
    public static void refresh(final Context ctx, final RefreshCallback cb) {
        // The callback fires for every fetch result, including a null or empty pool. Cache and
        // note writes finish before the result is posted to the main thread.
        PoolSync.fetchPool(new PoolSync.PoolCallback() {
            @Override public void onPool(List<PoolSync.PoolMix> mixes) {
                String note = "Latest mixes not reached — playing the bundled mixes.";
                boolean served = false;
                try {
                    boolean ok = false;
                    // A null or empty fetch never calls savePool, so the previously cached file
                    // stays in place.
                    if (mixes != null && !mixes.isEmpty()) {
                        savePool(ctx, mixes);
                        // A fresh pool lifts a session disable. The saved file is reread rather
                        // than trusting the fetched list, so ok means the cache now yields at
                        // least one slot.
                        poolDisabled = false;
                        if (!loadPoolLineup(ctx).isEmpty()) {
                            ok = true;
                        }
                    }
                    if (!ok) {
                        // keep the previous note if there is one
                        String prior = lastNote(ctx);
                        if (prior == null || prior.isEmpty()) {
                            prior = "Latest mixes not reached — playing the bundled mixes.";
                        }
                        setLastNote(ctx, prior);
                        note = prior;
                    } else {
                        // An empty note in preferences marks the healthy state, while the callback
                        // receives null.
                        setLastNote(ctx, "");      // healthy once a pool actually loaded
                        note = null;
                    }
                    served = ok;
                } catch (Throwable t) { }
                if (cb == null) return;
                try {
                    final boolean doneOk = served;
                    final String doneNote = note;
                    // A main-looper Handler is created per refresh, so onDone always runs on the
                    // main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            try { cb.onDone(doneOk, doneNote); } catch (Throwable ignored) { }
                        }
                    });
                } catch (Throwable ignored) { }
            }
        });
    }

    public static String lastNote(Context ctx) {
        try { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NOTE, null); }
        catch (Throwable t) { return null; }
    }

    private static void setLastNote(Context ctx, String n) {
        try {
            // A null note is stored as an empty string, so lastNote returns null only when nothing
            // was ever stored or preferences fail.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_NOTE, n == null ? "" : n).apply();
        } catch (Throwable t) { }
    }

    private static void savePool(Context ctx, List<PoolSync.PoolMix> mixes) {
        try {
            JSONArray arr = new JSONArray();
            // Entries without either url are skipped. An entry with a null or empty id is still
            // written, but getCachedPool drops it on read.
            for (PoolSync.PoolMix m : mixes) {
                // a url-less mix is dropped at write time too, matching loadPoolLineup
                if ((m.url == null || m.url.trim().isEmpty())
                        && (m.scrambledUrl == null || m.scrambledUrl.trim().isEmpty())) continue;
                JSONObject o = new JSONObject();
                o.put("id", m.id);
                o.put("videoId", m.videoId);
                o.put("title", m.title);
                o.put("dj", m.dj);
                o.put("url", m.url);
                o.put("scrambledUrl", m.scrambledUrl == null ? "" : m.scrambledUrl);
                o.put("file", m.file); // hosted file name
                o.put("kind", m.kind);
                o.put("hostedAt", m.hostedAt);
                arr.put(o);
            }
            // MODE_PRIVATE output replaces the whole file, so the cache holds only the latest
            // saved pool.
            java.io.FileOutputStream out = ctx.openFileOutput(POOL_FILE, Context.MODE_PRIVATE);
            out.write(arr.toString().getBytes("UTF-8"));
            out.close();
        } catch (Throwable t) { /* best-effort cache */ }
    }

    /** Delete the files in the live-radio download dir, then the dir itself. */
    public static void pruneStaleDownloads(Context ctx) {
        // listFiles returns null for a missing directory, which ends early. Only plain files are
        // deleted, so a remaining subdirectory makes the final dir.delete fail.
        try {
            File dir = new File(ctx.getFilesDir(), LIVE_DIR);
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                if (!f.isFile()) continue;
                try { f.delete(); } catch (Throwable ignored) { }
            }
            dir.delete();
        } catch (Throwable t) { }
    }

}
