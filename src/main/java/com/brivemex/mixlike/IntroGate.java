/*
 * Decides at app entry whether to launch IntroActivity, using static state that lifecycle hooks
 * feed in: backgrounding time and count, one-shot skip flags, and the current top activity.
 * onAppEntered() reads that state under the class lock. When it decides to play, it arms the claim
 * and clears the stored backgrounding time before posting the launch to the main thread, so a
 * second entry call returns early. The posted task checks the backgrounding generation and the
 * live top activity again, and releases the claim whenever it cannot start the film.
 * noteBackgrounded() must run on every backgrounding for the gap timer and the generation check to
 * work.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Decides, at app entry, whether the intro film is shown.
 *
 * The film plays on a first entry (no recorded backgrounding) when the user is
 * not signed in, or when the app has been in the background for longer than
 * RETURN_FILM_GAP_MS. A config change, a wake return or a return from an
 * external flow each skip the check once.
 *
 * The time of the last backgrounding is persisted in SharedPreferences, so the
 * gap is measured from wall-clock time rather than from process state.
 *
 * Claim protocol:
 *   - Once the film is armed, filmBusy() holds until releaseClaim() or
 *     filmEnded() is called.
 *   - Each backgrounding bumps a generation counter; a pending launch posted
 *     before a newer backgrounding is dropped and the claim cleared.
 */
public final class IntroGate {

    private static final String PREFS = "intro_gate";
    private static final String KEY_LAST_BACKGROUNDED_AT = "last_backgrounded_at";

    private static boolean filmClaimed = false;
    private static boolean externalFlowOut = false;
    private static boolean configChangeOut = false;
    private static boolean wakeReturn = false;
    private static int backgroundings = 0;
    /**
     * Preferred for prefs access because it outlives any activity; set only through init().
     */
    private static Context appContext = null;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the gate never keeps a destroyed activity alive; it serves as both a prefs
     * fallback and the launch source.
     */
    private static WeakReference<Activity> topActivity = null;

    private IntroGate() {}

    public static void init(Context context) {
        try { if (context != null) appContext = context.getApplicationContext(); } catch (Throwable ignored) {}
    }

    /**
     * Falls back to the top activity's application context when init() has not run. Returns null
     * when neither exists, in which case reads report 0 and writes are dropped.
     */
    private static Context prefsContext() {
        try {
            if (appContext != null) return appContext;
            Activity a = topActivity != null ? topActivity.get() : null;
            if (a != null) return a.getApplicationContext();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns 0 when nothing is stored, no context is available or the read throws. onAppEntered
     * treats 0 as a first entry, so an unreadable store behaves like a fresh start.
     */
    private static long lastBackgroundedAt() {
        try {
            Context c = prefsContext();
            if (c == null) return 0L;
            SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return p != null ? p.getLong(KEY_LAST_BACKGROUNDED_AT, 0L) : 0L;
        } catch (Throwable ignored) { return 0L; }
    }

    private static void persistBackgroundedAt(long at) {
        try {
            Context c = prefsContext();
            if (c == null) return;
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(KEY_LAST_BACKGROUNDED_AT, at).apply();
        } catch (Throwable ignored) {}
    }

    private static void clearBackgroundedAt() {
        // Writes zero rather than removing the key, because lastBackgroundedAt maps both an absent
        // key and 0 to "no recorded backgrounding".
        persistBackgroundedAt(0L);
    }

    public static synchronized void claimFilm() {
        filmClaimed = true;
        // With the timestamp cleared, a later entry is judged as a first entry until the next
        // noteBackgrounded().
        clearBackgroundedAt();
    }
    public static synchronized void releaseClaim() { filmClaimed = false; }

    public static synchronized void filmStarted() {
        filmClaimed = true;
        clearBackgroundedAt();
    }
    public static synchronized void filmEnded() { filmClaimed = false; }
    public static synchronized boolean filmBusy() { return filmClaimed; }

    public static synchronized void noteExternalFlow() { externalFlowOut = true; }
    public static synchronized void noteConfigChange() { configChangeOut = true; }

    /**
     * A non-clean exit makes the next entry skip the check once; the counter bump makes any launch
     * posted before this call stale.
     */
    public static synchronized void noteBackgrounded(boolean cleanExit) {
        backgroundings++;
        wakeReturn = !cleanExit;
        persistBackgroundedAt(System.currentTimeMillis());
    }

    public static synchronized void noteTopActivity(Activity a) {
        topActivity = a == null ? null : new WeakReference<>(a);
    }

    private static boolean signedIn(Context c) {
        try { return c != null && UserProfile.isSignedUp(c); } catch (Throwable t) { return false; }
    }

    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long RETURN_FILM_GAP_MS = 5L * 60L * 1000L;

    public static void onAppEntered() {
        final int generation;
        synchronized (IntroGate.class) {
            if (filmClaimed) return;
            // Only the first set flag in this order is consumed per entry. If both configChangeOut
            // and externalFlowOut are set, this entry clears configChangeOut and the next entry
            // consumes externalFlowOut.
            if (configChangeOut) { configChangeOut = false; return; }
            if (wakeReturn) { wakeReturn = false; return; }
            if (externalFlowOut) { externalFlowOut = false; return; }
            Activity a = topActivity != null ? topActivity.get() : null;
            long backgroundedAt = lastBackgroundedAt();
            boolean first = backgroundedAt <= 0;
            // A first entry plays only when not signed in, and a null activity counts as not
            // signed in. Otherwise, with a backgrounding at 1,000,000 ms and now at 1,400,000 ms,
            // the gap of 400,000 exceeds 300,000 and the film plays; at 1,200,000 ms it does not.
            if (!(first ? !signedIn(a) : System.currentTimeMillis() - backgroundedAt > RETURN_FILM_GAP_MS))
                return;
            filmClaimed = true;
            clearBackgroundedAt();
            // Snapshot compared in the posted task to detect a backgrounding that happened in
            // between.
            generation = backgroundings;
        }
        MAIN.post(new Runnable() {
            @Override public void run() {
                Activity a;
                synchronized (IntroGate.class) {
                    // The app left again before the post ran, so the launch is dropped and the
                    // claim cleared, letting the next entry decide afresh.
                    if (backgroundings != generation) {
                        filmClaimed = false;
                        return;
                    }
                    a = topActivity != null ? topActivity.get() : null;
                }
                try {
                    // The film is already on top; returning here keeps the claim held until
                    // filmEnded() or releaseClaim().
                    if (a instanceof IntroActivity) return;
                    if (a == null) { releaseClaim(); return; }
                    // Launching from a dying activity is skipped, and the claim is released so
                    // later entries are not blocked.
                    if (a.isFinishing() || a.isDestroyed()) { releaseClaim(); return; }
                    a.startActivity(new Intent(a, IntroActivity.class));
                } catch (Throwable t) {
                    releaseClaim();
                }
            }
        });
    }
}
