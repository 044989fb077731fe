/*
 * Builds and drives the comment area of one mix screen inside a host LinearLayout: text comments,
 * voice shouts of up to 15 seconds, and reaction video clips. The constructor builds all views
 * once, then refresh() starts three fetches; their callbacks fill the pending fields, and
 * renderIfReady() draws the lists only after all three have reported. User actions (post, record,
 * pick or record a clip, block) submit through the helper classes and then call refresh() again.
 * The host activity must forward permission results, activity results and its teardown to
 * onRequestPermissionsResult, onActivityResult and release. All views and the tick handler are
 * used on the main thread.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds view references and per-refresh state for a single mix id. Create one per container,
 * because build() clears the container and fills it with this section's own views.
 */
public class CommentSection {

    /**
     * Used as the Context for every view, toast, permission request and startActivityForResult
     * call, so results come back to this activity.
     */
    private final Activity activity;
    private final String mixId;
    /**
     * Owned by this section: build() removes every child view before adding its own.
     */
    private final LinearLayout container;

    /**
     * Shows loading text, the offline message or the comment count above the list.
     */
    private TextView statusView;
    /**
     * Holds the comment and shout cards. renderComments empties it on each render, so rows never
     * pile up across refreshes.
     */
    private LinearLayout listBox;
    private EditText input;
    private Button postBtn;

    // Voice shouts
    private Button recordBtn;
    /**
     * Only assigned in the full layout. It stays null in compact mode and for non-members.
     */
    private TextView recordNote;
    /**
     * Non-null only while a shout is recording. onRecordTapped, tickRecording and
     * updateRecordButton use it as the "recording in progress" flag.
     */
    private MediaRecorder recorder;
    /**
     * Cache file the recorder writes into. finishRecording hands it to the upload and then clears
     * this field, so a later recording starts with a new file.
     */
    private File draftFile;
    /**
     * Wall-clock start time. The remaining seconds are worked out from it, not from a counter, so
     * a late tick still shows the right time.
     */
    private long recordStartMs;
    /**
     * Bound to the main looper, so tickRunnable always runs on the UI thread and may touch
     * recordBtn directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so handler.removeCallbacks(tickRunnable) cancels every queued tick at
     * once.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() { tickRecording(); }
    };
    private boolean pendingRecord; // tapped record before permission arrived

    // Reaction clips
    private LinearLayout clipsBox;
    /**
     * Text line for the clip count in the full layout. It stays null in compact mode, where
     * clipsBar shows the count instead.
     */
    private TextView clipsStatusView;
    /**
     * The clip that last started playing. The play handler pauses it before a different clip
     * starts, and release() stops it.
     */
    private VideoView currentClipView;
    /**
     * Play button paired with currentClipView. Its label is reset when another clip takes over or
     * when playback completes.
     */
    private Button currentClipPlayBtn;

    // Reaction clips — collapsed bar that opens the list on tap.
    private Button clipsBar;
    private Boolean clipsListOpen; // null = auto (open only when clips exist)

    /**
     * Request codes the host must pass back unchanged. They tell this section's results apart from
     * the host's own requests.
     */
    public static final int REQ_RECORD_AUDIO = 201;
    public static final int REQ_RECORD_CLIP = 202;
    public static final int REQ_PICK_CLIP   = 203;

    // Slim bar layout for the shout recorder and clip controls.
    private final boolean compactBars;

    // Height of the comment list's scroll box; 0 or less means no scroll box.
    private final int listMaxHeightDp;

    /**
     * Generation counter for refresh(). Each fetch callback keeps the value current when it was
     * issued and drops its result if a newer refresh has started since.
     */
    private int refreshGen = 0;

    // Comments, shouts and clips arrive on separate callbacks; render once all are in.
    private boolean commentsArrived;
    private boolean shoutsArrived;
    private boolean clipsArrived;
    /**
     * These stay null until their callback arrives. A callback that delivers null leaves the field
     * null even though its arrived flag is true.
     */
    private List<Comments.Comment> pendingComments;
    private List<VoiceShouts.Shout> pendingShouts;
    private List<ReactionClips.Clip> pendingClips;

    /**
     * Uses the full layout: separate headers and a status line for clips instead of slim bars.
     */
    public CommentSection(Activity activity, String mixId,
                          LinearLayout container, int listMaxHeightDp) {
        this(activity, mixId, container, listMaxHeightDp, false);
    }

    /** compactBars: the shout recorder and clip controls are built as slim bars,
        with the reaction-clips list collapsed behind a bar. */
    public CommentSection(Activity activity, String mixId,
                          LinearLayout container, int listMaxHeightDp,
                          boolean compactBars) {
        // The fields are set before build() because build() reads listMaxHeightDp and compactBars.
        this.activity = activity;
        this.mixId = mixId;
        this.container = container;
        this.listMaxHeightDp = listMaxHeightDp;
        this.compactBars = compactBars;
        // build() must run first: refresh() callbacks write into statusView, listBox and clipsBox,
        // and the render methods return early while those are null.
        build();
        refresh();
    }

