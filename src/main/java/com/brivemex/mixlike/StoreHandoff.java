package com.brivemex.mixlike;

import android.app.Activity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Hands the listener from the app to the store website, signed in.
 * <p>
 * The app asks the site's actions endpoint for a one-time playlist handoff
 * token (createPlaylistHandoff) for the signed-up account email and opens the
 * store's playlist page with that token attached.
 * <p>
 * The token is fetched on a background thread and only the url is handed to
 * ExternalLink.open back on the UI thread. If there is no usable account email
 * or the token cannot be fetched, the plain playlist page opens instead.
 */
public final class StoreHandoff {

    private static final String BASE = "https://store.example";
    private static final String ACTIONS = BASE + "/actions";
    // The playlist the store page opens on.
    private static final String PLAYLIST_SLUG = "giant-dancehall-mix-2026-peppa-pot";
    private static final int CONNECT_MS = 15000;
    private static final int READ_MS = 30000;

    private StoreHandoff() {
    }

    /** The plain playlist page, used when a token cannot be fetched. */
    public static String plainStoreUrl() {
        return BASE + "#/playlist/" + PLAYLIST_SLUG;
    }

    private static String storeUrlWithToken(String token) {
        String enc;
        try {
            enc = URLEncoder.encode(token, "UTF-8");
        } catch (Exception e) {
            enc = token;
        }
        return BASE + "/?handoff=" + enc + "#/playlist/" + PLAYLIST_SLUG;
    }

    /**
     * Opens the store signed in if the listener has an account on this device,
     * otherwise opens the plain store page. The token fetch runs off the UI
     * thread and the browser is opened back on it.
     */
    public static void openStore(final Activity activity) {
        String raw = "";
        try {
            if (UserProfile.isSignedUp(activity)) {
                raw = UserProfile.getEmail(activity);
            }
        } catch (Throwable t) {
            // no account, open the plain store
        }
        final String email = (raw == null ? "" : raw).trim();
        if (email.isEmpty()) {
            openInBrowser(activity, plainStoreUrl());
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    token = fetchToken(email);
                } catch (Throwable t) {
                    // handled below, open the plain store
                }
                final String url = (token != null && !token.isEmpty())
                        ? storeUrlWithToken(token)
                        : plainStoreUrl();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openInBrowser(activity, url);
                    }
                });
            }
        }).start();
    }

    private static void openInBrowser(Activity activity, String url) {
        if (!ExternalLink.open(activity, url)) {
            Toast.makeText(activity, "No browser found to open the store",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Asks the site for a one-time token that signs the browser in. */
    private static String fetchToken(String email) throws Exception {
        JSONObject args = new JSONObject();
        args.put("email", email);
        JSONObject data = postAction("createPlaylistHandoff", args);
        String token = data.optString("handoffToken", "");
        return token.isEmpty() ? null : token;
    }

    private static JSONObject postAction(String action, JSONObject args) throws Exception {
        JSONObject envelope = new JSONObject();
        envelope.put("action", action);
        envelope.put("args", args);
        String body = postJson(ACTIONS, envelope.toString());
        JSONObject wrapper = new JSONObject(body);
        if (wrapper.has("error")) {
            String msg = wrapper.optString("error", "");
            throw new Exception(msg.isEmpty() ? "The site could not do that." : msg);
        }
        if (!wrapper.has("data")) {
            throw new Exception("The site answered in a way this app does not understand.");
        }
        return wrapper.getJSONObject("data");
    }

    private static String postJson(String urlString, String json) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] payload = json.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(payload.length);

            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            InputStream is;
            if (code >= 200 && code < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            String body = (is == null) ? "" : readAll(is);
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }
            return body;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
