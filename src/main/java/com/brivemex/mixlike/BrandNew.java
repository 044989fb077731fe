/*
 * Builds a horizontal row of video cards. fetchItems posts an action request over HTTPS and takes
 * entries from the first array key present, keeping one entry per video id. It then matches each
 * id to a library Mixtape through byVideo and drops the currently playing video. If the request
 * throws or yields no usable entry, picks builds the list from VIDEO_IDS instead. loadInto runs
 * fetchItems on a background thread and hands the result to buildCards on the UI thread, and each
 * card's thumbnail then arrives from its own thread via loadThumb.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Brand new" row of curated YouTube videos. The list comes from the website action
 * getBrandNewShowcase.
 *
 * If the showcase action can't be reached (or returns nothing usable), it falls back to the known
 * video ids that are present in the library. Tapping a card opens the matching mix in the app when
 * it's in the library, otherwise opens the video on YouTube. The caption shows the mix's
 * play/download counts via VideoMixes.countsLine.
 */
public class BrandNew {

    public static class Item {
        /**
         * youtubeId and title start as empty strings rather than null, so the remote path in
         * fetchItems can call equals and isEmpty on them without null checks.
         */
        public String youtubeId = "";
        public String title = "";
        /** optional absolute thumbnail URL (if the action provides one) */
        public String thumbUrl;
        /** resolved Mixtape if this video is a mix in our library, else null (open on YouTube) */
        public Mixtape mix;
    }

    /** The known YouTube ids - used by the offline fallback to pick mixes from the library. */
    public static final String[] VIDEO_IDS = {
            "Wdp5iwD_ZT4","4NXfXqVY0Gk","_gxpRCZtRlM","OPDnpzevIMc","uWQC-QkPdxY","wADq_Su4ShY"
    };

    /**
     * Fetch the Brand new list from the website (action getBrandNewShowcase), then resolve each
     * entry to a Mixtape from the given library where possible. Falls back to picks(library) if
     * the site can't be reached. Excludes the currently-playing video. Must be called OFF the UI
     * thread (it does a network call).
     */
    public static List<Item> fetchItems(List<Mixtape> library, Mixtape current) {
        // Every failure path leaves remote null, whether an exception, no array under any key, or
        // an array of unusable entries, so the single check further down is enough to choose the
        // library fallback.
        List<Item> remote = null;
        try {
            JSONObject data = postAction("getBrandNewShowcase", new JSONObject());
            JSONArray arr = data.optJSONArray("items");
            // The array is looked up under four keys in turn and the first one present wins, so a
            // response carrying both "items" and "videos" only ever uses "items".
            if (arr == null) arr = data.optJSONArray("showcase");
            if (arr == null) arr = data.optJSONArray("entries");
            if (arr == null) arr = data.optJSONArray("videos");
            if (arr != null && arr.length() > 0) {
                remote = new ArrayList<Item>();
                Set<String> seen = new HashSet<String>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject e = arr.optJSONObject(i);
                    if (e == null) continue;
                    String vid = firstStr(e, "youtubeId", "videoId", "id");
                    // seen.add returns false for an id already added, so only the first entry per
                    // id survives; ids a, a, b become two items, a then b.
                    if (vid.isEmpty() || !seen.add(vid)) continue;
                    Item it = new Item();
                    it.youtubeId = vid;
                    it.title = firstStr(e, "title", "name");
                    String th = firstStr(e, "thumbnail", "thumbnailUrl", "thumbUrl", "thumb", "image", "coverUrl");
                    // An absent or blank thumbnail is stored as null so loadThumb can go straight
                    // to library artwork or the YouTube image.
                    it.thumbUrl = th.isEmpty() ? null : th;
                    remote.add(it);
                }
                // A non-empty array whose entries all lacked an id is treated the same as an
                // unreachable site.
                if (remote.isEmpty()) remote = null;
            }
        } catch (Throwable ignore) { remote = null; }

