/*
 * Builds an admin screen that, once the allowlist check passes, fills several independent blocks
 * from separate sources: a sign-up list read synchronously in onCreate, then voice-shout,
 * shout-out and reaction-clip review queues, plus download, live-listener and subscriber stats,
 * each fetched asynchronously and drawn in its callback. Every render method follows one pattern.
 * It sets a loading status and fetches, then the callback bails out if the activity is finishing,
 * clears the container, and either shows a null or empty message or rebuilds every row. Moderation
 * buttons send a change and then re-run the matching render method, so the whole block is redrawn
 * from fresh data rather than patched in place. The fields are shared between onCreate, which must
 * assign each container before its render method runs, and the lifecycle methods, which start and
 * stop the 30-second listener poll and stop any playing preview.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * AdminActivity — the allowlisted-only admin screen. Shows the name, email and
 * sign-up timestamp of every fan who signed up, plus the review queues and
 * stats blocks. Access is checked again here, not only at the door.
 */
public class AdminActivity extends Activity {

    /** Starfield backdrop host. A pure backdrop — no admin logic touched.
     *  null if it never attached. */
    private StarfieldView universe;

    // Voice shouts review block. Rebuilt every time renderShoutQueue() runs.
    // Tapping Approve/Reject/Pin changes the shout, then re-runs
    // renderShoutQueue() to redraw.
    private LinearLayout shoutList;
    /**
     * Status line above the voice-shout rows, holding the loading, count, empty or error text that
     * renderShoutQueue writes.
     */
    private TextView shoutStatus;

    // Shout-outs review block — same layout/logic as the voice-shouts block
    // above, just a different source and a simpler row.
    private LinearLayout shoutoutList;
    /**
     * Status line for the shout-out block, written only by renderShoutoutQueue.
     */
    private TextView shoutoutStatus;

    // Reaction-clips review queue: the approve/reject screen so no clip goes
    // public un-looked-at.
    private LinearLayout clipList;
    /**
     * Status line for the clip queue; the render callback null-checks it before every write.
     */
    private TextView clipStatus;
    // Only one preview video is ever playing at a time — tapping Play on a new
    // clip pauses the one that was playing before it.
    private VideoView currentClipView;
    /**
     * Paired with currentClipView; the completion listener resets this button's label, so it must
     * point at the button of the clip that last started.
     */
    private Button currentClipPlayBtn;

    // Live radio listeners, re-read every 30s by a self-rescheduling Handler
    // loop so the screen stays current while it's open.
    private android.os.Handler listenerHandler;
    /**
     * The same Runnable instance is reused across resumes, so removeCallbacks can cancel exactly
     * the pending poll.
     */
    private Runnable listenerRunnable;

    // App-download counter, rendered by renderDownloads() below.
    private TextView dlStatus;
    /**
     * Container that renderDownloads empties and refills with addStatRow rows.
     */
    private LinearLayout dlList;

    // Subscriber listing, rendered by renderSubscribers() below.
    private TextView subStatus;
    /**
     * Container for subscriber rows; it is cleared at the start of each callback, so Refresh never
     * duplicates rows.
     */
    private LinearLayout subList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Access check BEFORE anything renders.
        if (!SysTGuard.adminAllowed(this)) { finish(); return; }
        setContentView(R.layout.activity_admin);
        // Behind-everything starfield, fail-safe.
        try { universe = StarfieldView.attach(this); } catch (Throwable ignored) {}

