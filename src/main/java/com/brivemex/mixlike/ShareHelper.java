/*
 * Shares a mix, a drop, the DJ page or any text through the system's share sheet.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public final class ShareHelper {

    /**
     * Appended to drop and DJ page shares; a mixtape share carries the mix's own link instead.
     */
    private static final String SITE = "https://spacish.example";

    private ShareHelper() {}

    public static void share(Activity a, String subject, String text) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.putExtra(Intent.EXTRA_TEXT, text);
            // Noted just before the chooser takes the user out of the app.
            IntroGate.noteExternalFlow();
            a.startActivity(Intent.createChooser(send, "Share via"));
        } catch (Throwable t) {
            // Any failure to start the chooser ends here; the toast is guarded too, so share never
            // throws.
            try { Toast.makeText(a, "Nothing on this phone can share that.", Toast.LENGTH_SHORT).show(); }
            catch (Throwable ignored) {}
        }
    }

    public static void shareMixtape(Activity a, Mixtape m) {
        // A null mix opens no share sheet at all.
        if (m == null) return;
        // A null or blank link adds nothing; otherwise the trimmed link goes on its own line, so "
        // x.example/m " becomes "\nx.example/m".
        String link = m.link == null || m.link.trim().isEmpty() ? "" : "\n" + m.link.trim();
        share(a, m.title, "\uD83C\uDFA7 " + m.title + " \u2014 " + m.dj + " on Spacish" + link);
    }

    public static void shareDrop(Activity a, Mixtape m) {
        if (m == null) return;
        share(a, m.title, "\u2605 New drop on Spacish: " + m.title + " by " + m.dj + "\n" + SITE);
    }

    public static void shareDjPage(Activity a) {
        share(a, "NovaSound on Spacish",
                "NovaSound on Spacish \u2014 mixtapes, exclusive mixes and extra drops\n" + SITE);
    }
}
