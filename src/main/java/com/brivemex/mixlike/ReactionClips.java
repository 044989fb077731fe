/*
 * Handles short video reaction clips: it copies picked or recorded videos into an app-private
 * clips folder, stores their metadata in a realtime database under one path, lists and moderates
 * that metadata, and exports a clip into the device's Downloads. Local files are named after the
 * clip id, so submitClip renames the draft file once the database returns the new key, and later
 * downloads find the file by that id. Results come back through callbacks; downloadToPhone and
 * retryPendingUploads work on their own thread and post results to the main thread. Nothing here
 * uploads clip files, and submitClip always marks them local-only.
 */
package com.brivemex.mixlike;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Reaction clips: local copies in app storage, metadata under /reaction-clips
 * in the realtime database, and saving clips to Downloads.
 *
 *   - submitClip(): metadata as status "pending"
 *   - fetchForMix() / fetchPending() / setStatus(): GET / PATCH on the same path
 *   - downloadToPhone(): copies a clip into Downloads
 *
 * Storage upload is not part of this build; clips stay on the phone.
 */
public class ReactionClips {

    private static final String CLIPS_PATH = "/reaction-clips";
    public static final String CLIP_DIR = "clips";
    public static final int MAX_SECONDS = 30;

    public static final String STORAGE_WAITING_NOTE =
        "Waiting on storage setup — the clip stays on your phone until then.";

    private static final String STORAGE_BUCKET = "your-project-id.appspot.com";

    public static class Clip {
        public String id = "";
        public String mixId = "";
        public String name = "";
        public String deviceId = "";
        public long createdAt = 0;
        /**
         * These defaults match what fromJson uses for missing fields, so a new Clip and a sparse
         * database entry look the same.
         */
        public String status = "pending";
        public String remoteUrl = "";
        public boolean localOnly = true;
        public long durationMs = 0;
        public String localPath = "";
    }

    public interface ClipsCallback { void onClips(List<Clip> clips); }
    /**
     * ok is true only on success; note is a message for the user in either case.
     */
    public interface SimpleCallback { void onDone(boolean ok, String note); }

    // --- local file helpers -------------------------------------------------

    public static File localFile(Context ctx, String clipId) {
        // Null inputs give null instead of a path; an id of "abc" maps to clips/clip-abc.mp4, and
        // the folder is not created here.
        if (ctx == null || clipId == null) return null;
        File dir = new File(ctx.getFilesDir(), CLIP_DIR);
        return new File(dir, "clip-" + clipId + ".mp4");
    }

    /** Copy a picked/recorded file into app-private storage. */
    public static boolean storeLocalCopy(Context ctx, String clipId, Uri source) {
        if (ctx == null || clipId == null || source == null) return false;
        try {
            InputStream in = ctx.getContentResolver().openInputStream(source);
            // A provider may return no stream, which counts as failure.
            if (in == null) return false;
            File out = localFile(ctx, clipId);
            // The clips folder is created on demand before copying.
            out.getParentFile().mkdirs();
            // copyStream closes the input stream in every case.
            return copyStream(in, out);
        } catch (Throwable t) { return false; }
    }

    public static boolean storeLocalCopy(Context ctx, String clipId, File source) {
        try {
            // A missing source file returns false without creating anything.
            if (ctx == null || clipId == null || source == null || !source.exists()) return false;
            File out = localFile(ctx, clipId);
            out.getParentFile().mkdirs();
            return copyStream(new FileInputStream(source), out);
        } catch (Throwable t) { return false; }
    }

