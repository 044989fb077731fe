/*
 * Offers a newer release of the app. check asks the app's API site for the latest release on a
 * thread, and when its versionCode is above the installed one shows a small dialog: Update opens
 * the release's link, Later closes it. Any failure leaves the screen as it was.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class AppUpdateChecker {

    private AppUpdateChecker() {}

    public static void check(final Activity a) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // {versionCode, versionName, url}
                    final JSONObject latest = VideoMixes.postAction("getLatestAppVersion", new JSONObject());
                    long installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
                    if (latest.optLong("versionCode", 0) <= installed) return;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            try {
                                if (a.isFinishing() || a.isDestroyed()) return;
                                offer(a, latest);
                            } catch (Throwable ignored) {}
                        }
                    });
                } catch (Throwable ignored) {}
            }
        }).start();
    }

    private static void offer(final Activity a, JSONObject latest) {
        final String url = latest.optString("url", "");
        new AlertDialog.Builder(a)
                .setTitle("Update available")
                .setMessage("Version " + latest.optString("versionName", "") + " is out.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { ExternalLink.open(a, url); }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
