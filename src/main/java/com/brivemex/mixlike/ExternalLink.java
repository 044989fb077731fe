/*
 * Opens a link in whatever app handles it (browser, YouTube, a store). Returns true only when an
 * activity was started, so callers can fall back or say that nothing could open it.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ExternalLink {

    private ExternalLink() {}

    public static boolean open(Context ctx, String url) {
        try {
            if (ctx == null || url == null || url.trim().isEmpty()) return false;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Coming back from the other app is a return from an external flow, not a new entry.
            IntroGate.noteExternalFlow();
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
