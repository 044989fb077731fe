package com.brivemex.mixlike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;

/**
 * SysT Guard — a tiny anti-tamper cert-pinning check. If the signing
 * certificate of the APK that is running does not match the release cert's
 * fingerprint, the app can show a plain "this copy isn't the real one" notice.
 *
 * On a genuine build the cert matches and nothing changes. On a re-signed
 * build the cert differs and it is flagged once per process.
 *
 * Wrapped so a certificate read that fails never crashes: if the cert can't be
 * read it is treated as genuine and the app carries on.
 *
 * Also holds the YouTube link checks used for pasted mixtape links.
 */
public class SysTGuard {

    private static final String TAG = "SysTGuard";

    /** SHA-256 fingerprint of the release signing certificate. */
    public static final String RELEASE_CERT_SHA256 =
            "da88e334a3ab21fb1aa069d625c8e27b5d2d0c77cf13e83396ec9722727d2cf3";

    /** Computed once per process. */
    private static volatile boolean checked = false;
    private static volatile boolean tampered = false;

    /** Per-process latch so the "isn't the real one" note shows once. */
    private static volatile boolean warned = false;

    // ── cert check ──

    /**
     * Read the running APK's signing cert and compare to the release pin.
     * The result is cached for the life of the process. Never throws.
     */
    public static void check(Context ctx) {
        if (checked) return;
        checked = true;
        try {
            String actual = certSha256(ctx);
            if (actual == null) {
                // Couldn't read the cert — assume genuine.
                tampered = false;
                Log.w(TAG, "cert check unavailable — carrying on as normal");
                return;
            }
            tampered = !RELEASE_CERT_SHA256.equalsIgnoreCase(actual);
            if (tampered) {
                Log.w(TAG, "signing cert does not match the release cert");
            }
        } catch (Throwable t) {
            tampered = false;
            Log.w(TAG, "cert check failed — carrying on as normal", t);
        }
    }

    /** True when a re-signed copy has been detected. False until check() runs. */
    public static boolean isTampered() {
        return tampered;
    }

    /** Makes sure the check has run, then answers. */
    public static boolean isTampered(Context ctx) {
        try { if (!checked) check(ctx); } catch (Throwable ignored) {}
        return tampered;
    }

    // ── admin gates ──
    //
    // A re-signed build could be modified to grant itself admin, so the admin
    // surfaces also refuse to open when the cert pin fails.

    /**
     * True when the signed-in listener is admin AND this is a genuine,
     * un-tampered build. False otherwise.
     */
    public static boolean adminAllowed(Context ctx) {
        try {
            return !isTampered(ctx) && UserProfile.isAdmin(ctx);
        } catch (Throwable t) {
            return false;  // fail closed on the admin surfaces
        }
    }

    /**
     * True when the signed-in listener is an upload admin AND this is a
     * genuine, un-tampered build. False otherwise.
     */
    public static boolean uploadAllowed(Context ctx) {
        try {
            return !isTampered(ctx) && UserProfile.isUploadAdmin(ctx);
        } catch (Throwable t) {
            return false;  // fail closed on the privileged upload surfaces
        }
    }

    // ── the note ──

    /**
     * Show the "isn't the real one" note once per process if a re-signed build
     * is detected. No-ops when genuine, and never throws.
     */
    public static void maybeWarn(final Activity activity) {
        try {
            if (activity == null || activity.isFinishing()) return;
            if (!isTampered(activity)) return;
            if (warned) return;  // once per process
            warned = true;
            new AlertDialog.Builder(activity)
                    .setTitle("SysT Guard")
                    .setMessage(TAMPERED_MESSAGE)
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Throwable ignored) {
            // A failure here must never crash the app.
        }
    }

    /** The plain message shown when a tampered copy is detected. */
    public static final String TAMPERED_MESSAGE =
            "SysT Guard: this copy of Spacish isn't the real one. "
            + "Install the real one from Remy.";

    /** The plain message shown when a paste is rejected because it isn't a
     *  YouTube link. */
    public static final String UNSAFE_LINK_MESSAGE =
            "SysT Guard: only YouTube links work here — paste a youtube.com or youtu.be link.";

    /** The plain message shown when a paste is a YouTube link on an allowed
     *  host that is not a video URL. */
    public static final String CHANNEL_LINK_MESSAGE =
            "That's a channel link — paste the mixtape's own video link.";

    // ── link checks ──

    /**
     * True only for an https link on an allowed YouTube host
     * ({@code youtube.com}, {@code www.youtube.com}, {@code youtu.be},
     * {@code music.youtube.com}) that has the shape of a video URL. Anything
     * else returns false.
     */
    public static boolean isVideoLink(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url.trim());
            if (u == null) return false;
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            return hasVideoShape(u);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True for a link on an allowed YouTube host that is NOT a video URL — a
     * channel, home, playlist or browse page. The scheme is not checked here.
     */
    public static boolean isChannelLink(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url.trim());
            if (u == null) return false;
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            if (!("youtube.com".equals(host)
                    || "www.youtube.com".equals(host)
                    || "music.youtube.com".equals(host)
                    || "youtu.be".equals(host))) {
                return false;
            }
            // An allowed host that is not a video URL = a channel/page link.
            return !hasVideoShape(u);
        } catch (Throwable t) {
            return false;
        }
    }

    // True when this uri is on an allowed YouTube host and has a video URL shape.
    private static boolean hasVideoShape(Uri u) {
        try {
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            String path = u.getPath() == null ? "" : u.getPath();
            if ("youtu.be".equals(host)) {
                // /<videoId> — one non-empty segment, no further path
                String id = path.replaceAll("^/+", "");
                return !id.isEmpty() && id.indexOf('/') < 0;
            }
            if ("youtube.com".equals(host)
                    || "www.youtube.com".equals(host)
                    || "music.youtube.com".equals(host)) {
                if ("/watch".equals(path)) {
                    String v = u.getQueryParameter("v");
                    return v != null && !v.isEmpty();
                }
                return path.startsWith("/embed/") || path.startsWith("/shorts/")
                        || path.startsWith("/live/") || path.startsWith("/v/");
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True when {@code url} is an https link on an allowed YouTube host, with
     * no check on the path shape.
     */
    public static boolean isSafeMixtapeLink(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url.trim());
            if (u == null) return false;
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            return "youtube.com".equals(host)
                    || "www.youtube.com".equals(host)
                    || "youtu.be".equals(host)
                    || "music.youtube.com".equals(host);
        } catch (Throwable t) {
            return false;
        }
    }

    // ── cert read + hash ──

    /** SHA-256 (lowercase hex) of the running app's signing cert, or null if it
     *  can't be read. */
    private static String certSha256(Context ctx) {
        try {
            if (ctx == null) return null;
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();

            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi == null || pi.signingInfo == null) return null;
                sigs = pi.signingInfo.getApkContentsSigners();
            } else {
                //noinspection deprecation
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (pi == null) return null;
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) return null;

            byte[] encoded = sigs[0].toByteArray();
            return sha256Hex(encoded);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(bytes);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }
}
