/*
 * Cover pictures of the mixes. loadArtwork reads a mix's artworkFile from the downloaded covers
 * folder, else from the APK assets, decoded at a sample size fit for the view; it never touches
 * the network and never throws. fetchArtworkUrl downloads a mix's artworkUrl once on a thread,
 * saves it in the covers folder and records the file name on the mix's stored entry, so the next
 * render finds it locally instead of fetching again; the callback runs on the main thread.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ArtworkStore {

    private static final String DIR = "artwork";
    // Mix ids whose cover is being fetched, so a render during a fetch does not start another.
    private static final Set<String> IN_FLIGHT = new HashSet<>();

    public interface FetchCallback {
        void onFetched(boolean success);
    }

    private ArtworkStore() {}

    /** The mix's cover with its longer side at least maxPx where the picture allows; null for none. */
    public static Bitmap loadArtwork(Context ctx, Mixtape m, int maxPx) {
        try {
            if (m == null || !m.hasArtwork()) return null;
            String name = m.artworkFile.trim();
            File f = new File(new File(ctx.getFilesDir(), DIR), name);
            byte[] bytes = readAll(f.exists() ? new FileInputStream(f) : ctx.getAssets().open(name));
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            int longer = Math.max(o.outWidth, o.outHeight);
            int sample = 1;
            while (longer / (sample * 2) >= maxPx) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Downloads m.artworkUrl and keeps it as the mix's artworkFile; a fetch already under way answers false. */
    public static void fetchArtworkUrl(final Context ctx, final Mixtape m, final FetchCallback cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        synchronized (IN_FLIGHT) {
            if (m == null || m.artworkUrl == null || m.artworkUrl.trim().isEmpty() || !IN_FLIGHT.add(m.id)) {
                main.post(new Runnable() {
                    public void run() { cb.onFetched(false); }
                });
                return;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                final String saved = download(ctx, m);
                main.post(new Runnable() {
                    public void run() {
                        try {
                            if (saved != null) {
                                List<Mixtape> list = MixtapeStore.load(ctx);
                                Mixtape stored = MixtapeStore.find(list, m.id);
                                if (stored != null) {
                                    stored.artworkFile = saved;
                                    MixtapeStore.save(ctx, list);
                                }
                                m.artworkFile = saved;
                            }
                        } catch (Throwable ignored) {}
                        synchronized (IN_FLIGHT) {
                            IN_FLIGHT.remove(m.id);
                        }
                        cb.onFetched(saved != null);
                    }
                });
            }
        }).start();
    }

    // Saves the picture at m.artworkUrl in the covers folder; its file name, or null on any failure.
    private static String download(Context ctx, Mixtape m) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(m.artworkUrl.trim()).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) return null;
            byte[] bytes = readAll(c.getInputStream());
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            File dir = new File(ctx.getFilesDir(), DIR);
            dir.mkdirs();
            String file = m.id.replaceAll("[^A-Za-z0-9._-]", "_") + ".img";
            FileOutputStream out = new FileOutputStream(new File(dir, file));
            out.write(bytes);
            out.close();
            return file;
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        } finally {
            in.close();
        }
    }
}