        // Back simply finishes the activity, which runs onPause and stops the poll and any
        // preview.
        Button back = findViewById(R.id.admin_back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sign-ups are read synchronously, so this list and its total are fixed at onCreate and,
        // unlike the stats blocks below, are not redrawn by the Refresh button.
        List<SignupRegistry.Signup> all = SignupRegistry.list(this);

        TextView total = findViewById(R.id.admin_total);
        // For example, three stored sign-ups show "Total signed up: 3".
        total.setText("Total signed up: " + all.size());

        LinearLayout list = findViewById(R.id.admin_list);
        list.removeAllViews();
        // With no sign-ups the placeholder is added, and the loop below then runs zero times.
        if (all.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No sign-ups yet.");
            empty.setTextColor(getResources().getColor(R.color.grey));
            empty.setTextSize(14);
            list.addView(empty);
        }

        for (SignupRegistry.Signup s : all) {
            TextView row = new TextView(this);
            // Email goes on the first line, then the name and the signedUpAt value as stored,
            // without going through formatDate.
            row.setText(s.email + "\n" + s.name + "  ·  " + s.signedUpAt);
            row.setTextColor(getResources().getColor(R.color.white));
            row.setTextSize(14);
            row.setPadding(0, 0, 0, 16);
            list.addView(row);

            View line = new View(this);
            line.setBackgroundColor(getResources().getColor(R.color.maroon));
            // The divider is MATCH_PARENT wide and 2 pixels tall, since LayoutParams takes raw
            // pixels, with a 16-pixel gap below it before the next row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 2);
            lp.bottomMargin = 16;
            line.setLayoutParams(lp);
            list.addView(line);
        }

        // ---- Voice shouts review block ----
        // The fields must be set before renderShoutQueue() starts its fetch.
        shoutList = findViewById(R.id.admin_shout_list);
        shoutStatus = findViewById(R.id.admin_shout_status);
        // Only the loading text is set synchronously; the rows arrive later in the fetch callback,
        // in no fixed order relative to the other blocks.
        renderShoutQueue();

        // ---- Shout-outs review block — same layout/logic as above ----
        shoutoutList = findViewById(R.id.admin_shoutout_list);
        shoutoutStatus = findViewById(R.id.admin_shoutout_status);
        renderShoutoutQueue();

        // ---- Reaction clips review queue ----
        clipList = findViewById(R.id.admin_clip_list);
        clipStatus = findViewById(R.id.admin_clip_status);
        renderClipQueue();

        // ---- Download counter + live listeners + subscribers ----
        // All three blocks' handles must be wired BEFORE any of their render*
        // methods fire.
        dlStatus = findViewById(R.id.admin_dl_status);
        // radioStatus and radioList are assigned in this group too, even though they are declared
        // further down, because renderAdminStats reaches renderRadioListeners.
        dlList = findViewById(R.id.admin_dl_list);
        radioStatus = findViewById(R.id.admin_radio_status);
        radioList = findViewById(R.id.admin_radio_list);
        subStatus = findViewById(R.id.admin_sub_status);
        subList = findViewById(R.id.admin_sub_list);

        Button statsRefresh = findViewById(R.id.admin_stats_refresh);
        // The Refresh button is looked up defensively; if the layout lacks it, the stats still
        // render once below.
        if (statsRefresh != null) {
            statsRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renderAdminStats();
                }
            });
        }
        // First fill of the three stats blocks. After this, the listener block is refreshed only
        // by the onResume poll loop or by Refresh.
        renderAdminStats();
    }

    /**
     * Status line and container for the live-listener block, read by renderRadioListeners on every
     * poll tick.
     */
    private android.widget.TextView radioStatus;
    private android.widget.LinearLayout radioList;

    /** How often the live listeners block is re-polled. */
    private static final int LISTENER_POLL_MS = 30000;

    @Override
    protected void onResume() {
        super.onResume();
        // The starfield animates only while this screen is visible.
        try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) {}
        // Start the live listeners poll loop. Fail-safe: a failure in the
        // Handler plumbing must never stop the rest of the admin screen.
        try {
            // The Handler is bound to the main looper, so each poll and its view updates run on
            // the UI thread; it is created once and kept across pause and resume.
            if (listenerHandler == null) listenerHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            if (listenerRunnable == null) {
                // The Runnable re-posts itself after each render, forming a loop that runs every
                // LISTENER_POLL_MS until onPause removes it.
                listenerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try { renderRadioListeners(); } catch (Throwable ignored) {}
                        try {
                            // Rescheduling sits in its own try, so a failed render still keeps the
                            // loop going.
                            if (listenerHandler != null) listenerHandler.postDelayed(listenerRunnable, LISTENER_POLL_MS);
                        } catch (Throwable ignored) {}
                    }
                };
            }
            // Removing first means that a repeated onResume cannot start a second parallel loop.
            // The first tick fires 30 s after resume, so after returning to the screen the
            // listener block shows its older data until then.
            listenerHandler.removeCallbacks(listenerRunnable);
            listenerHandler.postDelayed(listenerRunnable, LISTENER_POLL_MS);
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onPause() {
        // Cancelling the pending tick first keeps renderRadioListeners from firing while the
        // screen is hidden.
        try { if (listenerHandler != null && listenerRunnable != null) listenerHandler.removeCallbacks(listenerRunnable); } catch (Throwable ignored) {}
        // Stop any voice shout / reaction clip still playing when the admin
        // leaves the screen.
        try { VoiceShouts.stopPlayback(); } catch (Throwable ignored) {}
        // Only the clip last started is tracked, and only one plays at a time, so stopping it
        // covers the clip previews.
        try { if (currentClipView != null) currentClipView.stopPlayback(); } catch (Throwable ignored) {}
        super.onPause();
        // Stars stop while the screen is hidden.
        try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        // Release whatever a voice shout / reaction clip was playing on.
        try { VoiceShouts.stopPlayback(); } catch (Throwable ignored) {}
        // These are the same stops as in onPause; each is wrapped so that an exception from
        // stopping again is swallowed.
        try { if (currentClipView != null) currentClipView.stopPlayback(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    // ================= reaction clips review queue =================

    /** Reloads the pending reaction-clip queue. Called again after an
     *  approve/reject to show the row has moved on. */
    private void renderClipQueue() {
        // The loading text shows until the callback replaces it; the old rows stay visible until
        // then.
        if (clipStatus != null) clipStatus.setText("Loading clips…");
        // The callback may arrive after the admin has left; the isFinishing and null checks below
        // drop it in that case.
        ReactionClips.fetchPending(new ReactionClips.ClipsCallback() {
            @Override
            public void onClips(List<ReactionClips.Clip> clips) {
                try {
                    if (isFinishing() || clipList == null) return;
                    clipList.removeAllViews();
                    // A null list signals a failed fetch, which is kept distinct from an empty
                    // list meaning nothing is waiting.
                    if (clips == null) {
                        if (clipStatus != null) clipStatus.setText("Could not load clips — check your connection and reopen this screen.");
                        return;
                    }
                    if (clips.isEmpty()) {
                        if (clipStatus != null) clipStatus.setText("No reaction clips waiting.");
                        return;
                    }
                    // For example, four clips give "4 waiting for review". Every row is built with
                    // showActions true, so each one gets Approve and Reject.
                    if (clipStatus != null) clipStatus.setText(clips.size() + " waiting for review");
                    for (ReactionClips.Clip clip : clips) addClipRow(clip, true);
                } catch (Throwable ignored) {}
            }
        });
    }

    /** One queue row — who sent it, which mix it's for, a playable preview
     *  when the clip has a remoteUrl (a note otherwise), and Approve / Reject
     *  buttons when showActions is set. */
    private void addClipRow(final ReactionClips.Clip clip, boolean showActions) {
        // Each clip row is a vertical card holding the info text, then a preview or a note, then
        // the optional action row.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.card_bg);
        row.setPadding(12, 10, 12, 10);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.bottomMargin = 8;
        row.setLayoutParams(rlp);

        // mixTitleFor falls back to "a mix" when the mix is not in the local store.
        String mixTitle = mixTitleFor(clip.mixId);
        TextView info = new TextView(this);
        // showActions picks the suffix: true gives "waiting", false gives "approved".
        info.setText("🎬 " + clip.name + "  ·  " + mixTitle + "\n"
                + formatDate(clip.createdAt)
                + (showActions ? "  ·  waiting" : "  ·  approved"));
        info.setTextColor(getResources().getColor(R.color.white));
        info.setTextSize(14);
        row.addView(info);

        // A preview is added only for a non-empty remoteUrl; otherwise the row gets a grey text
        // note instead.
        if (clip.remoteUrl != null && !clip.remoteUrl.isEmpty()) {
            // The height is 200 dp converted to pixels, so at density 2.0 the view is 400 pixels
            // tall and at 3.0 it is 600.
            final float density = getResources().getDisplayMetrics().density;
            final VideoView vv = new VideoView(this);
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (200 * density));
            vlp.topMargin = 8;
            row.addView(vv, vlp);
            vv.setVideoURI(Uri.parse(clip.remoteUrl));
            vv.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mp) {
                    // Once prepared, the paused preview is moved to 100 ms in, before Play is ever
                    // tapped.
                    try { vv.seekTo(100); } catch (Throwable ignored) {}
                }
            });
            vv.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {
                    // Starting a clip always makes its button current, so this resets the label of
                    // the clip that just ended.
                    try { if (currentClipPlayBtn != null) currentClipPlayBtn.setText("▶ Play"); } catch (Throwable ignored) {}
                }
            });

            final Button playBtn = new Button(this);
            playBtn.setText("▶ Play");
            playBtn.setTextColor(getResources().getColor(R.color.gold));
            playBtn.setBackgroundResource(R.drawable.btn_maroon);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            plp.topMargin = 8;
            row.addView(playBtn, plp);
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Pausing leaves currentClipView pointing at this clip, so onPause and
                        // onDestroy still stop it.
                        if (vv.isPlaying()) {
                            vv.pause();
                            playBtn.setText("▶ Play");
                        } else {
                            // only ever one preview at a time — pause whatever
                            // was playing before this one starts
                            if (currentClipView != null && currentClipView != vv) {
                                try { currentClipView.pause(); } catch (Throwable ignored) {}
                            }
                            if (currentClipPlayBtn != null && currentClipPlayBtn != playBtn) {
                                try { currentClipPlayBtn.setText("▶ Play"); } catch (Throwable ignored) {}
                            }
                            // Tracking is updated before start, so a completion of this clip
                            // resets this button.
                            currentClipView = vv;
                            currentClipPlayBtn = playBtn;
                            vv.start();
                            playBtn.setText("❚❚ Pause");
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } else {
            TextView noUrl = new TextView(this);
            noUrl.setText("🎬 Video is still on the fan's phone — it will play here once cloud storage is set up.");
            noUrl.setTextColor(getResources().getColor(R.color.grey));
            noUrl.setTextSize(13);
            noUrl.setPadding(0, 8, 0, 0);
            row.addView(noUrl);
        }

        if (showActions) {
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            alp.topMargin = 8;
            row.addView(actions, alp);

            Button approve = new Button(this);
            approve.setText("✓ Approve");
            approve.setTextColor(getResources().getColor(R.color.bg));
            approve.setBackgroundResource(R.drawable.btn_gold);
            approve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the tapped button blocks a second tap while the status change is
                    // sent.
                    v.setEnabled(false);
                    // setStatus takes no callback, so there is no success signal here and the
                    // toast is shown regardless.
                    ReactionClips.setStatus(clip, "approved");
                    Toast.makeText(AdminActivity.this, "Clip approved — fans can see it now.", Toast.LENGTH_SHORT).show();
                    // Because no completion is reported, the queue is re-fetched after a fixed
                    // 1500 ms delay. The redraw replaces this row and its disabled button.
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() { renderClipQueue(); }
                    }, 1500);
                }
            });
            actions.addView(approve);

            Button reject = new Button(this);
            reject.setText("✕ Reject");
            reject.setTextColor(getResources().getColor(R.color.gold));
            reject.setBackgroundResource(R.drawable.btn_maroon);
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    // This follows the same flow as Approve but with "rejected". The row stays
                    // visible, with a disabled button, until the delayed re-fetch redraws the
                    // queue.
                    ReactionClips.setStatus(clip, "rejected");
                    Toast.makeText(AdminActivity.this, "Clip rejected and removed from the queue.", Toast.LENGTH_SHORT).show();
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() { renderClipQueue(); }
                    }, 1500);
                }
            });
            actions.addView(reject);
        }
        // The finished row is appended to the shared clip list only after all its children are
        // added.
        clipList.addView(row);
    }

    // ================= voice shouts review block =================

    /** Reloads the voice-shout queue and redraws the review block. Called
     *  again after an approve/reject/pin to show the change. */
    private void renderShoutQueue() {
        if (shoutStatus != null) shoutStatus.setText("Loading shouts…");
        // The callback receives shouts of any status and splits them into pending and approved
        // itself.
        VoiceShouts.fetchAll(new VoiceShouts.ShoutsCallback() {
            @Override
            public void onShouts(List<VoiceShouts.Shout> shouts) {
                try {
                    if (isFinishing() || shoutList == null) return;
                    shoutList.removeAllViews();
                    if (shouts == null) {
                        if (shoutStatus != null) shoutStatus.setText("Could not load shouts — check your connection and reopen this screen.");
                        return;
                    }
                    List<VoiceShouts.Shout> pending = new ArrayList<VoiceShouts.Shout>();
                    List<VoiceShouts.Shout> approved = new ArrayList<VoiceShouts.Shout>();
                    for (VoiceShouts.Shout s : shouts) {
                        // Any status other than exactly "approved", including null, counts as
                        // pending.
                        if ("approved".equals(s.status)) approved.add(s); else pending.add(s);
                    }
                    // The empty check runs after the split, when both lists are empty anyway.
                    if (shouts.isEmpty()) {
                        if (shoutStatus != null) shoutStatus.setText("No voice shouts yet.");
                        return;
                    }
                    // For example, 3 pending and 2 approved give "3 waiting for review  ·  2
                    // approved"; with none approved, the suffix is dropped.
                    if (shoutStatus != null) shoutStatus.setText(pending.size() + " waiting for review"
                            + (approved.isEmpty() ? "" : "  ·  " + approved.size() + " approved"));
                    // Pending rows are drawn first, each with Approve and Reject, then approved
                    // rows with the pin toggle.
                    for (VoiceShouts.Shout s : pending) addShoutRow(s, true);
                    for (VoiceShouts.Shout s : approved) addShoutRow(s, false);
                } catch (Throwable ignored) {}
            }
        });
    }

    /** One queue row — who sent it, which mix it's for, a Play button, and
     *  Approve / Reject buttons while it's still waiting. Already-approved
     *  rows get a "Pin to top"/"Unpin" toggle instead. */
    private void addShoutRow(final VoiceShouts.Shout s, boolean showActions) {
        // Same card layout as the clip rows: info text, an optional superfan line, then the button
        // row.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.card_bg);
        row.setPadding(12, 10, 12, 10);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.bottomMargin = 8;
        row.setLayoutParams(rlp);

        String mixTitle = mixTitleFor(s.mixId);
        TextView info = new TextView(this);
        // The pinned flag adds a suffix; for example, an approved pinned shout ends with "·
        // approved  ·  📌 pinned".
        info.setText("🎙️ " + s.name + "  ·  " + mixTitle + "\n"
                + formatDate(s.createdAt)
                + (showActions ? "  ·  waiting" : "  ·  approved")
                + (s.pinned ? "  ·  📌 pinned" : ""));
        info.setTextColor(getResources().getColor(R.color.white));
        info.setTextSize(14);
        row.addView(info);

        // Superfan shouts get their own gold line under the name.
        if (s.superfan) {
            TextView sf = new TextView(this);
            sf.setText("★ SUPERFAN");
            sf.setTextColor(getResources().getColor(R.color.gold));
            sf.setTextSize(13);
            sf.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            row.addView(sf);
        }

        // The button row is always built here because every shout row gets a Play button, unlike
        // the clip and shout-out rows.
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.topMargin = 8;
        actions.setLayoutParams(alp);

        Button play = new Button(this);
        play.setText("▶ Play");
        play.setTextColor(getResources().getColor(R.color.gold));
        play.setBackgroundResource(R.drawable.btn_maroon);
        // Final alias so the listener can pass this button, together with the shout, to
        // playToggle.
        final Button playBtn = play;
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceShouts.playToggle(AdminActivity.this, s, playBtn);
            }
        });
        actions.addView(play);

        if (showActions) {
            Button approve = new Button(this);
            approve.setText("✓ Approve");
            approve.setTextColor(getResources().getColor(R.color.bg));
            approve.setBackgroundResource(R.drawable.btn_gold);
            approve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    // The result comes back through a callback. On success or failure the queue is
                    // re-fetched, so after a failed approve the row returns with a fresh, enabled
                    // button.
                    VoiceShouts.approve(s.id, new Rtdb.DoneCallback() {
                        @Override
                        public void onDone(boolean ok) {
                            Toast.makeText(AdminActivity.this, ok ? "Shout approved — fans can hear it now." : "Could not approve — check your connection.", Toast.LENGTH_SHORT).show();
                            renderShoutQueue();
                        }
                    });
                }
            });
            actions.addView(approve);

            Button reject = new Button(this);
            reject.setText("✕ Reject");
            reject.setTextColor(getResources().getColor(R.color.gold));
            reject.setBackgroundResource(R.drawable.btn_maroon);
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    // Same flow as approve; on success the toast says the shout was deleted.
                    VoiceShouts.reject(s.id, new Rtdb.DoneCallback() {
                        @Override
                        public void onDone(boolean ok) {
                            Toast.makeText(AdminActivity.this, ok ? "Shout rejected and deleted." : "Could not reject — check your connection.", Toast.LENGTH_SHORT).show();
                            renderShoutQueue();
                        }
                    });
                }
            });
            actions.addView(reject);
        } else {
            // Approved rows: unpin directly, or pin this shout as the mix's
            // best shout.
            Button pin = new Button(this);
            // The label follows the pinned state that was captured when the row was drawn.
            pin.setText(s.pinned ? "Unpin" : "📌 Pin to top");
            pin.setTextColor(getResources().getColor(R.color.bg));
            pin.setBackgroundResource(R.drawable.btn_gold);
            pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    // The branch reads that same captured value, not a fresh read from the store.
                    if (s.pinned) {
                        // Unpinning only clears this shout's flag and redraws, with no toast.
                        VoiceShouts.setPinned(s.id, false, new Rtdb.DoneCallback() {
                            @Override
                            public void onDone(boolean ok) { renderShoutQueue(); }
                        });
                    } else {
                        // Pinning goes through pinBest with the mix id as well as the shout id,
                        // and uses VoiceShouts' own DoneCallback type rather than Rtdb's.
                        VoiceShouts.pinBest(s.mixId, s.id, new VoiceShouts.DoneCallback() {
                            @Override
                            public void onDone(boolean ok) {
                                Toast.makeText(AdminActivity.this, ok ? "Pinned — best shout of the week, gold mic for " + s.name + "." : "Could not pin — check your connection.", Toast.LENGTH_SHORT).show();
                                renderShoutQueue();
                            }
                        });
                    }
                }
            });
            actions.addView(pin);
        }
        // The button row is added after the info and superfan lines, so the buttons sit at the
        // bottom of the card.
        row.addView(actions);
        shoutList.addView(row);
    }

    // ================= shout-outs review block =================
    // Same layout/logic as the voice-shouts block above, just a different
    // source and a simpler row — no Play or Pin button, only text to read.

    private void renderShoutoutQueue() {
        if (shoutoutStatus != null) shoutoutStatus.setText("Loading shout-outs…");
        // Unlike the other fetches, this one is given the activity as a context.
        Shoutouts.fetchQueue(this, new Shoutouts.ShoutoutsCallback() {
            @Override
            public void onShoutouts(List<Shoutouts.Shoutout> shoutouts) {
                try {
                    if (isFinishing() || shoutoutList == null) return;
                    shoutoutList.removeAllViews();
                    if (shoutouts == null) {
                        if (shoutoutStatus != null) shoutoutStatus.setText("Could not load shout-outs — check your connection and reopen this screen.");
                        return;
                    }
                    List<Shoutouts.Shoutout> pending = new ArrayList<Shoutouts.Shoutout>();
                    List<Shoutouts.Shoutout> approved = new ArrayList<Shoutouts.Shoutout>();
                    for (Shoutouts.Shoutout s : shoutouts) {
                        // Same split as the voice shouts: anything that is not exactly "approved"
                        // is shown as waiting.
                        if ("approved".equals(s.status)) approved.add(s); else pending.add(s);
                    }
                    if (shoutouts.isEmpty()) {
                        if (shoutoutStatus != null) shoutoutStatus.setText("No shout-outs yet.");
                        return;
                    }
                    // For example, 1 pending and 0 approved give just "1 waiting for review".
                    if (shoutoutStatus != null) shoutoutStatus.setText(pending.size() + " waiting for review"
                            + (approved.isEmpty() ? "" : "  ·  " + approved.size() + " approved"));
                    for (Shoutouts.Shoutout s : pending) addShoutoutRow(s, true);
                    for (Shoutouts.Shoutout s : approved) addShoutoutRow(s, false);
                } catch (Throwable ignored) {}
            }
        });
    }

    /** One shout-out queue row — who sent it, where they're listening from,
     *  and Approve / Reject buttons only while it's still waiting. The 📣
     *  prefix keeps the row visually distinct from a voice-shout row. */
    private void addShoutoutRow(final Shoutouts.Shoutout s, boolean showActions) {
        // The card holds the text line and the superfan line, plus buttons only while waiting.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.card_bg);
        row.setPadding(12, 10, 12, 10);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.bottomMargin = 8;
        row.setLayoutParams(rlp);

        TextView info = new TextView(this);
        info.setText("📣 " + s.name + "  ·  listening from " + s.from + "\n"
                + formatDate(s.createdAt)
                + (showActions ? "  ·  waiting" : "  ·  approved"));
        info.setTextColor(getResources().getColor(R.color.white));
        info.setTextSize(14);
        row.addView(info);

        // Superfan shout-outs get their own gold line under the name.
        if (s.superfan) {
            TextView sf = new TextView(this);
            sf.setText("★ SUPERFAN");
            sf.setTextColor(getResources().getColor(R.color.gold));
            sf.setTextSize(13);
            sf.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            row.addView(sf);
        }

        // Approved shout-outs get no buttons at all, so they cannot be changed again from this
        // screen.
        if (showActions) {
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            alp.topMargin = 8;
            row.addView(actions, alp);

            Button approve = new Button(this);
            approve.setText("✓ Approve");
            approve.setTextColor(getResources().getColor(R.color.bg));
            approve.setBackgroundResource(R.drawable.btn_gold);
            approve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    Shoutouts.approve(s.id, new Rtdb.DoneCallback() {
                        @Override
                        public void onDone(boolean ok) {
                            Toast.makeText(AdminActivity.this, ok ? "Shout-out approved — fans can see it on the board now." : "Could not approve — check your connection.", Toast.LENGTH_SHORT).show();
                            // Re-fetching in both outcomes redraws the block from the server's
                            // current state.
                            renderShoutoutQueue();
                        }
                    });
                }
            });
            actions.addView(approve);

            Button reject = new Button(this);
            reject.setText("✕ Reject");
            reject.setTextColor(getResources().getColor(R.color.gold));
            reject.setBackgroundResource(R.drawable.btn_maroon);
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    Shoutouts.reject(s.id, new Rtdb.DoneCallback() {
                        @Override
                        public void onDone(boolean ok) {
                            Toast.makeText(AdminActivity.this, ok ? "Shout-out rejected and deleted." : "Could not reject — check your connection.", Toast.LENGTH_SHORT).show();
                            // Same redraw as approve, so a failed reject brings the row back with
                            // enabled buttons.
                            renderShoutoutQueue();
                        }
                    });
                }
            });
            actions.addView(reject);
        }
        shoutoutList.addView(row);
    }

    /** Looks up a mix's title locally for the queue rows, wrapped in
     *  try/catch so missing saved-mixes data just shows "a mix" instead of
     *  crashing. */
    private String mixTitleFor(String mixId) {
        try {
            // The whole stored mix list is loaded on each call, so every queue row repeats the
            // load.
            Mixtape m = MixtapeStore.find(MixtapeStore.load(this), mixId);
            // A mix that is found but has a null or empty title also falls back to "a mix".
            if (m != null && m.title != null && !m.title.isEmpty()) return m.title;
        } catch (Throwable ignored) {}
        return "a mix";
    }

    private String formatDate(long ms) {
        try {
            // The pattern gives an English month abbreviation, the day, 12-hour time and an AM/PM
            // marker in the device's default time zone. Any exception returns "", so the row just
            // shows no date.
            return new java.text.SimpleDateFormat("MMM d, h:mm a", java.util.Locale.US).format(new java.util.Date(ms));
        } catch (Throwable t) { return ""; }
    }

    // ================= downloads + listeners + subscribers =================

    private String formatDay(long ms) {
        try {
            // Day-only form with the year, used for install and subscription dates; Locale.US
            // keeps month names in English whatever the device language.
            return new java.text.SimpleDateFormat("MMM d, yyyy", java.util.Locale.US).format(new java.util.Date(ms));
        } catch (Throwable t) { return ""; }
    }

    /** Kicks off (or re-kicks) all three admin stats sections — the download
     *  counter, the live radio-listeners panel, and the subscribers list.
     *  Each one re-fetches on every call, so the Refresh button just calls
     *  this again. */
    private void renderAdminStats() {
        // The three fetches run independently; their callbacks may finish in any order, and each
        // one writes only its own block.
        renderDownloads();
        renderRadioListeners();
        renderSubscribers();
    }

    /** Reads the recorded installs and lists each device, up to the list cap. */
    private void renderDownloads() {
        // Old rows stay visible under the loading text until the callback clears them.
        if (dlStatus != null) dlStatus.setText("Loading downloads…");
        AdminStats.fetchInstalls(new AdminStats.InstallsCallback() {
            @Override
            public void onInstalls(List<AdminStats.Install> installs) {
                try {
                    if (isFinishing() || dlList == null) return;
                    dlList.removeAllViews();
                    // A null list means the fetch failed; the message points the admin to Refresh.
                    if (installs == null) {
                        if (dlStatus != null) dlStatus.setText("Could not load downloads — check your connection and tap Refresh.");
                        return;
                    }
                    if (installs.isEmpty()) {
                        if (dlStatus != null) dlStatus.setText("Total downloads: 0\nNo installs recorded yet — counting starts with v2.9.8.");
                        return;
                    }
                    // If listCap() returned 50 and there were 120 installs, the status would read
                    // "Total downloads: 120" plus "Showing the 50 newest.", and the first 50
                    // entries would be drawn in list order.
                    int cap = AdminStats.listCap();
                    if (dlStatus != null) dlStatus.setText("Total downloads: " + installs.size()
                            + (installs.size() > cap ? "\nShowing the " + cap + " newest." : ""));
                    int shown = 0;
                    for (AdminStats.Install i : installs) {
                        // The comparison happens before the increment, so exactly cap rows are
                        // drawn; with a cap of 50, iterations at shown 0 to 49 pass and the 51st
                        // breaks.
                        if (shown++ >= cap) break;
                        // Installs with a null or empty email show "not signed up yet" on the
                        // detail line.
                        String who = (i.email != null && !i.email.isEmpty()) ? i.email : "not signed up yet";
                        // The title is the shortened device id. The detail is the first-seen day
                        // plus "v" and the version when known, then the email line.
                        addStatRow(dlList, "📱 " + shortId(i.deviceId),
                                formatDay(i.firstSeen)
                                + (i.appVersion != null && !i.appVersion.isEmpty() ? "  ·  v" + i.appVersion : "")
                                + "\n" + who);
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Reads the current radio listeners, names the mix with the longest run
     *  of consecutive listeners in the status line, and lists each device. */
    private void renderRadioListeners() {
        // Called both from renderAdminStats and from the poll loop, so this status flashes
        // "Loading listeners…" on every 30-second tick.
        if (radioStatus != null) radioStatus.setText("Loading listeners…");
        AdminStats.fetchRadioListeners(new AdminStats.RadioListenersCallback() {
            @Override
            public void onListeners(List<AdminStats.RadioListener> listeners) {
                try {
                    if (isFinishing() || radioList == null) return;
                    radioList.removeAllViews();
                    if (listeners == null) {
                        if (radioStatus != null) radioStatus.setText("Could not load listeners — check your connection and tap Refresh.");
                        return;
                    }
                    if (listeners.isEmpty()) {
                        if (radioStatus != null) radioStatus.setText("Listening now: 0\nNobody has the radio playing right now.");
                        return;
                    }
                    // find the mix with the longest run of consecutive
                    // listeners, so the status header can name it
                    String topMix = "";
                    // The scan counts runs of equal mix values that sit next to each other in list
                    // order. With mixes A, A, B, A the run goes 1, 2, 1, 1, so topMix is A with
                    // topCount 2, even though A appears three times.
                    int topCount = 0;
                    int run = 0;
                    // prev starts as "", so if the first listener has no mix, that empty run
                    // becomes the top one and the header omits "Now playing" unless a longer run
                    // follows.
                    String prev = "";
                    for (AdminStats.RadioListener l : listeners) {
                        String m = (l.mix == null) ? "" : l.mix;
                        if (m.equals(prev)) run++; else { run = 1; prev = m; }
                        // The strict comparison keeps the earliest run when two runs tie.
                        if (run > topCount) { topCount = run; topMix = m; }
                    }
                    // An empty topMix drops the "Now playing" line, and the count in parentheses
                    // appears only when topCount is above 1.
                    if (radioStatus != null) radioStatus.setText("Listening now: " + listeners.size()
                            + (topMix.isEmpty() ? "" : "\nNow playing: " + topMix + (topCount > 1 ? "  (" + topCount + " listening)" : "")));
                    for (AdminStats.RadioListener l : listeners) {
                        // Every listener is listed with no cap, showing "radio" when no mix is
                        // set.
                        addStatRow(radioList, "📱 " + shortId(l.deviceId),
                                ((l.mix != null && !l.mix.isEmpty()) ? l.mix : "radio")
                                + "\nlast heard " + formatDate(l.lastSeen));
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Reads the subscribers and lists each one, up to the list cap, with
     *  their tier/term and state. */
    private void renderSubscribers() {
        // Loading text stays until the subscriber callback replaces it.
        if (subStatus != null) subStatus.setText("Loading subscribers…");
        AdminStats.fetchSubscribers(new AdminStats.SubscribersCallback() {
            @Override
            public void onSubscribers(List<AdminStats.Subscriber> subscribers) {
                try {
                    if (isFinishing() || subList == null) return;
                    subList.removeAllViews();
                    if (subscribers == null) {
                        if (subStatus != null) subStatus.setText("Could not load subscribers — check your connection and tap Refresh.");
                        return;
                    }
                    int activeCount = 0;
                    // Only a status of exactly "active" counts toward the active total.
                    for (AdminStats.Subscriber s : subscribers) if ("active".equals(s.status)) activeCount++;
                    if (subscribers.isEmpty()) {
                        if (subStatus != null) subStatus.setText("Total subscribers: 0\nNobody has signed up for a membership yet.");
                        return;
                    }
                    int cap = AdminStats.listCap();
                    // For example, 3 subscribers with 2 active give "Total subscribers: 3  ·  2
                    // active"; the cap note is added only above the cap.
                    if (subStatus != null) subStatus.setText("Total subscribers: " + subscribers.size()
                            + "  ·  " + activeCount + " active"
                            + (subscribers.size() > cap ? "\nShowing the " + cap + " newest." : ""));
                    int shown = 0;
                    for (AdminStats.Subscriber s : subscribers) {
                        // Same capping rule as the download list: exactly cap rows at most.
                        if (shown++ >= cap) break;
                        String tier;
                        // planTier takes priority and is shown by its tier name, an unknown value
                        // as "Basic". For example, "premium" with termMonths 12 gives
                        // "Premium · 12 months".
                        if (s.planTier != null && !s.planTier.isEmpty()) {
                            tier = Unlimited.tierName(Unlimited.tierFromString(s.planTier));
                            if (s.termMonths > 0) tier += " · " + s.termMonths + " months";
                        } else if (s.plan > 0) {
                            tier = s.plan + "-month plan";
                        } else {
                            tier = "plan unknown";
                        }
                        // Missing emails show "(no email)" and missing statuses show "status
                        // unknown", so every row keeps its two-line shape.
                        addStatRow(subList, "💳 " + (s.email != null && !s.email.isEmpty() ? s.email : "(no email)"),
                                tier + "  ·  since " + formatDay(s.startDate) + "\n"
                                + (s.status != null && !s.status.isEmpty() ? s.status : "status unknown"));
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /** One plain-text stats row with a maroon divider under it, same idiom
     *  as the sign-ups list above. */
    private void addStatRow(LinearLayout parent, String title, String detail) {
        // The whole row is built inside a try/catch, so a failure drops that row silently while
        // the caller's loop continues.
        try {
            TextView row = new TextView(this);
            row.setText(title + "\n" + detail);
            row.setTextColor(getResources().getColor(R.color.white));
            row.setTextSize(14);
            row.setPadding(0, 0, 0, 16);
            parent.addView(row);

            View line = new View(this);
            line.setBackgroundColor(getResources().getColor(R.color.maroon));
            // A 2-pixel divider with a 16-pixel bottom margin, matching the sign-up rows drawn in
            // onCreate.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 2);
            lp.bottomMargin = 16;
            line.setLayoutParams(lp);
            parent.addView(line);
        } catch (Throwable ignored) {}
    }

    /** A readable short form of a device id: the first 8 characters. */
    private String shortId(String id) {
        try {
            // Null or empty ids show "(unknown device)".
            if (id == null || id.isEmpty()) return "(unknown device)";
            // For example, a 12-character id keeps its first 8 characters followed by "…", while
            // an id of 8 or fewer characters comes back unchanged.
            return id.length() > 8 ? id.substring(0, 8) + "…" : id;
        } catch (Throwable t) { return "(unknown device)"; }
    }
}