    /** Host activity forwards the mic permission result here. */
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        try {
            // The pendingRecord check drops stale or repeated results. A recording starts only
            // when this section asked for the permission after a tap on record.
            if (code != REQ_RECORD_AUDIO || !pendingRecord) return;
            pendingRecord = false;
            // An empty or null results array (for example, a cancelled request) counts as a
            // denial.
            boolean granted = results != null && results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) startRecording();
            else toast("Mic needed to record a shout — your comment still works without it.");
        } catch (Throwable ignored) {}
    }

    /** Frees the recorder, any playing shout and any playing clip. */
    public void release() {
        // Queued ticks are cancelled first, so none fire after the recorder is gone.
        try { handler.removeCallbacks(tickRunnable); } catch (Throwable ignored) {}
        try {
            // recorder is cleared here, so updateRecordButton below shows the idle label again.
            if (recorder != null) { VoiceShouts.stopRecording(recorder); recorder = null; }
        } catch (Throwable ignored) {}
        try { VoiceShouts.stopPlayback(); } catch (Throwable ignored) {}
        try {
            // Only the clip that last started playing is stopped. Other VideoViews in the list are
            // left as they are.
            if (currentClipView != null) { currentClipView.stopPlayback(); currentClipView = null; }
        } catch (Throwable ignored) {}
        updateRecordButton();
    }

    /** Host activity forwards clip record/pick results here. Returns true when the
        result belonged to the comment section, so the host can stop bubbling it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for both clip request codes even when the user cancelled, so the host never
        // handles these codes itself.
        try {
            if (requestCode == REQ_RECORD_CLIP) {
                // The in-app recorder returns no data. The result is read from the draft file that
                // submitDraftClip looks for.
                if (resultCode == android.app.Activity.RESULT_OK) submitDraftClip();
                return true;
            }
            if (requestCode == REQ_PICK_CLIP) {
                // A picked clip needs both RESULT_OK and a content Uri. Without a Uri nothing is
                // submitted, but the result still counts as handled.
                if (resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
                    submitPickedClip(data.getData());
                }
                return true;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    /** Copy a video picked from the phone into the draft slot, then run it
        through the normal clip pipeline. */
    private void submitPickedClip(android.net.Uri uri) {
        try {
            // The length is checked before copying. A length of 0 or less is treated as unknown
            // and lets the clip through.
            long dur = ReactionClips.durationMs(activity, uri);
            // Limit is 32000 ms, a 2-second margin over the 30 seconds shown to users. For
            // example, 31500 ms passes and 33000 ms is rejected.
            if (dur > 32000L) {
                toast("That clip is longer than 30 seconds — pick a shorter one, or record one in the app.");
                return;
            }
            // A false return stops here with a toast, so submitDraftClip never sees a failed copy.
            if (!ReactionClips.storeLocalCopy(activity, "draft", uri)) {
                toast("That clip could not be read — try another one.");
                return;
            }
            // The draft then goes through the same checks and submission as an in-app recording.
            submitDraftClip();
        } catch (Throwable e) {
            toast("That clip could not be read — try another one.");
        }
    }

    /** Submit whatever the recorder left in the draft slot; tells the user when it's empty. */
    private void submitDraftClip() {
        try {
            // Fixed location files/clips/clip-draft.mp4 under app storage. Both the recorder path
            // and the picked-clip path end up reading this one file.
            File draft = new File(new File(activity.getFilesDir(), "clips"), "clip-draft.mp4");
            // A missing or zero-length file means the recording did not save, so nothing is
            // submitted.
            if (!draft.exists() || draft.length() == 0) {
                toast("That clip did not save — try recording again.");
                return;
            }
            // The length is read again from the file itself, because in-app recordings skip the
            // check in submitPickedClip.
            long dur = ReactionClips.durationMs(draft);
            // Reject anything clearly over the 30-second cap.
            if (dur > 32000L) {
                // An over-long draft is deleted so it cannot be submitted again by mistake.
                draft.delete();
                toast("That clip is longer than 30 seconds — record a shorter one.");
                return;
            }
            ReactionClips.Clip clip = new ReactionClips.Clip();
            clip.mixId = mixId;
            clip.name = displayName();
            clip.deviceId = Presence.deviceId(activity);
            clip.createdAt = System.currentTimeMillis();
            // An unknown length (0 or negative) is stored as 0 and never as a negative number.
            clip.durationMs = dur > 0 ? dur : 0;
            // The Clip object carries only metadata. The callback shows the returned message and
            // refreshes, so the uploader's own pending clip appears in the list.
            ReactionClips.submitClip(activity, clip, new ReactionClips.SimpleCallback() {
                @Override public void onDone(boolean ok, String message) {
                    toast(message);
                    refresh();
                }
            });
        } catch (Throwable ignored) {}
    }

    private String displayName() {
        try {
            String n = UserProfile.getName(activity);
            // A null, empty or whitespace-only profile name becomes "Fan". Other names are
            // trimmed, so "  Ana " is sent as "Ana".
            return n == null || n.trim().isEmpty() ? "Fan" : n.trim();
        } catch (Throwable t) { return "Fan"; }
    }

    private void build() {
        try {
            // Clearing first means the views can be rebuilt in an empty container. Field
            // references from an earlier build would otherwise point at detached views.
            container.removeAllViews();
            container.setOrientation(LinearLayout.VERTICAL);

            TextView header = new TextView(activity);
            header.setText("💬 Comments");
            // The single-argument getColor is used for every color, so no theme is passed.
            header.setTextColor(activity.getResources().getColor(R.color.gold));
            header.setTextSize(16);
            header.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            header.setPadding(0, 16, 0, 8);
            container.addView(header);
            // Tapping the Comments title drops the keyboard straight into
            // the composer below.
            header.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { focusComposer(); }
            });

            statusView = new TextView(activity);
            statusView.setText("Loading comments…");
            statusView.setTextColor(activity.getResources().getColor(R.color.grey));
            statusView.setTextSize(13);
            statusView.setPadding(0, 0, 0, 8);
            container.addView(statusView);

            listBox = new LinearLayout(activity);
            listBox.setOrientation(LinearLayout.VERTICAL);
            // With a positive height the list scrolls inside a fixed box. With 0 or less, the list
            // grows with its content inside the container.
            if (listMaxHeightDp > 0) {
                // Fixed-height scroll box so the composer below stays visible.
                ScrollView sv = new ScrollView(activity);
                // The dp value is converted to pixels by display density. For example, 300 dp at
                // density 2.0 gives a 600 px box.
                float density = activity.getResources().getDisplayMetrics().density;
                sv.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (listMaxHeightDp * density)));
                sv.addView(listBox);
                container.addView(sv);
            } else {
                container.addView(listBox);
            }

            input = new EditText(activity);
            input.setHint("Write a comment…");
            input.setTextColor(activity.getResources().getColor(R.color.white));
            input.setHintTextColor(activity.getResources().getColor(R.color.grey));
            input.setBackgroundResource(R.drawable.input_bg);
            input.setPadding(16, 16, 16, 16);
            // Multi-line input, capped at four visible lines before the text scrolls inside the
            // field.
            input.setSingleLine(false);
            input.setMaxLines(4);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ilp.topMargin = 8;
            container.addView(input, ilp);

            postBtn = new Button(activity);
            postBtn.setText("Post comment");
            postBtn.setTextColor(activity.getResources().getColor(R.color.bg));
            postBtn.setBackgroundResource(R.drawable.btn_gold);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            plp.topMargin = 8;
            container.addView(postBtn, plp);
            // postComment validates the text and disables this button while the request is
            // running.
            postBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { postComment(); }
            });

            // Unlimited members get the shout recorder; everyone else gets a
            // one-line note.
            boolean unlimited = false;
            // A failed membership check counts as non-member, so the recorder is hidden rather
            // than the whole build failing.
            try { unlimited = Unlimited.isActive(activity); } catch (Throwable ignored) {}
            // Compact mode builds its own shout and clip controls and returns, so none of the
            // full-layout clip views below are created.
            if (compactBars) {
                buildCompactShoutClips(unlimited);
                return;
            }
            if (unlimited) {
                recordBtn = new Button(activity);
                recordBtn.setTextColor(activity.getResources().getColor(R.color.gold));
                recordBtn.setBackgroundResource(R.drawable.btn_maroon);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.topMargin = 8;
                container.addView(recordBtn, rlp);
                recordBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { onRecordTapped(); }
                });

                recordNote = new TextView(activity);
                recordNote.setText("Your shout goes to Rex first — he approves the best ones, and the best shout of the week earns a gold mic badge.");
                recordNote.setTextColor(activity.getResources().getColor(R.color.grey));
                recordNote.setTextSize(12);
                recordNote.setPadding(0, 6, 0, 0);
                container.addView(recordNote);
                // Sets the idle label, because the button is created without text.
                updateRecordButton();
            } else {
                TextView membersNote = new TextView(activity);
                membersNote.setText("Voice shouts are for members.");
                membersNote.setTextColor(activity.getResources().getColor(R.color.grey));
                membersNote.setTextSize(12);
                membersNote.setPadding(0, 8, 0, 0);
                container.addView(membersNote);
            }

            // ---- Reaction clips ----
            TextView clipsHeader = new TextView(activity);
            clipsHeader.setText("🎬 Reaction clips");
            clipsHeader.setTextColor(activity.getResources().getColor(R.color.gold));
            clipsHeader.setTextSize(16);
            clipsHeader.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            clipsHeader.setPadding(0, 16, 0, 8);
            container.addView(clipsHeader);

            clipsStatusView = new TextView(activity);
            clipsStatusView.setText("Loading clips…");
            clipsStatusView.setTextColor(activity.getResources().getColor(R.color.grey));
            clipsStatusView.setTextSize(13);
            clipsStatusView.setPadding(0, 0, 0, 8);
            container.addView(clipsStatusView);

            clipsBox = new LinearLayout(activity);
            clipsBox.setOrientation(LinearLayout.VERTICAL);
            container.addView(clipsBox);

            // Two fan actions side by side: record in-app, or pick a clip the
            // fan already has. Both land in the same review queue.
            LinearLayout clipRow = new LinearLayout(activity);
            clipRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams clrl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            clrl.topMargin = 8;
            container.addView(clipRow, clrl);

            Button clipRecBtn = new Button(activity);
            clipRecBtn.setText("🎬 Record a clip");
            clipRecBtn.setTextColor(activity.getResources().getColor(R.color.bg));
            clipRecBtn.setBackgroundResource(R.drawable.btn_gold);
            clipRecBtn.setTextSize(13);
            // Width 0 with weight 1 splits the row evenly between the two buttons.
            LinearLayout.LayoutParams bwl = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            bwl.rightMargin = 6;
            clipRow.addView(clipRecBtn, bwl);
            clipRecBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        android.content.Intent ci = new android.content.Intent(
                                activity, ClipRecordActivity.class);
                        // The result comes back through the host's onActivityResult with
                        // REQ_RECORD_CLIP.
                        activity.startActivityForResult(ci, REQ_RECORD_CLIP);
                    } catch (Throwable t) {
                        toast("The recorder could not open — try picking a clip from your gallery instead.");
                    }
                }
            });

            Button clipPickBtn = new Button(activity);
            clipPickBtn.setText("📁 Pick a clip");
            clipPickBtn.setTextColor(activity.getResources().getColor(R.color.gold));
            clipPickBtn.setBackgroundResource(R.drawable.btn_maroon);
            clipPickBtn.setTextSize(13);
            LinearLayout.LayoutParams bwr = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            bwr.leftMargin = 6;
            clipRow.addView(clipPickBtn, bwr);
            clipPickBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for video that can
                        // be opened as a stream, which the local copy step needs.
                        android.content.Intent pick = new android.content.Intent(
                                android.content.Intent.ACTION_GET_CONTENT);
                        pick.setType("video/*");
                        pick.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                        // Called just before leaving the app for the chooser.
                        IntroGate.noteExternalFlow();
                        // A chooser is always shown, and its result returns with REQ_PICK_CLIP.
                        activity.startActivityForResult(
                                android.content.Intent.createChooser(pick, "Pick a reaction clip"),
                                REQ_PICK_CLIP);
                    } catch (Throwable t) {
                        toast("No gallery app found to pick a clip.");
                    }
                }
            });

            TextView clipNote = new TextView(activity);
            clipNote.setText("Clips are up to 30 seconds, HD 720p. Your clip goes to Rex first — nothing goes live until he approves it. Approved clips play here and can be saved to your phone as MP4.");
            clipNote.setTextColor(activity.getResources().getColor(R.color.grey));
            clipNote.setTextSize(12);
            clipNote.setPadding(0, 6, 0, 0);
            container.addView(clipNote);
        } catch (Throwable ignored) {}
    }

    /** Full-width bar button, 44dp high. */
    private Button slimBar(String text, int textColorRes, int bgRes, float density, int topMarginDp) {
        // A null text leaves the label empty for callers that set it later, such as recordBtn
        // through updateRecordButton.
        Button b = new Button(activity);
        if (text != null) b.setText(text);
        b.setTextColor(activity.getResources().getColor(textColorRes));
        b.setBackgroundResource(bgRes);
        b.setTextSize(14);
        // Both minimum heights are cleared so the button's default minimum cannot stretch it past
        // the 44 dp set below.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        // dp to px with rounding: at density 2.0, 12 dp gives (int)(24.5) = 24 px, and 44 dp gives
        // 88 px.
        int padX = (int)(12 * density + 0.5f);
        b.setPadding(padX, 0, padX, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(44 * density + 0.5f));
        lp.topMargin = (int)(topMarginDp * density + 0.5f);
        b.setLayoutParams(lp);
        return b;
    }

    /** Compact layout: a shout bar, record and pick clip bars, and a collapsed
        reaction-clips bar. */
    private void buildCompactShoutClips(boolean unlimited) {
        // One density value is read once and used for every bar built here.
        float density = activity.getResources().getDisplayMetrics().density;
        // Shouts (unlimited only).
        if (unlimited) {
            recordBtn = slimBar(null, R.color.gold, R.drawable.btn_maroon, density, 8);
            container.addView(recordBtn);
            recordBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onRecordTapped(); }
            });
            // Sets the idle label, because slimBar was given null text.
            updateRecordButton();
        } else {
            TextView membersNote = new TextView(activity);
            membersNote.setText("Voice shouts are for members.");
            membersNote.setTextColor(activity.getResources().getColor(R.color.grey));
            membersNote.setTextSize(12);
            membersNote.setPadding(0, 8, 0, 0);
            container.addView(membersNote);
        }

        // Clips: record and pick, same slim sizing.
        Button clipRecBtn = slimBar("🎬 Record a Clip", R.color.bg, R.drawable.btn_gold, density, 6);
        container.addView(clipRecBtn);
        clipRecBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    android.content.Intent ci = new android.content.Intent(
                            activity, ClipRecordActivity.class);
                    activity.startActivityForResult(ci, REQ_RECORD_CLIP);
                } catch (Throwable t) {
                    toast("The recorder could not open — try picking a clip from your gallery instead.");
                }
            }
        });

        Button clipPickBtn = slimBar("📁 Pick a Clip", R.color.gold, R.drawable.btn_maroon, density, 6);
        container.addView(clipPickBtn);
        clipPickBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    android.content.Intent pick = new android.content.Intent(
                            android.content.Intent.ACTION_GET_CONTENT);
                    pick.setType("video/*");
                    pick.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                    IntroGate.noteExternalFlow();
                    activity.startActivityForResult(
                            android.content.Intent.createChooser(pick, "Pick a reaction clip"),
                            REQ_PICK_CLIP);
                } catch (Throwable t) {
                    toast("No gallery app found to pick a clip.");
                }
            }
        });

        TextView clipNote = new TextView(activity);
        clipNote.setText("Shouts & clips go to Rex first — nothing goes live until he approves it. Clips up to 30 seconds.");
        clipNote.setTextColor(activity.getResources().getColor(R.color.grey));
        clipNote.setTextSize(12);
        clipNote.setPadding(0, 6, 0, 0);
        container.addView(clipNote);

        // Collapsed clips bar — opens the list on demand.
        clipsBar = slimBar("🎬 Reaction clips", R.color.gold, R.drawable.btn_maroon, density, 8);
        clipsBar.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        container.addView(clipsBar);
        clipsBar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Taps before clipsBox exists do nothing. clipsBox is created just below, so only
                // a tap during this build would hit that case.
                if (clipsBox == null) return;
                // The first tap records an explicit choice, and from then on renderClips keeps
                // this choice instead of the automatic show/hide.
                clipsListOpen = (clipsBox.getVisibility() != View.VISIBLE);
                clipsBox.setVisibility(clipsListOpen ? View.VISIBLE : View.GONE);
            }
        });

        clipsBox = new LinearLayout(activity);
        clipsBox.setOrientation(LinearLayout.VERTICAL);
        // Starts hidden. renderClips opens it automatically once it finds clips to show, while no
        // choice has been made.
        clipsBox.setVisibility(View.GONE);
        container.addView(clipsBox);
    }

    private void refresh() {
        try {
            // Bumping the generation first makes any callback still running from an earlier
            // refresh drop its result.
            final int gen = ++refreshGen;
            // Flags and lists are reset together, so a render only ever uses data from this one
            // generation.
            commentsArrived = false;
            shoutsArrived = false;
            clipsArrived = false;
            pendingComments = null;
            pendingShouts = null;
            pendingClips = null;
            // The three fetches run independently and may return in any order. Each one stores its
            // data and calls renderIfReady, and the last one to arrive triggers the render.
            Comments.fetch(activity, mixId, new Comments.CommentsCallback() {
                @Override public void onComments(List<Comments.Comment> comments) {
                    if (gen != refreshGen) return;
                    pendingComments = comments;
                    commentsArrived = true;
                    renderIfReady();
                }
            });
            VoiceShouts.fetchApprovedForMix(mixId, new VoiceShouts.ShoutsCallback() {
                @Override public void onShouts(List<VoiceShouts.Shout> shouts) {
                    if (gen != refreshGen) return;
                    pendingShouts = shouts;
                    shoutsArrived = true;
                    renderIfReady();
                }
            });
            ReactionClips.fetchForMix(mixId, new ReactionClips.ClipsCallback() {
                @Override public void onClips(List<ReactionClips.Clip> clips) {
                    if (gen != refreshGen) return;
                    pendingClips = clips;
                    clipsArrived = true;
                    renderIfReady();
                }
            });
        } catch (Throwable ignored) {}
    }

    private void renderIfReady() {
        try {
            // Waits for all three sources. For example, comments and shouts in but clips still
            // loading means nothing is drawn yet.
            if (!commentsArrived || !shoutsArrived || !clipsArrived) return;
            // Both comment sources null counts as offline. The clip list is not rendered in that
            // case, so it keeps its earlier content.
            if (pendingComments == null && pendingShouts == null) {
                setStatus("Comments need a connection — try again when you're online.");
                return;
            }
            // If only one source is null it is treated as empty, so available comments still show
            // when shouts failed, and the other way round.
            List<Comments.Comment> comments = pendingComments == null
                    ? new ArrayList<Comments.Comment>() : pendingComments;
            List<VoiceShouts.Shout> shouts = new ArrayList<>();
            // Hide anything from a device this fan has blocked.
            List<Comments.Comment> visibleComments = new ArrayList<>();
            for (Comments.Comment c : comments) {
                // Filtered by device id and name on each render, so after a block, refresh() hides
                // that user's comments right away.
                if (!BlockHelper.isBlocked(activity, c.deviceId, c.name)) visibleComments.add(c);
            }
            if (pendingShouts != null) for (VoiceShouts.Shout s : pendingShouts) {
                if (!BlockHelper.isBlocked(activity, s.deviceId, s.name)) shouts.add(s);
            }
            renderComments(visibleComments, shouts);
            // Clips are rendered after comments, and a null clip list is drawn as empty.
            renderClips(pendingClips == null ? new ArrayList<ReactionClips.Clip>() : pendingClips);
        } catch (Throwable ignored) {}
    }

    private void setStatus(String text) {
        try { if (statusView != null) statusView.setText(text); } catch (Throwable ignored) {}
    }

    private void renderComments(List<Comments.Comment> comments, List<VoiceShouts.Shout> shouts) {
        try {
            // A finishing activity is skipped, because callbacks can arrive after the screen
            // starts closing.
            if (activity == null || activity.isFinishing()) return;
            if (listBox == null) return;
            listBox.removeAllViews();
            // Comments and shouts are counted together. For example, 3 comments and 2 shouts give
            // "5 comments", and exactly one item gives "1 comment".
            int total = (comments == null ? 0 : comments.size())
                      + (shouts == null ? 0 : shouts.size());
            // With nothing to show, the list stays empty under the status message.
            if (total == 0) {
                setStatus("No comments yet — be the first to say something.");
                return;
            }
            setStatus(total == 1 ? "1 comment" : total + " comments");

            // Pinned shouts first, then everything else in time order.
            List<VoiceShouts.Shout> pinned = new ArrayList<>();
            List<VoiceShouts.Shout> unpinned = new ArrayList<>();
            if (shouts != null) for (VoiceShouts.Shout s : shouts) {
                if (s.pinned) pinned.add(s); else unpinned.add(s);
            }
            // Pinned shouts go at the top in the order they arrived, outside the time sort.
            for (VoiceShouts.Shout s : pinned) addShoutRow(s, true);

            // Comments and unpinned shouts share one list, so they interleave by createdAt.
            List<Object> timeline = new ArrayList<>();
            if (comments != null) timeline.addAll(comments);
            timeline.addAll(unpinned);
            // Ascending createdAt, oldest first. Collections.sort is stable, so at equal times
            // comments stay ahead of shouts because they were added first.
            java.util.Collections.sort(timeline, new java.util.Comparator<Object>() {
                @Override public int compare(Object a, Object b) {
                    // Values are compared directly instead of subtracted, so large timestamps
                    // cannot overflow an int result.
                    long ta = timeOf(a), tb = timeOf(b);
                    return ta < tb ? -1 : (ta == tb ? 0 : 1);
                }
            });
            for (Object o : timeline) {
                if (o instanceof Comments.Comment) addCommentRow((Comments.Comment) o);
                else if (o instanceof VoiceShouts.Shout) addShoutRow((VoiceShouts.Shout) o, false);
            }
        } catch (Throwable ignored) {}
    }

    private void renderClips(List<ReactionClips.Clip> clips) {
        try {
            if (activity == null || activity.isFinishing()) return;
            if (clipsBox == null) return;
            clipsBox.removeAllViews();
            // Starts as empty text, so if the device id cannot be read, no pending clip matches as
            // the viewer's own.
            String myId = "";
            try { myId = Presence.deviceId(activity); } catch (Throwable ignored) {}
            // Everyone sees approved clips; the uploader also sees their own
            // pending ones so a fresh submit doesn't look like it went nowhere.
            int shown = 0;
            if (clips != null) for (ReactionClips.Clip clip : clips) {
                // Blocked users' clips are skipped before any status check, so they never count
                // toward shown.
                if (BlockHelper.isBlocked(activity, clip.deviceId, clip.name)) continue;
                // Only "approved" and "pending" are drawn. Any other status is skipped for
                // everyone.
                if ("approved".equals(clip.status)) { addClipRow(clip, true); shown++; }
                else if ("pending".equals(clip.status) && myId != null && myId.equals(clip.deviceId)) {
                    addClipRow(clip, false); shown++;
                }
            }
            // clipsBar exists only in compact mode. It replaces the status line there and also
            // decides whether the list is open.
            if (clipsBar != null) {
                clipsBar.setText(shown == 0
                        ? "🎬 Reaction clips · none yet — record the first one"
                        : "🎬 Reaction clips · " + shown);
                // With no user choice, the list opens only if something is shown. For example, 2
                // clips open it and 0 keeps it hidden.
                if (clipsListOpen == null) {
                    clipsBox.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
                } else {
                    clipsBox.setVisibility(clipsListOpen ? View.VISIBLE : View.GONE);
                }
            } else if (clipsStatusView != null) {
                clipsStatusView.setText(shown == 0
                        ? "No reaction clips yet — record the first one."
                        : (shown == 1 ? "1 reaction clip" : shown + " reaction clips"));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * approved is false only for the viewer's own pending clip, which adds a review note.
     */
    private void addClipRow(final ReactionClips.Clip clip, final boolean approved) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(12, 10, 12, 10);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = 8;
        card.setLayoutParams(clp);

        TextView who = new TextView(activity);
        who.setText(clip.name + "  ·  " + formatDate(clip.createdAt));
        who.setTextColor(activity.getResources().getColor(R.color.gold));
        who.setTextSize(13);
        who.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        card.addView(who);

        if (!approved) {
            TextView pend = new TextView(activity);
            pend.setText("Your clip is with Rex for review.");
            pend.setTextColor(activity.getResources().getColor(R.color.grey));
            pend.setTextSize(13);
            pend.setPadding(0, 4, 0, 0);
            card.addView(pend);
        }

        // Prefer the remote URL; fall back to the local copy on this phone.
        String playUri = null;
        boolean isLocal = false;
        if (clip.remoteUrl != null && !clip.remoteUrl.isEmpty()) {
            playUri = clip.remoteUrl;
        } else {
            File local = ReactionClips.localFile(activity, clip.id);
            if (local != null && local.exists()) { playUri = local.getAbsolutePath(); isLocal = true; }
        }

        // An approved clip with nothing to play gets an upload notice. A pending clip with nothing
        // to play shows only its name and review note.
        if (approved && playUri == null) {
            TextView wait = new TextView(activity);
            wait.setText("This clip was approved — the video is still uploading…");
            wait.setTextColor(activity.getResources().getColor(R.color.grey));
            wait.setTextSize(13);
            wait.setPadding(0, 4, 0, 0);
            card.addView(wait);
        } else if (playUri != null) {
            float density = activity.getResources().getDisplayMetrics().density;
            final VideoView videoView = new VideoView(activity);
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)(200 * density));
            vlp.topMargin = 8;
            card.addView(videoView, vlp);
            // A local file goes in as a path. A remote URL is parsed into a Uri.
            if (isLocal) videoView.setVideoPath(playUri);
            else videoView.setVideoURI(Uri.parse(playUri));
            // Seek 0.1s in so a frame shows as the poster.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // seekTo takes milliseconds, so 100 is the 0.1 s mentioned above.
                    try { videoView.seekTo(100); } catch (Throwable ignored) {}
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    // Resets whichever button is current. Because starting a clip makes its button
                    // current, that is normally the button of the clip that just finished.
                    try { if (currentClipPlayBtn != null) currentClipPlayBtn.setText("▶ Play"); }
                    catch (Throwable ignored) {}
                }
            });

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = 8;
            card.addView(row, rlp);

            final Button playBtn = new Button(activity);
            playBtn.setText("▶ Play");
            playBtn.setTextColor(activity.getResources().getColor(R.color.bg));
            playBtn.setBackgroundResource(R.drawable.btn_gold);
            playBtn.setTextSize(13);
            LinearLayout.LayoutParams pw = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            pw.rightMargin = 6;
            row.addView(playBtn, pw);
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // The same button toggles. A playing clip pauses without changing which
                        // clip is current.
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playBtn.setText("▶ Play");
                        } else {
                            // One clip plays at a time.
                            if (currentClipView != null && currentClipView != videoView) {
                                try { currentClipView.pause(); } catch (Throwable ignored) {}
                            }
                            if (currentClipPlayBtn != null && currentClipPlayBtn != playBtn) {
                                try { currentClipPlayBtn.setText("▶ Play"); } catch (Throwable ignored) {}
                            }
                            currentClipView = videoView;
                            currentClipPlayBtn = playBtn;
                            videoView.start();
                            playBtn.setText("❚❚ Pause");
                        }
                    } catch (Throwable ignored) {}
                }
            });

            Button saveBtn = new Button(activity);
            saveBtn.setText("⬇ Save MP4");
            saveBtn.setTextColor(activity.getResources().getColor(R.color.gold));
            saveBtn.setBackgroundResource(R.drawable.btn_maroon);
            saveBtn.setTextSize(13);
            LinearLayout.LayoutParams sw = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            sw.leftMargin = 6;
            row.addView(saveBtn, sw);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    toast("Saving clip…");
                    // downloadToPhone reports success or failure through the message alone, and
                    // that message is shown as a toast.
                    ReactionClips.downloadToPhone(activity, clip, new ReactionClips.SimpleCallback() {
                        @Override public void onDone(boolean ok, String message) { toast(message); }
                    });
                }
            });

            // This note appears only when playback uses the local copy because the clip has no
            // remote URL yet.
            if (isLocal) {
                TextView localNote = new TextView(activity);
                localNote.setText("Waiting on storage setup — the clip stays on your phone until then.");
                localNote.setTextColor(activity.getResources().getColor(R.color.grey));
                localNote.setTextSize(12);
                localNote.setPadding(0, 6, 0, 0);
                card.addView(localNote);
            }
        }

        // The card is added to clipsBox, which renderClips has already checked is not null.
        clipsBox.addView(card);
    }

    /**
     * Sort key for the mixed timeline. Any other object type gets 0 and sorts first.
     */
    private static long timeOf(Object o) {
        if (o instanceof Comments.Comment) return ((Comments.Comment) o).createdAt;
        if (o instanceof VoiceShouts.Shout) return ((VoiceShouts.Shout) o).createdAt;
        return 0;
    }

    private void addCommentRow(final Comments.Comment c) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(12, 10, 12, 10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 8;
        card.setLayoutParams(lp);

        TextView who = new TextView(activity);
        // The header line is "name · date" and the comment text goes below it.
        who.setText(c.name + "  ·  " + formatDate(c.createdAt));
        who.setTextColor(activity.getResources().getColor(R.color.gold));
        who.setTextSize(13);
        who.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        card.addView(who);

        TextView body = new TextView(activity);
        body.setText(c.text);
        body.setTextColor(activity.getResources().getColor(R.color.white));
        body.setTextSize(14);
        body.setPadding(0, 4, 0, 0);
        card.addView(body);

        // Long-press to report or block.
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // The first Runnable files a report with the comment's id and text. The second
                // asks for block confirmation and then refreshes, so renderIfReady filters out the
                // blocked author.
                BlockHelper.showChooser(activity, c.deviceId, c.name,
                        new Runnable() {
                            @Override public void run() {
                                ReportHelper.reportComment(activity, mixId, c.id, c.name, c.text);
                            }
                        },
                        new Runnable() {
                            @Override public void run() {
                                BlockHelper.confirmBlock(activity, c.deviceId, c.name,
                                        new Runnable() { @Override public void run() { refresh(); } });
                            }
                        });
                // Returning true consumes the long press, so no other long-click handling runs.
                return true;
            }
        });

        // Rows are appended in call order, so the order set in renderComments is the order on
        // screen.
        listBox.addView(card);
    }

    /**
     * pinnedByHost is true only for the top pinned group in renderComments. Timeline shouts are
     * always unpinned.
     */
    private void addShoutRow(final VoiceShouts.Shout shout, boolean pinnedByHost) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(12, 10, 12, 10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 8;
        card.setLayoutParams(lp);

        TextView who = new TextView(activity);
        String tag = "🎙️ " + shout.name + "  ·  " + formatDate(shout.createdAt);
        if (pinnedByHost) tag += "  📌 Pinned by Rex";
        // Gold Mic: a pinned shout from this week.
        if (shout.pinned && shout.createdAt >= WeekUtil.weekStartMs()) {
            tag += "  🏅 Gold Mic — best shout of the week";
        }
        who.setText(tag);
        who.setTextColor(activity.getResources().getColor(R.color.gold));
        who.setTextSize(13);
        who.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        card.addView(who);

        final Button playBtn = new Button(activity);
        playBtn.setText("▶ Play shout");
        playBtn.setTextColor(activity.getResources().getColor(R.color.gold));
        playBtn.setBackgroundResource(R.drawable.btn_maroon);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = 6;
        playBtn.setLayoutParams(bp);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // VoiceShouts.playToggle receives the button, so its label is handled there and
                // not in this class.
                VoiceShouts.playToggle(activity, shout, playBtn);
            }
        });
        card.addView(playBtn);

        listBox.addView(card);
    }

    private String formatDate(long ms) {
        try {
            // Short month, day and 12-hour time in English month names whatever the device locale.
            // A new formatter is made on each call.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
            // Any formatting failure gives an empty date, so the header still shows the name.
            return sdf.format(new Date(ms));
        } catch (Throwable t) { return ""; }
    }

    /** Focus the comment composer and show the keyboard. */
    public void focusComposer() {
        try {
            if (input == null) return;
            input.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it. imm is null-checked because
            // getSystemService can return null.
            if (imm != null) imm.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable ignored) {}
    }

    private void postComment() {
        try {
            // A missing input field counts as empty text, so the user gets the prompt instead of a
            // crash.
            final String text = input == null ? "" : input.getText().toString();
            // Whitespace-only text is rejected, but valid text is sent untrimmed.
            if (text.trim().isEmpty()) {
                toast("Write something first.");
                return;
            }
            // Disabled until the callback, so repeated taps cannot post the same comment twice.
            postBtn.setEnabled(false);
            // The raw profile name is sent as it is, without the "Fan" fallback from
            // displayName().
            String name = UserProfile.getName(activity);
            Comments.add(activity, mixId, name, text, new Comments.DoneCallback() {
                @Override public void onDone(boolean ok) {
                    try {
                        postBtn.setEnabled(true);
                        // Only on success is the input cleared and the list refreshed. On failure
                        // the text stays so the user can retry.
                        if (ok) {
                            input.setText("");
                            toast("Comment posted.");
                            refresh();
                        } else {
                            toast("Could not post — check your connection and try again.");
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {
            // If anything throws before the callback is registered, the button is enabled again so
            // posting is not stuck.
            try { if (postBtn != null) postBtn.setEnabled(true); } catch (Throwable t) {}
        }
    }

    // ---- Voice shouts: up to 15 seconds, sent for review ----

    private void onRecordTapped() {
        try {
            // The same button starts and stops recording: a tap while recording finishes early and
            // submits.
            if (recorder != null) { finishRecording(); return; }
            if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Remembers the tap so that onRequestPermissionsResult starts recording once
                // permission is granted.
                pendingRecord = true;
                activity.requestPermissions(
                        new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
                return;
            }
            startRecording();
        } catch (Throwable ignored) {}
    }

    private void startRecording() {
        try {
            // Fixed file name in the cache dir. Any old draft is deleted so the new recording does
            // not mix with earlier content.
            draftFile = new File(activity.getCacheDir(), "shout-draft.3gp");
            try { if (draftFile.exists()) draftFile.delete(); } catch (Throwable ignored) {}
            recorder = VoiceShouts.startRecording(draftFile);
            recordStartMs = System.currentTimeMillis();
            updateRecordButton();
            // The first tick is posted at once, so the countdown label updates right away.
            handler.post(tickRunnable);
        } catch (Throwable t) {
            // On failure recorder is reset so the button goes back to the idle label and the next
            // tap tries again.
            recorder = null;
            toast("Could not start recording on this phone.");
            updateRecordButton();
        }
    }

    private void tickRecording() {
        try {
            // A tick that arrives after recording stopped does nothing and does not post another
            // tick.
            if (recorder == null) return;
            long elapsed = System.currentTimeMillis() - recordStartMs;
            // Whole seconds remaining with integer division. For example, 14,600 ms elapsed gives
            // 15 − 14 = 1, and 15,000 ms gives 0, which finishes the recording.
            long remainingS = 15 - elapsed / 1000;
            if (remainingS <= 0) { finishRecording(); return; }
            updateRecordButton();
            // Ticks every half second, so the label changes within 0.5 s of each second boundary.
            handler.postDelayed(tickRunnable, 500);
        } catch (Throwable ignored) {}
    }

    private void finishRecording() {
        try {
            // Ticks are cancelled first, so a queued tick cannot call finishRecording a second
            // time.
            handler.removeCallbacks(tickRunnable);
            MediaRecorder r = recorder;
            // The field is cleared before stopping, so re-entrant taps or ticks see no recorder
            // and the button shows idle.
            recorder = null;
            updateRecordButton();
            if (r != null) VoiceShouts.stopRecording(r);
            // A missing or empty file means nothing was captured, and nothing is submitted.
            if (draftFile == null || !draftFile.exists() || draftFile.length() == 0) {
                toast("Nothing recorded — try again.");
                return;
            }
            // The draft moves to its own upload file and the field is released, so a new recording
            // can start in the draft file while this one is still being sent.
            final File file = new File(draftFile.getParentFile(),
                    "shout-upload-" + System.currentTimeMillis() + ".3gp");
            draftFile.renameTo(file);
            draftFile = null;
            toast("Sending your shout to Rex…");
            String name = UserProfile.getName(activity);
            VoiceShouts.submit(mixId, name, activity, file, new Rtdb.StringCallback() {
                @Override public void onResult(String ticketId) {
                    // The draft is deleted once the upload reports back, whether it worked or not.
                    try { if (file.exists()) file.delete(); } catch (Throwable ignored) {}
                    // A null ticket id is treated as a failed send.
                    if (ticketId != null) {
                        toast("Shout sent to Rex for review — he'll approve the best ones.");
                    } else {
                        toast("Could not send — check your connection and try again.");
                    }
                }
            });
        } catch (Throwable ignored) {
            updateRecordButton();
        }
    }

    private void updateRecordButton() {
        try {
            if (recordBtn == null) return;
            if (recorder != null) {
                // Clamped at 0 so the label never goes negative. For example, 15,400 ms elapsed
                // shows "0s left" instead of "-0s".
                long remainingS = Math.max(0,
                        15 - (System.currentTimeMillis() - recordStartMs) / 1000);
                recordBtn.setText("⏹ Stop — " + remainingS + "s left");
            } else {
                recordBtn.setText("🎙️ Record a shout (up to 15s)");
            }
        } catch (Throwable ignored) {}
    }

    private void toast(String msg) {
        // All user feedback uses short toasts. A failure to show one is ignored so it cannot break
        // the calling flow.
        try { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }
}
