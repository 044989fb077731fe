/*
 * Holds one mixtape entry with its votes, access flags, audio and artwork sources, pool placement
 * and time added, and converts it to and from a flat JSON object for storage. The constructor
 * fills every string field with empty text and sets the defaults. fromJson starts from that
 * constructor and then overwrites each field, using the same defaults for any missing key, so a
 * round trip through toJson keeps every persisted field. isNew compares addedAt with the current
 * clock, and an unset time counts as the shared seed date.
 */
package com.brivemex.mixlike;

import org.json.JSONObject;

public class Mixtape {
    public String id;
    public String title;
    public String dj;
    public String link;
    public int likes;
    public int dislikes;
    /**
     * A value of -1 means no play count is known, and fromJson uses the same value when the key is
     * missing.
     */
    public long playCount = -1L;
    public String myVote; // "none" until voted
    public boolean subscribed;
    public boolean isDon;
    public boolean subscriberOnly;   // locked to subscribers
    public boolean extraDrop;        // part of the extra drops
    public boolean premiumOnly;      // premium-only mix
    public String assetFile;         // bundled audio inside APK assets
    public String artworkFile;       // bundled artwork inside APK assets
    public String artworkUrl;        // artwork link
    public String remoteUrl;         // remote playback link
    public String scrambledUrl;      // scrambled remote playback link
    public String remoteFile;        // remote file name
    public boolean inPool;           // belongs to the shared pool
    public int poolOrder = -1;       // order inside the pool (-1 = unplaced)
    public long addedAt;             // epoch ms when added — drives isNew()
    /**
     * toJson never writes this flag, so every entry read back through fromJson starts with it
     * false.
     */
    public transient boolean vibePicked; // runtime only (not persisted)

    /** Date assigned to the built-in seed mixtapes. */
    public static final long SEED_DATE_MS = 1793750400000L;
    /** A mixtape counts as NEW for a week after being added. */
    public static final long NEW_WINDOW_MS = 7L * 24L * 60L * 60L * 1000L;

    public Mixtape() {
        // The id and addedAt come from two separate clock reads, so they can differ by a
        // millisecond; fromJson replaces both when its object carries them.
        id = String.valueOf(System.currentTimeMillis());
        addedAt = System.currentTimeMillis();
        myVote = "none";
        subscribed = false;
        isDon = false;
        subscriberOnly = false;
        extraDrop = false;
        premiumOnly = false;
        assetFile = "";
        artworkFile = "";
        artworkUrl = "";
        remoteUrl = "";
        scrambledUrl = "";
        remoteFile = "";
        inPool = false;
        vibePicked = false;
    }

    /**
     * A null name, an empty name and a name of only whitespace all count as no artwork.
     */
    public boolean hasArtwork() {
        return artworkFile != null && !artworkFile.trim().isEmpty();
    }

    public boolean hasBundledAudio() {
        return assetFile != null && !assetFile.trim().isEmpty();
    }

    /**
     * A plain link or a scrambled link is enough, and bundled assets are not considered here.
     */
    public boolean hasRemoteAudio() {
        return (remoteUrl != null && !remoteUrl.trim().isEmpty())
                || (scrambledUrl != null && !scrambledUrl.trim().isEmpty());
    }

    /**
     * This is the same as hasRemoteAudio but also accepts a bundled asset, so it is true whenever
     * either that check or hasBundledAudio is true.
     */
    public boolean hasDownloadableAudio() {
        return (scrambledUrl != null && !scrambledUrl.trim().isEmpty())
                || (remoteUrl != null && !remoteUrl.trim().isEmpty())
                || (assetFile != null && !assetFile.trim().isEmpty());
    }

    /** True for the first week after this mixtape was added. */
    public boolean isNew() {
        // A zero or negative addedAt falls back to SEED_DATE_MS. An entry added exactly
        // 604,800,000 ms ago still counts as new because the test is <=, but one millisecond later
        // it does not. A future addedAt gives a negative difference and also counts as new.
        long added = addedAt > 0 ? addedAt : SEED_DATE_MS;
        return System.currentTimeMillis() - added <= NEW_WINDOW_MS;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // org.json's put declares a checked JSONException, and swallowing it returns whatever keys
        // were already written.
        try {
            o.put("id", id);
            // In org.json, putting a null value removes the key, so a null title, dj or link is
            // absent from the object and comes back from fromJson as empty text.
            o.put("title", title);
            o.put("dj", dj);
            o.put("link", link);
            o.put("likes", likes);
            o.put("dislikes", dislikes);
            o.put("myVote", myVote);
            o.put("subscribed", subscribed);
            o.put("isDon", isDon);
            o.put("subscriberOnly", subscriberOnly);
            o.put("extraDrop", extraDrop);
            o.put("premiumOnly", premiumOnly);
            o.put("playCount", playCount);
            o.put("assetFile", assetFile);
            o.put("artworkFile", artworkFile);
            o.put("artworkUrl", artworkUrl);
            o.put("remoteUrl", remoteUrl);
            o.put("scrambledUrl", scrambledUrl);
            o.put("remoteFile", remoteFile);
            o.put("inPool", inPool);
            o.put("poolOrder", poolOrder);
            o.put("addedAt", addedAt);
        } catch (Exception ignored) { }
        return o;
    }

    public static Mixtape fromJson(JSONObject o) {
        Mixtape m = new Mixtape();
        // An object without an id gets a fresh clock-based id, so that entry's id changes on every
        // load until it is saved.
        m.id = o.optString("id", String.valueOf(System.currentTimeMillis()));
        m.title = o.optString("title", "");
        m.dj = o.optString("dj", "");
        m.link = o.optString("link", "");
        m.likes = o.optInt("likes", 0);
        m.dislikes = o.optInt("dislikes", 0);
        m.myVote = o.optString("myVote", "none");
        m.subscribed = o.optBoolean("subscribed", false);
        m.isDon = o.optBoolean("isDon", false);
        m.subscriberOnly = o.optBoolean("subscriberOnly", false);
        m.extraDrop = o.optBoolean("extraDrop", false);
        m.premiumOnly = o.optBoolean("premiumOnly", false);
        // The fallbacks match the constructor's defaults, so a missing key and a freshly built
        // Mixtape look the same.
        m.playCount = o.optLong("playCount", -1L);
        m.assetFile = o.optString("assetFile", "");
        m.artworkFile = o.optString("artworkFile", "");
        m.artworkUrl = o.optString("artworkUrl", "");
        m.remoteUrl = o.optString("remoteUrl", "");
        m.scrambledUrl = o.optString("scrambledUrl", "");
        m.remoteFile = o.optString("remoteFile", "");
        m.inPool = o.optBoolean("inPool", false);
        m.poolOrder = o.optInt("poolOrder", -1);
        // A missing addedAt stays 0 here, and both isNew and MixtapeStore.mergeSeeds treat 0 as
        // the seed date.
        m.addedAt = o.optLong("addedAt", 0L);
        return m;
    }

    /**
     * Takes the uppercased first letter of at most the first two whitespace-separated words, so
     * "dj big sound" gives "DB". A single word gives one letter, and a null or blank dj gives "?".
     */
    public String initials() {
        if (dj == null || dj.trim().isEmpty()) return "?";
        String[] parts = dj.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(2, parts.length); i++) {
            if (!parts[i].isEmpty()) sb.append(Character.toUpperCase(parts[i].charAt(0)));
        }
        return sb.length() == 0 ? "?" : sb.toString();
    }
}
