/*
 * Keeps a radio lineup of tracks, a list of sponsor ads and two playback positions as one JSON
 * object in an app-private file, and manages a folder for the audio files beside it. load reads
 * the whole file into a RadioData and pulls both positions back into range; save writes the entire
 * object back, replacing the file. nextAd runs a load, update and save cycle over the same file,
 * so each call moves the ad position on for good. Tracks and ads hold only file names, which
 * audioFile resolves inside the audio folder.
 */
package com.brivemex.mixlike;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sendeordnung: Lineup, Sponsor-Ads und Position, als JSON in radio.json.
 */
public class RadioStore {

    private static final String FILE = "radio.json";
    private static final String DIR = "radio_audio";

    /** Verzeichnis fuer die Audiodateien, wird bei Bedarf angelegt. */
    public static File audioDir(Context ctx) {
        // The folder is created on each call, so callers can write into the returned directory
        // right away.
        File d = new File(ctx.getFilesDir(), DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File audioFile(Context ctx, String name) {
        return new File(audioDir(ctx), name);
    }

    public static class Track {
        public String id, title, dj, file;
        public Track(String i, String t, String d, String f) {
            id = i; title = t; dj = d; file = f;
        }
    }

    public static class Ad {
        public String id, title, file;
        public Ad(String i, String t, String f) { id = i; title = t; file = f; }
    }

    /**
     * Mutable holder passed between load and save; currentIndex points into lineup and adIndex
     * into ads, and load keeps both within their list.
     */
    public static class RadioData {
        public int currentIndex = 0;
        public int adIndex = 0;
        public List<Track> lineup = new ArrayList<>();
        public List<Ad> ads = new ArrayList<>();
    }

    public static RadioData load(Context ctx) {
        RadioData d = new RadioData();
        File f = new File(ctx.getFilesDir(), FILE);
        // A missing file is not an error: the first run gets an empty lineup, no ads and both
        // positions at 0.
        if (!f.exists()) return d;
        try (FileInputStream fis = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) != -1) out.write(buf, 0, n);
            JSONObject j = new JSONObject(out.toString("UTF-8"));
            d.currentIndex = j.optInt("currentIndex", 0);
            d.adIndex = j.optInt("adIndex", 0);
            JSONArray lineup = j.optJSONArray("lineup");
            // Entries that are not objects are skipped instead of failing the load, and missing
            // fields become empty strings.
            if (lineup != null) for (int k = 0; k < lineup.length(); k++) {
                JSONObject t = lineup.optJSONObject(k);
                if (t != null) d.lineup.add(new Track(
                    t.optString("id", ""), t.optString("title", ""),
                    t.optString("dj", ""), t.optString("file", "")));
            }
            JSONArray ads = j.optJSONArray("ads");
            if (ads != null) for (int k = 0; k < ads.length(); k++) {
                JSONObject a = ads.optJSONObject(k);
                if (a != null) d.ads.add(new Ad(
                    a.optString("id", ""), a.optString("title", ""),
                    a.optString("file", "")));
            }
        } catch (Exception e) {
            // Any read or parse failure throws away what was parsed so far and returns empty data,
            // never a partial lineup.
            return new RadioData();
        }
        // Out-of-range positions go back to 0, not to the last item: a stored currentIndex of 5
        // with 3 tracks becomes 0, and with an empty list any value becomes 0.
        if (d.currentIndex < 0 || d.currentIndex >= d.lineup.size()) d.currentIndex = 0;
        if (d.adIndex < 0 || d.adIndex >= d.ads.size()) d.adIndex = 0;
        return d;
    }

    public static void save(Context ctx, RadioData data) {
        try {
            JSONObject j = new JSONObject();
            j.put("currentIndex", data.currentIndex);
            j.put("adIndex", data.adIndex);
            JSONArray lineup = new JSONArray();
            for (Track t : data.lineup) {
                JSONObject o = new JSONObject();
                o.put("id", t.id); o.put("title", t.title);
                o.put("dj", t.dj); o.put("file", t.file);
                lineup.put(o);
            }
            j.put("lineup", lineup);
            JSONArray ads = new JSONArray();
            for (Ad a : data.ads) {
                JSONObject o = new JSONObject();
                o.put("id", a.id); o.put("title", a.title); o.put("file", a.file);
                ads.put(o);
            }
            j.put("ads", ads);

            // MODE_PRIVATE truncates the file, so each save replaces the previous state
            // completely.
            try (FileOutputStream out = ctx.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                out.write(j.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // still ignorieren
        }
    }

    /**
     * Liefert die nächste Sponsor-Ad (zyklisch) und erhöht den Zähler.
     * Gibt null, wenn keine Ads liegen.
     */
    public static Ad nextAd(Context ctx) {
        // Each call reloads from disk, so unsaved changes held elsewhere are not seen, and the
        // save below rewrites the lineup from this reloaded copy.
        RadioData d = load(ctx);
        if (d.ads.isEmpty()) return null;
        // With 3 ads and adIndex 2 this returns ads[2] and stores 0, so the next call starts over
        // at ads[0].
        Ad a = d.ads.get(d.adIndex % d.ads.size());
        d.adIndex = (d.adIndex + 1) % d.ads.size();
        save(ctx, d);
        return a;
    }

    public static void deleteAudioFile(Context ctx, String name) {
        try {
            File f = audioFile(ctx, name);
            // A name with no file behind it is ignored, and the result of delete is not checked.
            if (f.exists()) f.delete();
        } catch (Exception e) { /* ignorieren */ }
    }
}
