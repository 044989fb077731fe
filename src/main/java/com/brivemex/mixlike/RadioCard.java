/*
 * Pure string helpers for the home radio card. shortMixName picks a display name out of a video
 * title and uppercases it. embedUrl builds a muted autoplay embed URL starting at a given second,
 * and isVideoSlot tells whether an id is present. None of them touch Android state.
 */
package com.brivemex.mixlike;

/** Pure helpers for the home radio card: short mix names and YouTube embed URLs. */
public final class RadioCard {
    private RadioCard() {}

    /**
     * Short, readable name for a mix/video — taken from the title itself, with
     * no length cap. Text after "Video:" or "Mix 2026:" (up to " - ") is used
     * first; otherwise the part before "(", then the part inside "(...)", then
     * the whole title.
     *   "Rooftop House Mix\u00b3 (2025 Tracklist Retro)" -> "ROOFTOP HOUSE MIX3"
     */
    public static String shortMixName(String title) {
        if (title == null) return "";
        String t = title.trim();
        if (t.isEmpty()) return "";
        int s = -1;
        int video = t.indexOf("Video:");
        int mix = t.indexOf("Mix 2026:");
        // The "Video:" marker wins even if the other marker appears earlier in the title. Example:
        // "Video: Night Drive - Part 2" gives the tail "Night Drive", shown as "NIGHT DRIVE".
        if (video >= 0) s = video + "Video:".length();
        else if (mix >= 0) s = mix + "Mix 2026:".length();
        if (s >= 0) {
            String tail = t.substring(s).trim();
            int dash = tail.indexOf(" - ");
            if (dash >= 0) tail = tail.substring(0, dash).trim();
            // An empty tail, as in a title ending with the marker, falls through to the
            // parenthesis rules.
            if (!tail.isEmpty()) return normalise(tail);
        }
        // Plain titles: use a leading "Name (...)" form first.
        int par = t.indexOf('(');
        // Requiring par > 0 skips titles that start with "(", so "(Live Set)" yields "LIVE SET"
        // from the inside check below.
        if (par > 0) {
            String lead = t.substring(0, par).trim();
            if (!lead.isEmpty()) return normalise(lead);
        }
        int close = (par >= 0) ? t.indexOf(')', par) : -1;
        // close must lie past par + 1, so an empty "()" is rejected and the whole title is used.
        if (par >= 0 && close > par + 1) {
            String inside = t.substring(par + 1, close).trim();
            if (!inside.isEmpty()) return normalise(inside);
        }
        return normalise(t);
    }

    /** Tidy a mix name: the superscript "\u00b3" becomes a flat "3", and the
     *  whole name is uppercased. */
    private static String normalise(String s) {
        return s.replace('\u00b3', '3').toUpperCase();
    }

    // ───────────────────────────────────────────────────────────────────────
    // YouTube embed URL: muted autoplay from the given start second.
    // ───────────────────────────────────────────────────────────────────────
    public static String embedUrl(String youTubeId, long startSeconds) {
        if (youTubeId == null) youTubeId = "";
        // Negative start seconds are clamped to 0; a null id gives an embed path with no id, which
        // isVideoSlot would reject.
        long start = Math.max(0, startSeconds);
        return "https://www.youtube.com/embed/"
                + youTubeId.trim()
                + "?autoplay=1&mute=1&playsinline=1&rel=0&modestbranding=1&start=" + start;
    }

    /** True for any non-empty YouTube id (a video slot). */
    public static boolean isVideoSlot(String youTubeId) {
        return youTubeId != null && !youTubeId.trim().isEmpty();
    }

}
