/*
 * Offers a newer release of the app. check asks the app's site (the checkout site, which sells
 * the membership and hosts the download) for the latest release on a thread, and when its
 * versionCode is above the installed one shows a small dialog: Update opens the release's link,
 * Later closes it. Any failure leaves the screen as it was.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AppUpdateChecker {

    private static final String ACTIONS_URL = AppCheckout.SITE_BASE + "/actions";

    private AppUpdateChecker() {}

    public static void check(final Activity a) {
        new Thread(() -> {
            try {
                final JSONObject latest = latestRelease();
                long installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
                if (latest.optLong("versionCode", 0) <= installed) return;
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (a.isFinishing() || a.isDestroyed()) return;
                        final String url = latest.optString("url", "");
                        new AlertDialog.Builder(a)
                                .setTitle("Update available")
                                .setMessage("Version " + latest.optString("versionName", "") + " is out.")
                                .setPositiveButton("Update", (d, w) -> ExternalLink.open(a, url))
                                .setNegativeButton("Later", null)
                                .show();
                    } catch (Throwable ignored) {}
                });
            } catch (Throwable ignored) {}
        }).start();
    }

    /** The site's latest release: {versionCode, versionName, url}. */
    private static JSONObject latestRelease() throws Exception {
        JSONObject root = new JSONObject();
        root.put("action", "getLatestAppVersion");
        root.put("args", new JSONObject());
        byte[] body = root.toString().getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(ACTIONS_URL).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return new JSONObject(bo.toString("UTF-8")).getJSONObject("data");
        } finally {
            c.disconnect();
        }
    }
}
