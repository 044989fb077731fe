/*
 * Shows the signed-in member's play history as a column of tappable cards. onCreate builds the
 * screen and calls load. load stops at a sign-in message when no member email is stored. Otherwise
 * it fetches a stream token and then the history on a worker thread, and hands the list back to
 * the UI thread. render rebuilds the list from row cards, and each card's tap goes to openEntry.
 * openEntry opens the video player, opens the audio player by id, looks up a library match by
 * title, or shows a toast. The starfield background is paused and resumed with the activity.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Your playback history — shows what YOU have played (mixtapes, drops and mix videos).
// History belongs to your membership email, so you must be signed in with an active member email.
public class HistoryActivity extends Activity {

    private LinearLayout listBox;
    private TextView status;
    private StarfieldView universe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // attach may fail, leaving universe null, so onResume and onPause check it before use.
        try { universe = StarfieldView.attach(this); } catch (Throwable ignored) {}

        listBox = findViewById(R.id.history_list);
        status = findViewById(R.id.history_status);
        findViewById(R.id.history_back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        load();
    }

    private void load() {
        final String email = VideoMixes.memberEmail(this);
        if (email.isEmpty()) {
            status.setText("Sign in with your member email to see your history.");
            return;
        }
        status.setText("Loading your history\u2026");
        new Thread(new Runnable() {
            public void run() {
                // A failure in either call, token or history, is reported as not being a member. A
                // call that succeeds but returns null still counts as a member and ends at the
                // empty-history message.
                List<VideoMixes.HistoryEntry> entries = null;
                boolean member = true;
                try {
                    String token = VideoMixes.getStreamToken(email);
                    entries = VideoMixes.getPlayHistory(token);
                } catch (Exception e) {
                    member = false;
                }
                // Copied into finals so the UI-thread runnable can read them; views are only
                // touched inside runOnUiThread.
                final List<VideoMixes.HistoryEntry> got = entries;
                final boolean isMember = member;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isMember) {
                            status.setText("Your history belongs to your membership \u2014 sign in with an active member email to see it.");
                            return;
                        }
                        render(got);
                    }
                });
            }
        }).start();
    }

    private void render(List<VideoMixes.HistoryEntry> entries) {
        // Clearing first keeps a repeated render from stacking duplicate cards. The status line is
        // shown only when there is nothing to list.
        listBox.removeAllViews();
        if (entries == null || entries.isEmpty()) {
            status.setText("Nothing here yet \u2014 play a mix, a drop or a video and it shows up here.");
            status.setVisibility(View.VISIBLE);
            return;
        }
        status.setVisibility(View.GONE);
        for (final VideoMixes.HistoryEntry entry : entries) {
            listBox.addView(row(entry));
        }
    }

    private View row(final VideoMixes.HistoryEntry entry) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(getResources().getColor(R.color.card));
        int p = dp(12);
        row.setPadding(p, dp(10), p, dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(10));
        row.setLayoutParams(lp);

        TextView title = new TextView(this);
        // A null or empty title shows as Untitled, but openEntry still receives the raw title for
        // its library lookup.
        title.setText(entry.title != null && !entry.title.isEmpty() ? entry.title : "Untitled");
        title.setTextColor(getResources().getColor(R.color.white));
        title.setTextSize(15);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        row.addView(title);

        TextView sub = new TextView(this);
        // Only the exact strings video and drop pick their own badges; any other itemType,
        // including null, is labelled as a mix.
        String badge = "video".equals(entry.itemType) ? "\ud83c\udfac Video" : "drop".equals(entry.itemType) ? "\u2605 Drop" : "\ud83c\udfb5 Mix";
        // A playedAtMs of zero or below leaves the subtitle as just the badge. Otherwise the time
        // is formatted with English month names in the device's default time zone and joined to
        // the badge with a bullet.
        String when = entry.playedAtMs > 0 ? new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(new Date(entry.playedAtMs)) : "";
        sub.setText(when.isEmpty() ? badge : badge + "  \u2022  " + when);
        sub.setTextColor(getResources().getColor(R.color.grey));
        sub.setTextSize(12);
        row.addView(sub);

        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openEntry(entry); }
        });
        return row;
    }

    private void openEntry(VideoMixes.HistoryEntry entry) {
        // A video entry whose itemId does not parse to a positive number falls through. Since it
        // is not a drop, it ends up in the title lookup below.
        if ("video".equals(entry.itemType)) {
            int mixId = parseInt(entry.itemId);
            if (mixId > 0) {
                Intent v = new Intent(this, VideoPlayerActivity.class);
                v.putExtra("mix_id", mixId);
                v.putExtra("title", entry.title);
                startActivity(v);
                return;
            }
        }
        if ("drop".equals(entry.itemType) && entry.itemId != null && !entry.itemId.isEmpty()) {
            Intent p = new Intent(this, PlayerActivity.class);
            p.putExtra("id", entry.itemId);
            startActivity(p);
            return;
        }
        // Last resort for mixes and unmatched videos: find a local mixtape by title. With no
        // match, a toast is shown and nothing opens.
        Mixtape match = ListenTogether.findByTitleNormalized(this, entry.title);
        if (match != null) {
            Intent p = new Intent(this, PlayerActivity.class);
            p.putExtra("id", match.id);
            startActivity(p);
            return;
        }
        Toast.makeText(this, "That one is not in the app library on this phone.", Toast.LENGTH_SHORT).show();
    }

    private static int parseInt(String s) {
        // Null, blank or non-numeric input gives 0, which openEntry treats as no video id; for
        // example " 42 " gives 42 and "abc" gives 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /**
     * Converts density-independent pixels to rounded pixels; at density 2.0, dp(12) is 24 and
     * dp(10) is 20.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // Lifecycle: pause the wallpaper while off-screen.
    @Override protected void onResume() { super.onResume(); try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) {} }
    @Override protected void onPause() { super.onPause(); try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) {} }
}
