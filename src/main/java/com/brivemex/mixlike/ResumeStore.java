/*
 * Where each mix's audio was left: the position in ms and whether it was playing, kept in
 * preferences per mix id so the player can reopen there.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.content.SharedPreferences;

public final class ResumeStore {

    private static final String PREFS = "spacish_resume";

    public static class AudioSave {
        public int pos;
        public boolean playing;
    }

    private ResumeStore() {}

    public static void saveAudio(Context ctx, String mixId, int posMs, boolean playing) {
        try {
            if (mixId == null || mixId.trim().isEmpty()) return;
            prefs(ctx).edit().putInt("a_pos_" + mixId, posMs).putBoolean("a_play_" + mixId, playing).apply();
        } catch (Throwable ignored) {}
    }

    public static void clearAudio(Context ctx, String mixId) {
        try {
            if (mixId == null || mixId.trim().isEmpty()) return;
            prefs(ctx).edit().remove("a_pos_" + mixId).remove("a_play_" + mixId).apply();
        } catch (Throwable ignored) {}
    }

    /** The saved point, or null when nothing past the start is saved. */
    public static AudioSave audio(Context ctx, String mixId) {
        try {
            if (mixId == null) return null;
            SharedPreferences p = prefs(ctx);
            AudioSave s = new AudioSave();
            s.pos = p.getInt("a_pos_" + mixId, 0);
            s.playing = p.getBoolean("a_play_" + mixId, false);
            return s.pos > 0 ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