        if (remote == null) {
            List<Item> fallback = new ArrayList<Item>();
            for (Mixtape m : picks(library, current)) {
                Item it = new Item();
                // Fallback items always carry their Mixtape, so tapping one opens the in-app
                // detail screen rather than YouTube.
                it.youtubeId = MainActivity.youtubeVideoId(m.link);
                it.title = m.title == null ? "" : m.title;
                it.mix = m;
                fallback.add(it);
            }
            return fallback;
        }

        Map<String, Mixtape> byVid = byVideo(library);
        // When there is no current mix, curVid is null, equals(null) is false for every item, and
        // nothing is skipped.
        String curVid = current != null ? MainActivity.youtubeVideoId(current.link) : null;
        List<Item> out = new ArrayList<Item>();
        for (Item it : remote) {
            if (it.youtubeId.equals(curVid)) continue;
            // Remote entries whose id is not in the library keep mix null, which buildCards uses
            // to open YouTube on tap and to skip the badge and counts.
            it.mix = byVid.get(it.youtubeId);
            // The site's title takes precedence, and the library title only fills in when the
            // remote entry had none.
            if (it.mix != null && it.title.isEmpty()) it.title = it.mix.title == null ? "" : it.mix.title;
            out.add(it);
        }
        return out;
    }

    // ---- offline fallback: pick the known ids present in the library ----
    public static List<Mixtape> picks(List<Mixtape> all, Mixtape current) {
        List<Mixtape> out = new ArrayList<Mixtape>();
        // A null library yields an empty list, which makes fetchItems return empty and loadInto
        // show nothing.
        if (all == null) return out;
        Map<String, Mixtape> byVid = byVideo(all);
        String curVid = current != null ? MainActivity.youtubeVideoId(current.link) : null;
        for (String vid : VIDEO_IDS) {
            // The current mix is excluded twice over: by its video id here, and by its Mixtape id
            // below for a library entry that shares a link id but not the same object.
            if (vid.equals(curVid)) continue;
            Mixtape m = byVid.get(vid);
            if (m != null && (current == null || m.id == null || !m.id.equals(current.id))) out.add(m);
        }
        return out;
    }

    private static Map<String, Mixtape> byVideo(List<Mixtape> all) {
        Map<String, Mixtape> by = new HashMap<String, Mixtape>();
        if (all == null) return by;
        for (Mixtape m : all) {
            if (m == null) continue;
            String vid = MainActivity.youtubeVideoId(m.link);
            // Mixtapes whose link gives no video id are skipped, and when two share an id the
            // earlier one in the list is kept.
            if (vid != null && !by.containsKey(vid)) by.put(vid, m);
        }
        return by;
    }

    // ---- tier badge rules ----
    //  * premiumOnly extra drop  -> "★ Extra drop — Premium" if Premium, else "🔒 Premium only — upgrade to play"
    //  * early-access drop       -> "🔒 Early access — opens for Basic · <date>" if early-locked,
    //                               else "★ Early access — Premium"
    public static String tierBadge(Context ctx, Mixtape m) {
        // A null mix, or any exception from the tier checks, gives null, which tierBadgeView
        // treats as no badge.
        if (m == null) return null;
        try {
            // Premium-only is tested before the early-access window, so a premium-only mix inside
            // its window still gets the premium badge.
            if (m.premiumOnly) {
                return Unlimited.hasPremium(ctx) ? "★ Extra drop — Premium" : "🔒 Premium only — upgrade to play";
            }
            if (EarlyAccess.inWindow(m)) {
                return EarlyAccess.isEarlyLocked(ctx, m)
                        ? "🔒 Early access — opens for Basic · " + EarlyAccess.opensLabel(m)
                        : "★ Early access — Premium";
            }
        } catch (Throwable ignore) { }
        return null;
    }

    /** A small gold caption TextView with the tier badge for m, or null if no badge applies. */
    public static TextView tierBadgeView(Activity a, Mixtape m, float density) {
        String txt = tierBadge(a, m);
        if (txt == null) return null;
        TextView tv = new TextView(a);
        tv.setText(txt);
        tv.setTextColor(Color.parseColor("#D4AF37"));
        tv.setTextSize(11);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // dp sizes are rounded by adding 0.5 before truncating; at density 2.75 the 2dp top margin
        // is 5.5 + 0.5 = 6 pixels.
        tlp.setMargins(0, (int)(2*density+0.5f), 0, 0);
        tv.setLayoutParams(tlp);
        return tv;
    }

    // ---- open a video on YouTube ----
    public static void openOnYouTube(Activity a, String videoId) {
        if (a == null || videoId == null || videoId.isEmpty()) return;
        // ExternalLink.open returning false is the only case that shows the toast; a blank or null
        // id returns silently above.
        if (!ExternalLink.open(a, "https://www.youtube.com/watch?v=" + videoId)) {
            Toast.makeText(a, "Couldn't open YouTube on this phone.", Toast.LENGTH_SHORT).show();
        }
    }

    // ============ UI: a horizontal "Brand new" row (with per-card download/plays counts) ============

    /**
     * Fetch the items off the UI thread and build the cards into row; header and scroll are made
     * visible once cards are added. Call AFTER the mix list has loaded (so the library is populated).
     */
    public static void loadInto(final Activity a, final LinearLayout row, final TextView header,
                                 final HorizontalScrollView scroll, final List<Mixtape> library,
                                 final Mixtape current) {
        if (a == null || row == null || header == null || scroll == null) return;
        new Thread(new Runnable() {
            public void run() {
                final List<Item> items = fetchItems(library, current);
                // An empty result leaves the header and scroll in whatever state they already had,
                // because nothing is posted to the UI thread.
                if (items.isEmpty()) return;
                a.runOnUiThread(new Runnable() { public void run() {
                    // Errors while building cards are swallowed, so a card that fails part-way
                    // stops the loop before header and scroll are made visible.
                    try { buildCards(a, row, header, scroll, items); } catch (Throwable t) { }
                }});
            }
        }).start();
    }

    public static void buildCards(final Activity a, LinearLayout row, TextView header, HorizontalScrollView scroll,
                                   final List<Item> items) {
        if (a == null || row == null || header == null || scroll == null) return;
        // Repeating the empty check keeps a direct caller from revealing an empty header and row.
        if (items == null || items.isEmpty()) return;
        float dp = a.getResources().getDisplayMetrics().density;
        for (final Item it : items) {
            final Mixtape m = it.mix;

            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            // Each card is a fixed 132dp wide with a 10dp right gap; at density 1.5 that is 198
            // pixels wide with a 15 pixel gap.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams((int)(132*dp+0.5f),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            clp.setMargins(0, 0, (int)(10*dp+0.5f), 0);
            card.setLayoutParams(clp);

            ImageView thumb = new ImageView(a);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)(74*dp+0.5f)));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(Color.parseColor("#1c1c22"));
            card.addView(thumb);

            TextView t = new TextView(a);
            t.setText(it.title);
            t.setTextColor(a.getResources().getColor(R.color.white));
            t.setTextSize(12);
            t.setMaxLines(2);
            t.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tlp.setMargins(0, (int)(4*dp+0.5f), 0, 0);
            t.setLayoutParams(tlp);
            card.addView(t);

            // tier badge ("★ Extra drop — Premium" / "🔒 Premium only — upgrade to play" /
            // "🔒 Early access — opens for Basic · <date>"), if any
            TextView badgeTv = tierBadgeView(a, m, dp);
            if (badgeTv != null) card.addView(badgeTv);

            // counts caption (skip if the mix hasn't loaded a play count)
            if (m != null && (m.playCount >= 0 || VideoMixes.audioCountForTitle(m.title) != null)) {
                String caption = VideoMixes.countsLine(m);
                if (caption != null && !caption.isEmpty()) {
                    TextView cap = new TextView(a);
                    cap.setText(caption);
                    cap.setTextColor(a.getResources().getColor(R.color.grey));
                    cap.setTextSize(11);
                    cap.setMaxLines(1);
                    cap.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    plp.setMargins(0, (int)(2*dp+0.5f), 0, 0);
                    cap.setLayoutParams(plp);
                    card.addView(cap);
                }
            }

            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (m != null) {
                    // The detail screen receives only the Mixtape id under the extra "id".
                    Intent i = new Intent(a, DetailActivity.class);
                    i.putExtra("id", m.id);
                    a.startActivity(i);
                } else {
                    openOnYouTube(a, it.youtubeId);
                }
            }});
            // The card is added before its image exists, and the dark placeholder background shows
            // until loadThumb posts a bitmap.
            row.addView(card);

            // load thumbnail async (action thumb -> local artwork -> YouTube thumb)
            loadThumb(a, thumb, it);
        }
        // Header and scroll become visible only after every card has been added to the row.
        header.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.VISIBLE);
    }

    // resolve a thumbnail for an item: absolute thumbnail URL -> in-library artwork -> YouTube thumb
    private static void loadThumb(final Activity a, final ImageView thumb, final Item it) {
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            // Sources are tried in order: the action's thumbnail URL, then stored artwork for a
            // library mix, then the YouTube hqdefault image, and each one runs only if the
            // previous gave no bitmap.
            if (it.thumbUrl != null && !it.thumbUrl.isEmpty()) bmp = loadUrlBitmap(it.thumbUrl);
            if (bmp == null && it.mix != null) {
                // Exceptions from the artwork store are caught here so the YouTube image is still
                // tried.
                try { bmp = ArtworkStore.loadArtwork(a, it.mix, 400); } catch (Throwable ignore) { bmp = null; }
            }
            if (bmp == null && it.youtubeId != null && !it.youtubeId.isEmpty()) {
                bmp = loadUrlBitmap("https://i.ytimg.com/vi/" + it.youtubeId + "/hqdefault.jpg");
            }
            // When every source fails, nothing is posted and the placeholder colour stays.
            if (bmp != null) {
                final Bitmap out = bmp;
                a.runOnUiThread(new Runnable() { public void run() {
                    try { thumb.setImageBitmap(out); } catch (Throwable ignore) { }
                }});
            }
        }}).start();
    }

    private static Bitmap loadUrlBitmap(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            InputStream is = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; int n;
            while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
            is.close();
            byte[] bytes = buf.toByteArray();
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode reads only the image size, which sets the sample factor before any
            // pixels are allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            // The sample doubles while halving the width again would stay at or above 512; for a
            // 1280-wide image 640 qualifies but 320 does not, so sample is 2 and the bitmap
            // decodes at 640 wide.
            int sample = 1;
            while (o.outWidth / (sample*2) >= 512) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    // ---- tiny JSON-over-HTTPS POST helper ----
    private static JSONObject postAction(String action, JSONObject args) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", action);
        body.put("args", args);
        // The request body has the form {"action": name, "args": object}, and the reply must be a
        // JSON object.
        String raw = postJson("https://actions-backend.example/actions", body.toString());
        JSONObject resp = new JSONObject(raw);
        // An "error" key is checked before "data", so a reply holding both is treated as a
        // failure; an empty message is replaced with generic text.
        if (resp.has("error")) {
            String e = resp.optString("error", "");
            throw new Exception(e.isEmpty() ? "The site could not do that." : e);
        }
        if (!resp.has("data")) throw new Exception("The site answered in a way this app does not understand.");
        return resp.getJSONObject("data");
    }

    private static String postJson(String url, String json) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            byte[] out = json.getBytes("UTF-8");
            // The body length is declared up front, so the request is streamed with a known size
            // instead of chunked.
            c.setFixedLengthStreamingMode(out.length);
            OutputStream os = c.getOutputStream();
            os.write(out); os.flush(); os.close();
            int code = c.getResponseCode();
            // Non-2xx replies are read from the error stream, so a JSON error body still reaches
            // postAction; only a missing stream throws here.
            InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            if (is == null) throw new Exception("The site did not answer.");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; int n;
            while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
            is.close();
            return new String(buf.toByteArray(), "UTF-8");
        } finally { if (c != null) c.disconnect(); }
    }

    private static String firstStr(JSONObject o, String... keys) {
        // Values are trimmed and whitespace-only ones are skipped, so for {"youtubeId":"
        // ","videoId":"abc"} the result is "abc"; when no key has text the result is the empty
        // string, never null.
        for (String k : keys) { String v = o.optString(k, ""); if (v != null && !v.trim().isEmpty()) return v.trim(); }
        return "";
    }
}
