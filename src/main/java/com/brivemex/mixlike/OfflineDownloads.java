/*
 * Saves a mix's audio into an app-private offline folder, XOR-scrambled by byte offset, and keeps
 * a JSON registry of saved mixes so they can be listed, checked and deleted. onDownloadTapped
 * checks Premium, downloadability and duplicate state, then marks the mix id in the shared
 * in-memory downloading set. It then hands off to download, which streams into a .tmp file on a
 * background thread, renames it into place, rewrites the registry, and posts the result to the
 * main thread, where the mark is cleared. A mix counts as saved only with both a non-empty audio
 * file and a registry row. Registry errors are swallowed, so failures read as an empty list.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OfflineDownloads — Premium users can download a mix to this phone and
 * replay it with no internet.
 *
 *   • Downloading is a Premium feature — free users get the normal upsell.
 *   • Only mixes that ship their own audio (Mixtape.hasDownloadableAudio)
 *     can be saved; YouTube-streamed picks stay stream-only and say so.
 *   • Downloads are scrambled with ScrambleProxy.xorInPlace, so the file on
 *     disk is *.scr. Audio that already comes from a scrambled url is saved
 *     as-is.
 *
 * Storage: app-private files dir. Audio I/O is streamed in chunks.
 */
public class OfflineDownloads {

    /**
     * The registry lives directly in getFilesDir, not inside DIR, which matches where
     * openFileOutput in saveMeta writes it.
     */
    private static final String META_FILE = "offline.json";
    private static final String DIR = "offline";

    // One row per downloaded mix, persisted in META_FILE.
    public static class Entry {
        public String id, title, dj;
        public long bytes, downloadedAt;
    }

