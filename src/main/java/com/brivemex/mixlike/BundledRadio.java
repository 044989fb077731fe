/*
 * Audio bundled in the app under assets/radio/ (plain, not scrambled), the lineup it makes, and
 * the radio's slot: one entry of a radio lineup, either a bundled asset or a hosted file.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class BundledRadio {

    private static final String DIR = "radio/";

    /** One slot of a radio lineup. */
    public static class Slot {
        public final String title;
        public final String dj;
        /** The slot's id and local file name. */
        public final String path;
        public final int minutes;
        public final String kind;
        /** The bundled asset under assets/radio/, or null for a hosted slot. */
        public final String asset;
        public final String url;
        public final String scrambledUrl;
        public final String videoId;

        public Slot(String title, String dj, String path, int minutes, String kind, String asset,
                    String url, String scrambledUrl, String videoId) {
            this.title = title;
            this.dj = dj;
            this.path = path;
            this.minutes = minutes;
            this.kind = kind;
            this.asset = asset;
            this.url = url;
            this.scrambledUrl = scrambledUrl;
            this.videoId = videoId;
        }
    }

    private BundledRadio() {}

    /** One slot per audio file bundled under assets/radio/, titled by its file name. */
    public static List<Slot> lineup(Context ctx) {
        List<Slot> out = new ArrayList<Slot>();
        try {
            for (String name : ctx.getAssets().list("radio")) {
                String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                out.add(new Slot(title.replace('-', ' ').replace('_', ' '), "Spacish", name, 60, "bundled",
                        name, null, null, null));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** A descriptor of the stored (uncompressed) asset, or null; the caller closes it. */
    public static AssetFileDescriptor openAssetFd(Context ctx, String asset) {
        try {
            if (asset == null || asset.trim().isEmpty()) return null;
            return ctx.getAssets().openFd(assetPath(asset));
        } catch (Throwable t) {
            return null;
        }
    }

    /** The asset copied to a cache file (reused once copied), or null on any failure. */
    public static File copyAssetToCache(Context ctx, String asset) {
        File out = null;
        try {
            if (asset == null || asset.trim().isEmpty()) return null;
            String path = assetPath(asset);
            out = new File(ctx.getCacheDir(), DIR + path.substring(DIR.length()).replace('/', '_'));
            if (out.isFile() && out.length() > 0) return out;
            out.getParentFile().mkdirs();
            try (InputStream in = ctx.getAssets().open(path); FileOutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            return out;
        } catch (Throwable t) {
            if (out != null) out.delete();
            return null;
        }
    }

    private static String assetPath(String asset) {
        String a = asset.trim();
        return a.startsWith(DIR) ? a : DIR + a;
    }
}