    /**
     * On failure the partly written file stays in place and false is returned.
     */
    private static boolean copyStream(InputStream in, File out) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
            os.flush();
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
            try { if (os != null) os.close(); } catch (Throwable ignored) {}
        }
    }

    /** Read a clip's duration in ms from its file, -1 when unknown. */
    public static long durationMs(File f) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(f.getAbsolutePath());
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is stored as a decimal string in milliseconds; a missing key, a file
            // that will not open or text that will not parse all give -1.
            return d != null ? Long.parseLong(d) : -1;
        } catch (Throwable t) {
            return -1;
        } finally {
            // release runs in every case to free the retriever's native resources.
            try { mmr.release(); } catch (Throwable ignored) {}
        }
    }

    public static long durationMs(Context ctx, Uri uri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Works like the file version but opens the content Uri through the context's
            // resolver.
            mmr.setDataSource(ctx, uri);
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d != null ? Long.parseLong(d) : -1;
        } catch (Throwable t) {
            return -1;
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
        }
    }

    // --- RTDB ---------------------------------------------------------------

    /**
     * Save clip metadata as status "pending". On success the new key becomes
     * the clip id and the local draft file is renamed to match it.
     */
    public static void submitClip(final Context ctx, final Clip clip, final SimpleCallback cb) {
        try {
            // Only these fields are sent: id and localPath stay out, and status,
            // remoteUrl and localOnly are set to their not-uploaded values whatever the Clip
            // holds.
            JSONObject n = new JSONObject();
            n.put("mixId", clip.mixId);
            n.put("name", clip.name);
            n.put("deviceId", clip.deviceId);
            n.put("createdAt", clip.createdAt);
            n.put("status", "pending");
            n.put("remoteUrl", "");
            n.put("localOnly", true);
            n.put("durationMs", clip.durationMs);

            Rtdb.post(CLIPS_PATH, n.toString(), new Rtdb.StringCallback() {
                @Override public void onResult(String json) {
                    try {
                        // A null answer from Rtdb is treated as a failed request, and the clip
                        // remains only on the phone.
                        if (json == null) {
                            if (cb != null) cb.onDone(false,
                                "Could not reach Spacish — the clip is saved on your phone, try again later.");
                            return;
                        }
                        // The response's "name" field carries the key the database generated; a
                        // missing or empty key is handled like no answer.
                        String newId = new JSONObject(json).optString("name", "");
                        if (newId.isEmpty()) {
                            if (cb != null) cb.onDone(false,
                                "Could not reach Spacish — the clip is saved on your phone, try again later.");
                            return;
                        }
                        // The Clip passed in is updated in place, so the caller holds the database
                        // id after success.
                        clip.id = newId;
                        File draft = new File(new File(ctx.getFilesDir(), CLIP_DIR), "clip-draft.mp4");
                        File keep = localFile(ctx, newId);
                        // The draft is moved only when no file exists yet for the new id, so an
                        // existing copy is never overwritten; success is reported whether or not
                        // the rename happened.
                        if (draft.exists() && !keep.exists()) {
                            try { draft.renameTo(keep); } catch (Throwable ignored) {}
                        }
                        if (cb != null) cb.onDone(true, "Sent to Milo for review.");
                    } catch (Throwable t) {
                        if (cb != null) cb.onDone(false,
                            "Could not reach Spacish — the clip is saved on your phone, try again later.");
                    }
                }
            });
        } catch (Throwable t) {
            // Reached only when building the JSON or starting the request throws.
            if (cb != null) cb.onDone(false,
                "Could not reach Spacish — the clip is saved on your phone, try again later.");
        }
    }

    /** All clips on a mix, newest first. */
    public static void fetchForMix(final String mixId, final ClipsCallback cb) {
        // Fetches the whole clips path and filters on the device, so each call downloads the clips
        // of every mix.
        Rtdb.get(CLIPS_PATH, new Rtdb.StringCallback() {
            @Override public void onResult(String json) {
                List<Clip> out = new ArrayList<Clip>();
                // An empty path comes back as the literal text null; that and no answer both give
                // an empty list.
                if (json != null && !"null".equals(json.trim())) {
                    try {
                        JSONObject all = new JSONObject(json);
                        Iterator<String> it = all.keys();
                        while (it.hasNext()) {
                            String id = it.next();
                            JSONObject o = all.optJSONObject(id);
                            // Entries that are not objects or belong to another mix are skipped.
                            if (o == null || !mixId.equals(o.optString("mixId", ""))) continue;
                            Clip c = fromJson(id, o);
                            if (c != null) out.add(c);
                        }
                        Collections.sort(out, new Comparator<Clip>() {
                            public int compare(Clip a, Clip b) {
                                // Sorts by createdAt, highest first: clips created at 300 and 100
                                // come out as 300, 100.
                                return a.createdAt < b.createdAt ? 1 : a.createdAt > b.createdAt ? -1 : 0;
                            }
                        });
                    } catch (Throwable ignored) {}
                }
                // The callback always runs, perhaps with an empty or partly filled list after a
                // parse error, so callers need no separate error path.
                if (cb != null) cb.onClips(out);
            }
        });
    }

    /** Pending clips for the review area, newest first. */
    public static void fetchPending(final ClipsCallback cb) {
        Rtdb.get(CLIPS_PATH, new Rtdb.StringCallback() {
            @Override public void onResult(String json) {
                List<Clip> out = new ArrayList<Clip>();
                if (json != null && !"null".equals(json.trim())) {
                    try {
                        JSONObject all = new JSONObject(json);
                        Iterator<String> it = all.keys();
                        while (it.hasNext()) {
                            String id = it.next();
                            JSONObject o = all.optJSONObject(id);
                            // Only an explicit "pending" status matches, so entries with no status
                            // are left out here even though fromJson would default them to
                            // pending.
                            if (o == null || !"pending".equals(o.optString("status", ""))) continue;
                            Clip c = fromJson(id, o);
                            if (c != null) out.add(c);
                        }
                        Collections.sort(out, new Comparator<Clip>() {
                            public int compare(Clip a, Clip b) {
                                return a.createdAt < b.createdAt ? 1 : a.createdAt > b.createdAt ? -1 : 0;
                            }
                        });
                    } catch (Throwable ignored) {}
                }
                if (cb != null) cb.onClips(out);
            }
        });
    }

    /** Update a clip's status with a PATCH on its entry. */
    public static void setStatus(Clip clip, String status) {
        try {
            // A clip without an id is ignored silently.
            if (clip == null || clip.id == null || clip.id.isEmpty()) return;
            JSONObject n = new JSONObject();
            n.put("status", status);
            // The id is encoded before it becomes a path segment; with no callback, neither
            // success nor failure is reported.
            Rtdb.patch(CLIPS_PATH + "/" + Rtdb.encode(clip.id), n.toString(), null);
        } catch (Throwable t) { /* fire & forget */ }
    }

    /**
     * Missing fields fall back to the same defaults as a fresh Clip, and localPath is never read
     * from the entry.
     */
    private static Clip fromJson(String id, JSONObject o) {
        try {
            Clip c = new Clip();
            c.id = id;
            c.mixId = o.optString("mixId", "");
            c.name = o.optString("name", "");
            c.deviceId = o.optString("deviceId", "");
            c.createdAt = o.optLong("createdAt", 0);
            c.status = o.optString("status", "pending");
            c.remoteUrl = o.optString("remoteUrl", "");
            c.localOnly = o.optBoolean("localOnly", true);
            c.durationMs = o.optLong("durationMs", 0);
            return c;
        } catch (Throwable t) { return null; }
    }

    // --- storage bucket + download -----------------------------------------

    /**
     * Whether the storage API knows the bucket: any answer other than 404
     * counts as existing, network errors count as missing.
     */
    public static boolean bucketExists() {
        // Blocking request with 8 s connect and read timeouts; it must run off the main thread, as
        // retryPendingUploads does.
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://firebasestorage.googleapis.com/v0/b/" + STORAGE_BUCKET);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Only the status code is read: 404 means missing, and any other code, even an error
            // such as 403, counts as existing.
            return code != 404;
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Checks whether the bucket exists and tells the user why nothing is
     * uploaded yet; this build never uploads.
     */
    public static void retryPendingUploads(final Context ctx, final SimpleCallback cb) {
        // Network off the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                // bucketExists blocks on the network, which is why this runs on its own thread.
                final boolean bucket = bucketExists();
                // The result is posted to the main thread so the callback can update the UI.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        if (cb == null) return;
                        // ok is always false, because nothing is uploaded either way; only the
                        // message depends on the bucket check.
                        if (!bucket) {
                            cb.onDone(false, STORAGE_WAITING_NOTE);
                        } else {
                            cb.onDone(false, "Cloud storage is on, but the app needs its next update to upload — the clip stays on your phone.");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Copies a clip into Downloads: from its remote URL when it has one,
     * otherwise from the local copy; without either the storage note is shown.
     */
    public static void downloadToPhone(final Context ctx, final Clip clip, final SimpleCallback cb) {
        // Network + storage writes off the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                // One-element arrays let the background code set results that the posted Runnable
                // reads, since captured locals must be final.
                final boolean[] okOut = new boolean[] { false };
                final String[] msgOut = new String[] { "" };
                try {
                    // The name is built from the clip id, so saving the same clip twice uses the
                    // same file name.
                    String destName = "spacish-clip-" + clip.id + ".mp4";
                    InputStream in = null;
                    HttpURLConnection conn = null;
                    // A remote URL takes priority; the local copy is used only when the URL is
                    // empty.
                    if (clip.remoteUrl != null && !clip.remoteUrl.isEmpty()) {
                        URL url = new URL(clip.remoteUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        // Any code other than 200, redirects included, counts as failure: in stays
                        // null and nothing is written.
                        if (conn.getResponseCode() != 200) {
                            msgOut[0] = "Download failed — the video did not answer.";
                        } else {
                            in = conn.getInputStream();
                        }
                    } else {
                        File local = localFile(ctx, clip.id);
                        if (local != null && local.exists()) {
                            in = new FileInputStream(local);
                        } else {
                            // With no URL and no local file, the storage note is reported instead
                            // of an error.
                            msgOut[0] = STORAGE_WAITING_NOTE;
                        }
                    }
                    if (in != null) {
                        // writeToDownloads closes the stream whether it succeeds or fails.
                        if (writeToDownloads(ctx, in, destName)) {
                            okOut[0] = true;
                            msgOut[0] = "Saved to Downloads as " + destName + ".";
                        } else {
                            msgOut[0] = "Download failed — could not save the file.";
                        }
                    }
                    if (conn != null) conn.disconnect();
                } catch (Throwable t) {
                    // Any exception, such as a malformed URL or a dropped connection, replaces
                    // whatever message was set before.
                    msgOut[0] = "Download failed — check your connection and try again.";
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        if (cb != null) cb.onDone(okOut[0], msgOut[0]);
                    }
                });
            }
        }).start();
    }

    private static boolean writeToDownloads(Context ctx, InputStream in, String name) {
        OutputStream out = null;
        File file = null;
        try {
            // From Android 10 on, the file is added through MediaStore into the Downloads
            // collection; older versions write straight into the public Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "video/mp4");
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = ctx.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // If the resolver gives back no Uri or no stream, the method returns false before
                // copying anything.
                if (uri == null) return false;
                out = ctx.getContentResolver().openOutputStream(uri);
                if (out == null) return false;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                file = new File(dir, name);
                out = new FileOutputStream(file);
            }
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.flush();
            // Once the bytes are written, asks the media scanner to index a file in the public
            // folder so that other apps can see it in Downloads.
            if (file != null) {
                MediaScannerConnection.scanFile(ctx, new String[]{ file.getAbsolutePath() },
                        new String[]{ "video/mp4" }, null);
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            // Both the source and target streams are closed here in every case, so callers must
            // not reuse in afterwards.
            try { in.close(); } catch (Throwable ignored) {}
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
        }
    }
}