    // ── Paths ──────────────────────────────────────────────────────────
    private static String safeId(String id) {
        // Maps an id to a file-name-safe stem: every character outside A-Z, a-z, 0-9, '-' and '_'
        // becomes '_', so "my mix!" gives "my_mix_". Different ids such as "a b" and "a.b"
        // therefore map to the same file.
        if (id == null) return "mix";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') || c == '-' || c == '_') out.append(c);
            else out.append('_');
        }
        // Keeps a zero-length id from producing the bare name ".scr".
        if (out.length() == 0) out.append("mix");
        return out.toString();
    }

    /**
     * Only computes the path and creates nothing; download calls mkdirs before writing.
     */
    public static File fileFor(Context ctx, String mixId) {
        File dir = new File(ctx.getFilesDir(), DIR);
        return new File(dir, safeId(mixId) + ".scr");
    }

    public static boolean isDownloaded(Context ctx, String mixId) {
        try {
            File f = fileFor(ctx, mixId);
            // A zero-length file counts as not downloaded even if a registry row exists.
            if (!f.exists() || f.length() <= 0) return false;
            // A null id never matches, so it is never reported as downloaded.
            for (Entry e : list(ctx)) if (mixId != null && mixId.equals(e.id)) return true;
            return false;
        } catch (Throwable t) { return false; }
    }

    public static boolean isDownloading(String mixId) {
        // Every access to the set is synchronized on the set itself.
        synchronized (downloading) { return downloading.contains(mixId); }
    }
    /**
     * Held only in memory, so marks vanish with the process and an interrupted download is not
     * resumed.
     */
    private static final Set<String> downloading = new HashSet<>();

    // ── Registry (stored in app-private files dir) ─────────────────────
    public static List<Entry> list(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            File meta = new File(ctx.getFilesDir(), META_FILE);
            if (!meta.exists()) return out;
            FileInputStream in = new FileInputStream(meta);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1) bos.write(b, 0, n);
            in.close();
            // Malformed JSON throws here and is caught below, so the result is an empty list.
            JSONArray arr = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Entry e = new Entry();
                e.id = o.optString("id", "");
                e.title = o.optString("title", "Untitled mix");
                e.dj = o.optString("dj", "");
                e.bytes = o.optLong("bytes", 0);
                e.downloadedAt = o.optLong("downloadedAt", 0);
                // Skip registry rows whose audio file is gone (self-healing).
                if (!e.id.isEmpty() && fileFor(ctx, e.id).exists()) out.add(e);
            }
        } catch (Throwable ignored) {}
        // newest first
        for (int i = 0; i < out.size(); i++)
            for (int j = i + 1; j < out.size(); j++)
                if (out.get(j).downloadedAt > out.get(i).downloadedAt) {
                    // Swaps whenever a later row is newer, sorting by downloadedAt descending;
                    // times 5, 9, 7 come out as 9, 7, 5.
                    Entry t = out.get(i); out.set(i, out.get(j)); out.set(j, t);
                }
        return out;
    }

    private static boolean saveMeta(Context ctx, List<Entry> entries) {
        try {
            JSONArray arr = new JSONArray();
            for (Entry e : entries) {
                JSONObject o = new JSONObject();
                o.put("id", e.id); o.put("title", e.title); o.put("dj", e.dj);
                o.put("bytes", e.bytes); o.put("downloadedAt", e.downloadedAt);
                arr.put(o);
            }
            // MODE_PRIVATE replaces the whole file, so callers must pass the full list, as built
            // by list().
            FileOutputStream out = ctx.openFileOutput(META_FILE, Context.MODE_PRIVATE);
            out.write(arr.toString().getBytes("UTF-8"));
            out.close();
            return true;
        } catch (Throwable ignored) { return false; }
    }

    public static void delete(Context ctx, String mixId) {
        try {
            File f = fileFor(ctx, mixId);
            if (f.exists()) f.delete();
            // Uses the same ".scr.tmp" name that download writes to, so a partial file from a
            // failed or running download is removed as well.
            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
            if (tmp.exists()) tmp.delete();
            synchronized (OfflineDownloads.class) {
                List<Entry> all = list(ctx);
                boolean changed = false;
                for (int i = all.size() - 1; i >= 0; i--)
                    if (mixId != null && mixId.equals(all.get(i).id)) { all.remove(i); changed = true; }
                if (changed) saveMeta(ctx, all);
            }
        } catch (Throwable ignored) {}
    }

    // ── Policy gate + download ─────────────────────────────────────────
    /** Download tapped — gate on Premium, validate downloadability, download. */
    public static void onDownloadTapped(final Activity act, final Mixtape mix,
                                        final Runnable onStateChanged) {
        if (act == null || mix == null) return;
        // Free users only get the upsell toast and the subscribe screen; nothing is marked or
        // downloaded.
        if (!Unlimited.hasPremium(act)) {
            Toast.makeText(act, "Offline downloads are Premium — $12.99/month, no commercials.", Toast.LENGTH_LONG).show();
            Intent i = new Intent(act, SubscribeActivity.class);
            i.putExtra("tier", 2);
            i.putExtra("term", 1);
            act.startActivity(i); return;
        }
        if (!mix.hasDownloadableAudio()) {
            Toast.makeText(act, "This mix streams from YouTube — no offline download for it yet.", Toast.LENGTH_LONG).show();
            return;
        }
        // Checked before the in-progress test, so a finished mix always reports as already
        // downloaded.
        if (isDownloaded(act, mix.id)) {
            Toast.makeText(act, "Already downloaded — find it in Downloads.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isDownloading(mix.id)) {
            Toast.makeText(act, "Already downloading — keep the app open while it saves.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Marked before the thread starts, so a second tap during the download takes the
        // in-progress branch above.
        synchronized (downloading) { downloading.add(mix.id); }
        if (onStateChanged != null) onStateChanged.run();
        Toast.makeText(act, "Downloading " + mix.title + " — keep the app open while it saves.", Toast.LENGTH_LONG).show();
        // The background work gets the application context, while the callback keeps using act for
        // its toasts.
        download(act.getApplicationContext(), mix, new DownloadCallback() {
            public void onDone(boolean ok, String message) {
                // Runs on the main thread through download's post and clears the mark whether or
                // not the download succeeded.
                synchronized (downloading) { downloading.remove(mix.id); }
                try { Toast.makeText(act, message, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
                if (onStateChanged != null) try { onStateChanged.run(); } catch (Throwable ignored) {}
            }
        });
    }

    public interface DownloadCallback { void onDone(boolean ok, String message); }

    /**
     * Background download. Reads the audio (remote url, or the bundled asset),
     * scrambles it unless it already comes scrambled, writes to a temp file,
     * and only then promotes it — so a half-downloaded file never reads as saved.
     */
    public static void download(final Context ctx, final Mixtape mix, final DownloadCallback cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() { public void run() {
            boolean ok = false; String message = null;
            File dir = new File(ctx.getFilesDir(), DIR);
            // Writing to a separate temp name means fileFor never points at a partial file while
            // bytes are still arriving.
            File tmp = new File(dir, safeId(mix.id) + ".scr.tmp");
            File out = fileFor(ctx, mix.id);
            try {
                dir.mkdirs();
                // A non-blank scrambledUrl wins over remoteUrl; the bundled asset is used only
                // when both are blank.
                String url = (mix.scrambledUrl != null && !mix.scrambledUrl.trim().isEmpty())
                        ? mix.scrambledUrl : mix.remoteUrl;
                if (url != null && !url.trim().isEmpty()) {
                    // XOR is keyed by the absolute byte offset in the file.
                    long pos = 0;
                    HttpURLConnection c = null; InputStream in = null; FileOutputStream fo = null;
                    try {
                        c = (HttpURLConnection) new URL(url.trim()).openConnection();
                        c.setInstanceFollowRedirects(true);
                        c.setConnectTimeout(15000); c.setReadTimeout(30000);
                        c.setRequestProperty("User-Agent", "Spacish/2.11.0");
                        c.setRequestProperty("Accept", "audio/mpeg, */*");
                        int code = c.getResponseCode();
                        // Both a full response (200) and a partial-content response (206) are
                        // accepted; any other code goes to the failure path.
                        if (code != 200 && code != 206) throw new Exception("server said " + code);
                        in = c.getInputStream();
                        fo = new FileOutputStream(tmp);
                        byte[] buf = new byte[32768]; int n;
                        while ((n = in.read(buf)) != -1) {
                            // Bytes from scrambledUrl are written unchanged. Other bytes are XORed
                            // at their running offset: after a full 32768-byte read the next chunk
                            // starts at pos 32768, and a short read advances pos by just n.
                            if (!(mix.scrambledUrl != null && !mix.scrambledUrl.trim().isEmpty()))
                                ScrambleProxy.xorInPlace(buf, 0, n, pos);   // never double-scramble a proxy url
                            fo.write(buf, 0, n); pos += n;
                        }
                        fo.flush();
                        // Anything under 1,048,576 bytes is rejected, and the outer catch then
                        // deletes the temp file.
                        if (tmp.length() < 1024 * 1024) throw new Exception("download too small to be the mix");
                    } finally {
                        if (in != null) try { in.close(); } catch (Exception ignored) {}
                        if (fo != null) try { fo.close(); } catch (Exception ignored) {}
                        if (c != null) c.disconnect();
                    }
                } else if (mix.assetFile != null && !mix.assetFile.trim().isEmpty()) {
                    InputStream in = null; FileOutputStream fo = null;
                    try {
                        in = ctx.getAssets().open("radio/" + mix.assetFile.trim());
                        fo = new FileOutputStream(tmp);
                        long pos = 0; byte[] buf = new byte[32768]; int n;
                        while ((n = in.read(buf)) != -1) {
                            ScrambleProxy.xorInPlace(buf, 0, n, pos);
                            fo.write(buf, 0, n); pos += n;
                        }
                        fo.flush();
                        // Bundled audio uses a smaller floor of 1024 bytes.
                        if (tmp.length() < 1024) throw new Exception("bundled audio too small");
                    } finally {
                        if (in != null) try { in.close(); } catch (Exception ignored) {}
                        if (fo != null) try { fo.close(); } catch (Exception ignored) {}
                    }
                } else {
                    throw new Exception("no audio to download");
                }
                // Promote the temp file.
                if (out.exists()) out.delete();
                if (!tmp.renameTo(out)) throw new Exception("could not save the download");
                // Record it. The registry is read and rewritten under one lock, so downloads that
                // finish together each keep their row.
                synchronized (OfflineDownloads.class) {
                    List<Entry> all = list(ctx);
                    // Drops any earlier row for this id, so a re-download leaves exactly one row.
                    for (int i = all.size() - 1; i >= 0; i--)
                        if (mix.id.equals(all.get(i).id)) all.remove(i);
                    Entry e = new Entry();
                    e.id = mix.id; e.title = mix.title; e.dj = mix.dj;
                    // The size is taken from the promoted file, so it reflects the scrambled bytes
                    // actually stored.
                    e.bytes = out.length(); e.downloadedAt = System.currentTimeMillis();
                    all.add(e);
                    if (!saveMeta(ctx, all)) throw new Exception("could not record the download");
                }
                ok = true; message = "Downloaded — " + mix.title + " is in Downloads, ready offline.";
            } catch (Throwable t) {
                // Any failure, including a failed rename, removes the temp file and yields one
                // generic message.
                try { if (tmp.exists()) tmp.delete(); } catch (Exception ignored) {}
                message = "Could not download " + mix.title + " — check your connection and try again.";
            }
            // Copies the results into finals so the posted Runnable can capture them.
            final boolean doneOk = ok; final String doneMsg = message;
            main.post(new Runnable() { public void run() {
                // The callback runs on the main looper, and anything it throws is swallowed.
                try { cb.onDone(doneOk, doneMsg); } catch (Throwable ignored) {}
            }});
        }}).start();
    }
}
