/*
 * Runs a listener shout-out screen with a post form and a board. Posting sends the trimmed name
 * and location through Shoutouts.submit, and the board is rebuilt from Shoutouts.fetchApproved on
 * every resume. The fetched list is split into broadcast entries, which are drawn first as cards
 * with optional art and a drop link, and regular entries, which are filtered through BlockHelper
 * unless marked mine and drawn as plain rows. Broadcast art downloads on a worker thread, is
 * size-capped and downsampled, and is kept in a static URL-keyed map shared by every instance of
 * this screen.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shout-outs — listeners post where they're listening from, and the board lists the
 * approved posts.
 *
 * Two parts:
 *   1. The post form — the display name (prefilled from the saved profile), the "where
 *      are you listening from" line, and the post button. New posts stay off the board
 *      until they are approved, so posting here never shows the post locally.
 *   2. The board — broadcast banners first, then the approved shout-outs. Broadcast cards
 *      wear a gold BROADCAST band, the image big at the top (when one rode along), the
 *      message underneath, and a "▶ Open the drop" button when they carry a dropId.
 *
 * The board is a snapshot fetched on every onResume, so just-approved posts pop in.
 * Per-device blocks hide regular posts from anyone you've muted. The StarfieldView
 * backdrop is attached on create and shown/hidden with onResume/onPause.
 */
public class ShoutoutActivity extends Activity {

    // Broadcast card art — cached once downloaded so re-entering the Shout-outs wall
    // doesn't re-fetch the banners (the list rebuilds from the snapshot on every visit).
    private static final java.util.Map<String, Bitmap> sBroadcastArt =
            new java.util.HashMap<String, Bitmap>();

    /**
     * These views are looked up once in onCreate, and every later method assumes that has run;
     * renderBoard and its callback still guard boardList and boardStatus against null.
     */
    private LinearLayout boardList;
    private TextView boardStatus;
    private EditText nameEt;
    private EditText fromEt;
    private Button postBtn;

