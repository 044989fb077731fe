/*
 * The Premium early-access window of an Extra Drop: for WINDOW_MS after a drop open to all
 * members is added, only Premium members (and the admin) may play it; the others wait until the
 * window closes. Also answers whether the user may play a mix in full, and whether it can be
 * previewed (its audio plays in the app, where previews are capped).
 */
package com.brivemex.mixlike;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EarlyAccess {

    /** How long Premium members hear a new drop before the others. */
    public static final long WINDOW_MS = 3L * 24L * 60L * 60L * 1000L;

    private EarlyAccess() {}

    public static boolean inWindow(Mixtape m) {
        return m != null && m.extraDrop && !m.premiumOnly && m.addedAt > 0
                && System.currentTimeMillis() < m.addedAt + WINDOW_MS;
    }

    public static boolean isEarlyLocked(Context ctx, Mixtape m) {
        return inWindow(m) && !Unlimited.hasPremium(ctx);
    }

    /** The day the window closes, e.g. "Mar 4"; "" for no mix. */
    public static String opensLabel(Mixtape m) {
        if (m == null) return "";
        return new SimpleDateFormat("MMM d", Locale.US).format(new Date(m.addedAt + WINDOW_MS));
    }

    public static boolean isPreviewable(Mixtape m) {
        return m != null && (m.hasBundledAudio() || m.hasRemoteAudio());
    }

    /** True when the user may not play the whole mix. */
    public static boolean lacksAccess(Context ctx, Mixtape m) {
        if (m == null) return false;
        return isEarlyLocked(ctx, m)
                || (m.premiumOnly && !Unlimited.hasPremium(ctx))
                || (m.subscriberOnly && !Unlimited.hasAccess(ctx))
                || (m.extraDrop && !Unlimited.hasAccess(ctx));
    }
}
