package com.brivemex.mixlike;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

/**
 * Who signed up on this phone, and when, kept in shared preferences.
 */
public class UserProfile {

    public static final String ADMIN_EMAIL = "admin@owner.example";
    public static final String UPLOAD_ADMIN_EMAIL = ADMIN_EMAIL;

    /*
     * Kept in its own preferences file, so {@link #signOut} does not clear it.
     */
    private static final String HISTORY_PREFS = "mixlike_auth_history";
    private static final String KEY_EVER_SIGNED_UP = "ever_signed_up";

    private static final String PREFS = "mixlike_profile";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";
    private static final String KEY_SIGNED_UP_AT = "signed_up_at";

    public static boolean everSignedUp(Context context) {
        return context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_EVER_SIGNED_UP, false);
    }

    /** Call when a sign-up is recorded. */
    public static void markEverSignedUp(Context context) {
        context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_EVER_SIGNED_UP, true).apply();
    }

    /**
     * Whether this phone is signed in as the admin account. The saved email is trimmed and
     * lower-cased before the comparison. Always false when signed out.
     */
    public static boolean isAdmin(android.content.Context ctx) {
        String e = getEmail(ctx);
        return e != null && e.trim().toLowerCase().equals(ADMIN_EMAIL);
    }

    public static boolean isUploadAdmin(android.content.Context ctx) {
        String e = getEmail(ctx);
        return e != null && e.trim().toLowerCase().equals(UPLOAD_ADMIN_EMAIL);
    }

    public static boolean isSignedUp(Context context) {
        String email = getEmail(context);
        return email != null && !email.isEmpty() && validEmail(email);
    }

    public static String getEmail(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EMAIL, "");
    }

    public static String getName(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, "");
    }

    public static void save(Context context, String email, String name) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putString(KEY_EMAIL, email);
        e.putString(KEY_NAME, name);
        e.putLong(KEY_SIGNED_UP_AT, System.currentTimeMillis());
        e.apply();
        markEverSignedUp(context);
        // Record the sign-up email in the admin stats; a failure there must not break saving.
        try { AdminStats.noteSignupEmail(context, email); } catch (Throwable _ig) {}
    }

    /**
     * Forget who was signed in. The sign-up history flag is kept.
     */
    public static void signOut(Context context) {
        try { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply(); } catch (Throwable _ig) {}
    }

    /** True for a non-null string that, trimmed, matches the platform email pattern. */
    public static boolean validEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