    /**
     * This stays null when StarfieldView.attach threw, so onResume and onPause check it before
     * toggling visibility.
     */
    private StarfieldView universe;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoutout);

        // The cosmic backdrop.
        try { universe = StarfieldView.attach(this); } catch (Throwable t) { /* tile keeps theme bg */ }

        findViewById(R.id.shoutout_back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        boardList = findViewById(R.id.shoutout_list);
        boardStatus = findViewById(R.id.shoutout_status);
        nameEt = findViewById(R.id.shoutout_name);
        fromEt = findViewById(R.id.shoutout_from);
        postBtn = findViewById(R.id.shoutout_post);

        // Prefill the name from the saved profile.
        String savedName = UserProfile.getName(this);
        // A blank or whitespace-only saved name is ignored, which leaves the field as the layout
        // defines it.
        if (savedName != null && !savedName.trim().isEmpty()) nameEt.setText(savedName);

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPost(); }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) { }
        // Because this runs on every resume and not only on create, coming back to the screen
        // always refetches the board.
        renderBoard();
    }

    // ── The post form ──

    private void onPost() {
        String from = fromEt.getText().toString().trim();
        // Only the location is required; the name may be empty and is passed on trimmed, as it is.
        if (from.isEmpty()) {
            Toast.makeText(this, "Tell us where you're listening from", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = nameEt.getText().toString().trim();
        // The button is disabled while the request is in flight so repeated taps can't send
        // duplicate posts, and the callback re-enables it on both success and failure.
        postBtn.setEnabled(false);
        Shoutouts.submit(name, from, this, new Rtdb.StringCallback() {
            @Override public void onResult(String key) {
                postBtn.setEnabled(true);
                // A null key counts as failure. Only a non-null key clears the location field, and
                // the name is kept for the next post.
                if (key != null) {
                    fromEt.setText("");
                    Toast.makeText(ShoutoutActivity.this,
                            "Thanks — it goes up on the board once Max approves it.",
                            Toast.LENGTH_LONG).show();
                    // No local insert: posts never reach the wall before moderation.
                } else {
                    Toast.makeText(ShoutoutActivity.this,
                            "Could not post it — check your connection and try again.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // ── The board (broadcast banners first, then approved shout-outs) ──

    private void renderBoard() {
        // This placeholder stays until the async callback replaces it with an error, an empty
        // message or a count.
        if (boardStatus != null) boardStatus.setText("Loading the board…");
        Shoutouts.fetchApproved(this, new Shoutouts.ShoutoutsCallback() {
            @Override public void onShoutouts(java.util.List<Shoutouts.Shoutout> list) {
                try {
                // The callback can arrive after the user has left the screen, so views are not
                // touched once the activity is finishing.
                if (isFinishing() || boardList == null) return;
                // Rows are cleared before the null check, so a failed load shows an empty board
                // with only the error text.
                boardList.removeAllViews();
                if (list == null) {
                    if (boardStatus != null)
                        boardStatus.setText("Could not load the board — check your connection and reopen this screen.");
                    return;
                }
                // Broadcast banners lead the wall and skip the mute list; regular
                // shout-outs follow.
                java.util.List<Shoutouts.Shoutout> broadcasts = new java.util.ArrayList<Shoutouts.Shoutout>();
                java.util.List<Shoutouts.Shoutout> regular = new java.util.ArrayList<Shoutouts.Shoutout>();
                // Each group keeps the order the fetch returned.
                for (Shoutouts.Shoutout s : list) {
                    if (s.broadcast) broadcasts.add(s); else regular.add(s);
                }
                // Broadcast cards are added before the empty check, so they still show when there
                // are no regular posts and the status reads "No shout-outs yet".
                for (Shoutouts.Shoutout b : broadcasts) addBroadcastCard(b);
                if (regular.isEmpty()) {
                    if (boardStatus != null)
                        boardStatus.setText("No shout-outs yet — be the first to say where you're listening from.");
                    return;
                }
                // Mute list — hide blocked devices' regular posts (your own are never hidden).
                java.util.List<Shoutouts.Shoutout> shown = new java.util.ArrayList<Shoutouts.Shoutout>();
                for (Shoutouts.Shoutout s : regular) {
                    // Both the device key and the display name are handed to the block check, and
                    // posts flagged mine skip it entirely.
                    if (!s.mine && BlockHelper.isBlocked(ShoutoutActivity.this, s.deviceKey, s.name))
                        continue;
                    shown.add(s);
                }
                // The count is taken after filtering. For example, 3 regular posts with 1 blocked
                // reads "2 shout-outs", and if all are blocked it reads "0 shout-outs" with no
                // rows rather than the empty-board message.
                if (boardStatus != null)
                    boardStatus.setText(shown.size() + (shown.size() == 1 ? " shout-out" : " shout-outs"));
                for (Shoutouts.Shoutout s : shown) addBoardRow(s);
                } catch (Throwable ignored) { /* a render stumble never crashes the screen */ }
            }
        });
    }

    /**
     * Builds one plain card per regular post, with the name, the location and the posting time
     * stacked vertically, and appends it after any broadcast cards.
     */
    private void addBoardRow(final Shoutouts.Shoutout s) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.card_bg);
        // Padding and margins here are raw pixels, unlike the art height, which is sized through
        // dp.
        row.setPadding(12, 10, 12, 10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 8;
        row.setLayoutParams(lp);

        TextView nameTv = new TextView(this);
        nameTv.setText("📣 " + s.name);
        nameTv.setTextColor(getResources().getColor(R.color.gold));
        nameTv.setTextSize(15);
        nameTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        row.addView(nameTv);

        TextView fromTv = new TextView(this);
        fromTv.setText("Listening from " + s.from);
        fromTv.setTextColor(getResources().getColor(R.color.white));
        fromTv.setTextSize(14);
        row.addView(fromTv);

        TextView dateTv = new TextView(this);
        // createdAt is treated as epoch milliseconds when it is wrapped in a Date.
        dateTv.setText(formatDate(s.createdAt));
        dateTv.setTextColor(getResources().getColor(R.color.grey));
        dateTv.setTextSize(12);
        row.addView(dateTv);

        boardList.addView(row);
    }

    /**
     * One broadcast banner: a gold BROADCAST band, the image (when there is one),
     * the message underneath, and one gold "▶ Open the drop" button when the broadcast
     * carries a dropId. The whole card is then tappable too. The image downloads on a
     * background thread.
     */
    private void addBroadcastCard(final Shoutouts.Shoutout s) {
        final LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.card_bg);
        row.setPadding(12, 10, 12, 10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 10;
        row.setLayoutParams(lp);

        // Gold BROADCAST band.
        TextView band = new TextView(this);
        band.setText("📣 BROADCAST — " + s.name);
        band.setTextColor(getResources().getColor(R.color.gold));
        band.setTextSize(13);
        band.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        row.addView(band);

        // The big image at the top, when the broadcast rode along with one.
        if (s.imageUrl != null && !s.imageUrl.trim().isEmpty()) {
            final ImageView art = new ImageView(this);
            // The frame is square: its height equals the screen width minus 64dp. On a 1080 px
            // screen at density 3 that is 1080 - 192 = 888 px, and the same value is the decode
            // target width.
            final int artWidth = getResources().getDisplayMetrics().widthPixels - dp(64);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, artWidth);
            alp.topMargin = 8;
            alp.bottomMargin = 8;
            art.setLayoutParams(alp);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setBackgroundColor(getResources().getColor(R.color.card)); // shows until the art lands
            row.addView(art);
            loadBroadcastArt(s.imageUrl, art, artWidth);
        }

        // The message, with a default when the broadcast has no title.
        TextView msg = new TextView(this);
        msg.setText((s.title != null && !s.title.trim().isEmpty()) ? s.title : "Now playing");
        msg.setTextColor(getResources().getColor(R.color.white));
        msg.setTextSize(16);
        msg.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        row.addView(msg);

        // Here the from field is shown as a grey secondary line with no "Listening from" prefix.
        if (s.from != null && !s.from.trim().isEmpty()) {
            TextView rec = new TextView(this);
            rec.setText(s.from);
            rec.setTextColor(getResources().getColor(R.color.grey));
            rec.setTextSize(13);
            row.addView(rec);
        }

        // "Open the drop" — the card itself does the same as the button.
        if (s.dropId != null && !s.dropId.trim().isEmpty()) {
            // One listener is shared by the button and the whole card, so the card is tappable
            // only when a dropId exists.
            View.OnClickListener open = new View.OnClickListener() {
                @Override public void onClick(View v) { openDrop(s.dropId); }
            };
            Button go = new Button(this);
            go.setText("▶ Open the drop");
            go.setTextColor(getResources().getColor(R.color.bg));
            go.setBackgroundResource(R.drawable.btn_gold);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            blp.topMargin = 10;
            go.setLayoutParams(blp);
            go.setOnClickListener(open);
            row.addView(go);
            row.setOnClickListener(open);
        }

        // Cards are appended in call order, which is why renderBoard adds all broadcasts before
        // any regular rows.
        boardList.addView(row);
    }

    /** Open a broadcast's linked drop in the detail screen; if it is not on this
     *  device, route to the DJ page instead. */
    private void openDrop(String id) {
        try {
            // Looks the id up in the locally stored mixtape list and opens DetailActivity with it
            // as the "id" extra only when it is found.
            if (MixtapeStore.find(MixtapeStore.load(this), id) != null) {
                startActivity(new Intent(this, DetailActivity.class).putExtra("id", id));
                return;
            }
        } catch (Throwable ignored) { /* fall through to the DJ page */ }
        // This is reached when the drop isn't stored locally or the lookup threw; a failure to
        // start the DJ page is swallowed too.
        try { startActivity(new Intent(this, DjPageActivity.class)); } catch (Throwable ignored) { }
    }

    /** Fetch one broadcast banner off the UI thread (cached by URL), then show it
     *  only if this activity isn't finishing. A failed fetch hides the image view.
     *
     *  targetWidth (px) lets BitmapFactory decode at a power-of-2 sample size, so the
     *  banner isn't decoded at more resolution than the card needs. */
    private void loadBroadcastArt(final String url, final ImageView target, final int targetWidth) {
        Bitmap hit;
        // The map is read under its own lock because worker threads write to it concurrently.
        synchronized (sBroadcastArt) { hit = sBroadcastArt.get(url); }
        // A cache hit is applied at once on the UI thread and no thread is started.
        if (hit != null) { target.setImageBitmap(hit); return; }
        new Thread(new Runnable() {
            @Override public void run() {
                final Bitmap bmp = fetchBitmap(url, targetWidth);
                // Only successful decodes are cached, so a failed URL is retried on the next
                // visit.
                if (bmp != null) synchronized (sBroadcastArt) { sBroadcastArt.put(url, bmp); }
                // The result goes back through the view's post because views may only be changed
                // on the UI thread.
                target.post(new Runnable() {
                    @Override public void run() {
                        // The bitmap is already cached at this point, so a finishing activity
                        // skips only the view update.
                        if (isFinishing()) return;
                        if (bmp != null) target.setImageBitmap(bmp);
                        else target.setVisibility(View.GONE); // no art, no empty frame
                    }
                });
            }
        }, "spacish-broadcast-art").start();
    }

    /** Download a bitmap into a byte buffer, then decode it twice from the same bytes —
     *  a bounds pass, then a power-of-2 sampled decode to ~targetWidth. Null on any
     *  failure or when the response exceeds the size cap. */
    private static Bitmap fetchBitmap(String url, int targetWidth) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connection gets a 10 s connect timeout and a 15 s read timeout.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                // The cap is 6 × 1024 × 1024 = 6,291,456 bytes. It is checked before each write,
                // so the buffer never holds more than the cap, and the finally block still
                // disconnects.
                if (total > 6 * 1024 * 1024) { in.close(); return null; } // runaway-response guard
                out.write(buf, 0, n);
            }
            in.close();
            byte[] bytes = out.toByteArray();
            // Bounds-only pass to get the natural size without allocating pixels.
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call returns no bitmap but fills probe.outWidth.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
            int sample = 1;
            if (probe.outWidth > 0 && targetWidth > 0) {
                while (probe.outWidth / (sample * 2) >= targetWidth) sample *= 2;
            }
            BitmapFactory.Options real = new BitmapFactory.Options();
            real.inSampleSize = sample;
            // This returns null when the bytes aren't a decodable image, which loadBroadcastArt
            // treats as a failure and hides the frame.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, real);
        } catch (Throwable t) {
            return null;
        } finally {
            // The connection is disconnected on every path, including the early return at the size
            // cap.
            if (conn != null) conn.disconnect();
        }
    }

    private int dp(int v) {
        // Rounds to the nearest pixel. For example, 64dp at density 2.625 gives 168 + 0.5, which
        // truncates to 168.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private String formatDate(long t) {
        try {
            // The fixed US locale keeps month names and AM/PM in English whatever the device
            // locale is; a failure yields an empty date line.
            return new SimpleDateFormat("MMM d, yyyy — h:mm a", Locale.US).format(new Date(t));
        } catch (Throwable e) { return ""; }
    }

    @Override protected void onPause() {
        super.onPause();
        // Hides the backdrop on pause, mirroring onResume, and shares that method's null guard and
        // swallowed errors.
        try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) { }
    }
}
