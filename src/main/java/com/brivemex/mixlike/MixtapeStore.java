/*
 * Persists the mixtape list as a JSON array in a private app file and merges a fixed set of
 * built-in seed entries into it on every load. load reads and parses the file, then mergeSeeds
 * backfills dates, removes entries whose id has a retired prefix, adds seeds that are missing by
 * title and upgrades matching entries. The list is written back through save only when that merge
 * reports a change and the file could be read. Callers change the returned list and call save
 * themselves, and find looks entries up by id.
 */
package com.brivemex.mixlike;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MixtapeStore {
    private static final String FILE = "mixtapes.json";

    public static List<Mixtape> load(Context ctx) {
        List<Mixtape> list = new ArrayList<>();
        // load reads from getFilesDir and save writes through openFileOutput, and both resolve to
        // the same internal files directory.
        File f = new File(ctx.getFilesDir(), FILE);
        boolean readable = true;
        if (f.exists()) {
            try (FileInputStream fis = new FileInputStream(f)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = fis.read(buf)) != -1) bos.write(buf, 0, n);
                JSONArray arr = new JSONArray(new String(bos.toByteArray(), "UTF-8"));
                for (int i = 0; i < arr.length(); i++) {
                    // An element that is not an object is skipped; the others still load.
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) list.add(Mixtape.fromJson(o));
                }
            } catch (Exception e) {
                // A read or parse failure discards every entry and the merge adds all the seeds,
                // but the file is not written over, so its entries are there on the next load.
                list.clear();
                readable = false;
            }
        }
        // On a first run with no file, every seed is added, so this save creates the file.
        if (mergeSeeds(ctx, list) && readable) save(ctx, list);
        return list;
    }

    public static void save(Context ctx, List<Mixtape> mixtapes) {
        try {
            JSONArray arr = new JSONArray();
            for (Mixtape m : mixtapes) arr.put(m.toJson());
            // MODE_PRIVATE replaces the previous contents. Failures are swallowed, so callers
            // cannot tell whether the write happened.
            try (FileOutputStream fos = ctx.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                fos.write(arr.toString().getBytes("UTF-8"));
            }
        } catch (Exception ignored) { }
    }

    public static Mixtape find(List<Mixtape> mixtapes, String id) {
        if (id == null) return null;
        // Returns the first entry whose id matches exactly, or null when the id is null or absent.
        for (Mixtape m : mixtapes) if (m.id.equals(id)) return m;
        return null;
    }

    // Merges the built-in seeds into the saved list; returns true if anything changed.
    private static boolean mergeSeeds(Context ctx, List<Mixtape> list) {
        boolean changed = false;

        // Backfill the seed date for entries saved without one.
        for (Mixtape m : list) if (m.addedAt == 0L) { m.addedAt = Mixtape.SEED_DATE_MS; changed = true; }

        // Remove old "seed-sub-" entries.
        Iterator<Mixtape> it = list.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while deleting
        // during the traversal.
        while (it.hasNext()) {
            Mixtape m = it.next();
            if (m.id != null && m.id.startsWith("seed-sub-")) {
                it.remove();
                changed = true;
            }
        }

        // Add missing seeds and update existing entries from them.
        List<Mixtape> seeds = seeds();
        for (Mixtape seed : seeds) {
            // Seeds are matched by normalized title and never by id, so a saved entry with a
            // different id but the same title receives the seed's upgrades instead of being
            // duplicated.
            Mixtape existing = findByTitle(list, seed.title);
            if (existing == null) {
                // Missing seeds are appended after the existing entries, and the instance from
                // seeds() goes into the caller's list.
                list.add(seed);
                changed = true;
                continue;
            }
            // The merge only ever turns isDon and subscriberOnly on and never clears them.
            if (seed.isDon && !existing.isDon) { existing.isDon = true; changed = true; }
            if (seed.subscriberOnly && !existing.subscriberOnly) { existing.subscriberOnly = true; changed = true; }
            if (seed.assetFile != null && !seed.assetFile.isEmpty()
                    && (existing.assetFile == null || existing.assetFile.isEmpty())) {
                existing.assetFile = seed.assetFile;
                changed = true;
            }
            // Saved channel links are replaced by the seed's video link.
            if (existing.link != null && SysTGuard.isChannelLink(existing.link)
                    && seed.link != null && SysTGuard.isVideoLink(seed.link)) {
                existing.link = seed.link;
                changed = true;
            }
        }
        return changed;
    }

    private static Mixtape findByTitle(List<Mixtape> list, String title) {
        if (title == null) return null;
        // Matching uses trim and lowercase in the default locale, so "  Mix A " matches "mix a".
        String norm = title.trim().toLowerCase();
        for (Mixtape m : list) {
            if (m.title != null && m.title.trim().toLowerCase().equals(norm)) return m;
        }
        return null;
    }

    private static Mixtape seed(String id, String title, String dj, String link, boolean isDon) {
        Mixtape m = new Mixtape();
        m.id = id; m.title = title; m.dj = dj; m.link = link;
        m.likes = 0; m.dislikes = 0;
        m.isDon = isDon;
        // All seeds share SEED_DATE_MS, so isNew gives the same answer for every seed.
        m.addedAt = Mixtape.SEED_DATE_MS;
        return m;
    }

    /**
     * A new list of new instances is built on each call, so seeds added to a loaded list are never
     * shared between loads.
     */
    private static List<Mixtape> seeds() {
        List<Mixtape> s = new ArrayList<>();
        // ── DON mixes ──
        s.add(seed("seed-van-cleef", "Van Cleef \u2014 Malie Donn vs Skippa Mix",
                "Malie Donn", "https://www.youtube.com/watch?v=KJTPtzkPV5s", true));
        s.add(seed("seed-money-walk", "Latest Dancehall Mix 2026: MONEY WALK",
                "House Selecta", "https://www.youtube.com/watch?v=wTh4KVotec0", true));
        s.add(seed("seed-gaza-unruly", "Popcaan x Vybz Kartel Dancehall Mix 2026 Video (Gaza Unruly)",
                "House Selecta", "https://www.youtube.com/watch?v=untoWbU5e-U", true));
        s.add(seed("seed-life-still-a-gwaan", "Motivational Dancehall Mix 2026 Video: LIFE STILL A GWAAN",
                "House Selecta", "https://www.youtube.com/watch?v=2QgV6rIgM_o", true));
        s.add(seed("seed-protocol-3", "Latest Dancehall Mix 2026: PROTOCOL 3",
                "House Selecta", "https://www.youtube.com/watch?v=XFYFugfC_Gc", true));
        s.add(seed("seed-vancleef-pt2", "Latest Dancehall Mix 2026: VANCLEEF Pt2",
                "Malie Donn", "https://www.youtube.com/watch?v=Z4LfXh_HVmc", true));
        // ── Community mixes ──
        s.add(seed("seed-zj-liquid-vol3", "NEW DANCEHALL MIX 2026 VOL.3",
                "ZJ Liquid", "https://www.youtube.com/watch?v=bl40Zkgkff8", false));
        s.add(seed("seed-dj-treasure", "DANCEHALL VIDEO MIX 2026",
                "DJ Treasure", "https://www.youtube.com/watch?v=wspswtSdlJs", false));
        s.add(seed("seed-dj-sedan", "DANCEHALL MIX 2026 — 3 SERIES BIMMA",
                "DJ Sedan", "https://www.youtube.com/watch?v=aasTmbNehUU", false));
        s.add(seed("seed-dj-sly", "DANCEHALL ANTHEMS, vol. I [Club Edition]",
                "Original DJ-Sly", "https://www.youtube.com/watch?v=bc-8L0Lv45g", false));
        s.add(seed("seed-dj-lads", "DANCEHALL TAKEOVER II 2026",
                "DJ LADS", "https://www.youtube.com/watch?v=QPM4AxhxSnM", false));
        s.add(seed("seed-deejay-fdb", "Shatta & Dancehall Mix 2026 | 04",
                "Deejay FDB", "https://www.youtube.com/watch?v=4SbNN4nqy84", false));
        s.add(seed("seed-freddy-moreira", "FREDDY MOREIRA - MIXTAPE 10 [LIVE SET]",
                "Freddy Moreira", "https://www.youtube.com/watch?v=KblkSrtIIzw", false));
        s.add(seed("seed-dj-javan", "DANCEHALL TAKEOVER 2026",
                "DJ JAVAN", "https://www.youtube.com/watch?v=nW6xTboT5sM", false));
        // The list holds fourteen entries, and only the first six have isDon set.
        return s;
    }

}
