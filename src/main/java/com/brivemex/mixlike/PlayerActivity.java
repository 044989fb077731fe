/*
 * Runs the full-screen player for one mixtape. onCreate loads the mix, checks the preview and
 * membership gates, builds the likes, comments, hype and suggestion widgets, and then picks one
 * playback path. Bundled, remote and offline audio are sent to MixService as intents, and
 * MixService reports back through a MIX_STATE broadcast. YouTube mixes play in a WebView that can
 * be moved into an overlay on the whole window. Listen Together either starts a host session on a
 * background thread or, for a guest, polls the room and sends resume, pause and seek actions to
 * MixService. The static stopMixNow reaches the live instance through a weak reference.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * PlayerActivity - the full-screen room where a mixtape plays.
 *
 * Local, remote and offline audio is played by MixService; YouTube mixes fall back to an in-app WebView
 * with an app-owned widescreen layer.
 */
public class PlayerActivity extends Activity {
  /**
   * Registered in onCreate and unregistered in onDestroy; it only updates the UI when the
   * broadcast's mixId matches this mix.
   */
  private BroadcastReceiver mixStateReceiver;
  private WebView webView;
  private Button playPauseBtn;
  private VisualizerView visualizer;
  /**
   * On the audio paths this follows the service's broadcasts and the user's taps; on the WebView
   * path it is the only record of play or pause, and onResume reads it to decide whether the
   * WebView resumes.
   */
  private boolean userPaused = false;
  private boolean bundledAudio = false; // mix audio shipped in the app's assets, played by MixService
  private boolean remoteAudio = false; // mix audio streamed from a remote copy, played by MixService (not the WebView)
  private boolean offlineAudio = false; // the user's own Premium download, played from local storage
  /**
   * This is true only when the preview extra was asked for, the user lacks access and the mix is
   * previewable; it bypasses every membership gate and skips the saved resume point.
   */
  private boolean previewMode = false; // no-pay preview: only the first 1:30 plays
  private boolean dropPlayReported = false; // report an Extra Drop play once per open
  private String guestJoinCode = null; // Listen Together guest mode: when set, this player follows the room
  private Handler guestSyncHandler;
  private Runnable guestSyncRunnable;
  /**
   * Checked by both the polling runnable and applyGuestSync, so a poll that finishes after
   * stopGuestSync changes nothing.
   */
  private boolean guestSyncAlive = false;
  private int pendingStartMs = 0; // join-link start position, consumed by the next sendMixPlay

  private StarfieldView universe; // decorative starfield behind the player
  /**
   * Held while YouTube's own fullscreen view is shown; exitWide invokes it so the page leaves
   * fullscreen too.
   */
  private WebChromeClient.CustomViewCallback ytCustomCallback;
  private Button ytWideBtn;
  private TextView ytNote, ytWideNote;
  /**
   * System UI flags saved just before immersive mode is applied and restored by exitWideChrome.
   */
  private int ytUiVisibility = 0;

  /**
   * True only while the WebView itself sits inside the widescreen layer; YouTube's fullscreen view
   * is tracked separately by ytCustomView, and the guards keep the two from being active together.
   */
  private boolean ytWide = false;
  private FrameLayout ytWideBox;
  private Button ytWideExitBtn;
  /**
   * Parent, child index and layout params of the WebView, saved when it enters widescreen so it
   * can go back to the same slot.
   */
  private ViewGroup ytWebParent;
  private int ytWebIndex = -1;
  private ViewGroup.LayoutParams ytWebLp;

  // in-app comments on this mix
  private CommentSection commentSection;

  private Button listenTogetherBtn; // live co-listen with a friend

  private Button likeBtn;
  private int likeCount = -1; // -1 = count still unknown
  /**
   * Whether the server reports this mix as liked; a like or unlike call is chosen by this value.
   */
  private boolean likedShared = false;
  // weekly hype count for this mix (a failure = never show a number)
  private TextView hypeCountView;
  /**
   * The mix on screen; if its id is not found in the store, the activity finishes before any view
   * is wired.
   */
  private Mixtape m;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The gates below run in a fixed order (early access, Premium-only, members-only, Extra Drop,
    // then the offline Premium check), and each one opens SubscribeActivity and finishes. Nothing
    // after a failed gate runs.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_player);
    // The starfield is decorative, so any failure to attach it is ignored.
    try { universe = StarfieldView.attach(this); } catch (Throwable ignored) {}
    // one live player at a time, reachable from stopMixNow()
    liveInstance = new WeakReference<>(this);

    String mixtapeId = getIntent().getStringExtra("id");
    List<Mixtape> mixtapes = MixtapeStore.load(this);
    m = MixtapeStore.find(mixtapes, mixtapeId);
    if (m == null) { finish(); return; }
    // For example, preview=true on a mix the user can already open gives previewMode false, and
    // the full mix plays through the gates.
    previewMode = getIntent().getBooleanExtra("preview", false) && EarlyAccess.lacksAccess(this, m)
        && EarlyAccess.isPreviewable(m);
    // a preview was asked for a mix that cannot be previewed: say why
    if (getIntent().getBooleanExtra("preview", false) && EarlyAccess.lacksAccess(this, m) && !EarlyAccess.isPreviewable(m)) {
      Toast.makeText(this, "No preview for this mix yet — it streams from a source that cannot be previewed.", Toast.LENGTH_LONG).show();
    }
    // Early-locked mixes send the user to tier 2, term 1. The Premium-only check below also uses
    // tier 2, while the members-only and Extra Drop checks use tier 1.
    if (!previewMode && EarlyAccess.isEarlyLocked(this, m)) {
      Toast.makeText(this, "Early access — opens for Basic · " + EarlyAccess.opensLabel(m), Toast.LENGTH_LONG).show();
      Intent up = new Intent(this, SubscribeActivity.class);
      up.putExtra("tier", 2);
      up.putExtra("term", 1);
      startActivity(up);
      finish();
      return;
    }
    if (!previewMode && m.premiumOnly && !Unlimited.hasPremium(this)) {
      Toast.makeText(this, "This Extra Drop is for Premium members — upgrade to play it.", Toast.LENGTH_LONG).show();
      Intent up = new Intent(this, SubscribeActivity.class);
      up.putExtra("tier", 2);
      up.putExtra("term", 1);
      startActivity(up);
      finish();
      return;
    }
    if (!previewMode && m.subscriberOnly && !Unlimited.hasAccess(this)) {
      Toast.makeText(this, "This mix is for members — subscribe to play it.", Toast.LENGTH_LONG).show();
      Intent up = new Intent(this, SubscribeActivity.class);
      up.putExtra("tier", 1);
      up.putExtra("term", 1);
      startActivity(up);
      finish();
      return;
    }
    // Extra Drops: any membership opens them
    if (!previewMode && m.extraDrop && !Unlimited.hasAccess(this)) {
      Toast.makeText(this, "Join to play this drop — any membership works.", Toast.LENGTH_LONG).show();
      Intent up = new Intent(this, SubscribeActivity.class);
      up.putExtra("tier", 1);
      up.putExtra("term", 1);
      startActivity(up);
      finish();
      return;
    }

    ((TextView) findViewById(R.id.player_title)).setText(m.title);
    ((TextView) findViewById(R.id.player_dj)).setText(previewMode ? (m.dj + " · Preview · first 1:30") : m.dj);
    if (previewMode) {
      Toast.makeText(this, "Preview · first 1:30", Toast.LENGTH_SHORT).show();
    }
    // Hidden until a count arrives, as set in the layout; a negative count means the fetch failed,
    // and the view is then left untouched.
    hypeCountView = findViewById(R.id.player_hype_count);
    try {
      Hypes.fetchCount(m.id, new Hypes.CountCallback() {
        @Override public void onCount(int weeklyHypes) {
          try {
            if (weeklyHypes < 0 || hypeCountView == null) return;
            hypeCountView.setText("🔥 " + weeklyHypes + (weeklyHypes == 1 ? " hype this week" : " hypes this week"));
            hypeCountView.setVisibility(View.VISIBLE);
          } catch (Throwable ignored) {}
        }
      });
    } catch (Throwable ignored) {}

    // Any failure leaves commentSection null, and every later forward to it checks for null.
    try { commentSection = new CommentSection(this, m.id, findViewById(R.id.player_comments_section), 0, true); } catch (Throwable ignored) {}
    likeBtn = findViewById(R.id.player_like_button);
    likeBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onLikeTapped(); } });
    // the defaults (unknown count / not liked) stand if the read fails
    try {
      // A negative n means the read failed, so the unknown-count defaults stay; the button is
      // refreshed either way.
      Likes.fetchState(this, m.id, new Likes.StateCallback() {
        @Override public void onState(int n, boolean liked, String key) {
          if (n >= 0) { likeCount = n; likedShared = liked; }
          refreshLikeButton();
        }
      });
    } catch (Throwable ignored) {}
    // Gives the button its default text at once, before the asynchronous read answers.
    refreshLikeButton();
    // suggestions row below the room; silent on failure
    try { BrandNew.loadInto(this, findViewById(R.id.player_more_row), findViewById(R.id.player_more_header), findViewById(R.id.player_more_scroll), mixtapes, m); } catch (Throwable ignored) {}

    // MixService broadcasts its real state so this UI reflects it
    mixStateReceiver = new BroadcastReceiver() {
      // Maps the service's state string onto the button text and visualizer; any exception is
      // swallowed so a bad broadcast cannot crash the screen.
      @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        try {
          // guard: a leftover broadcast from a previous mix must not touch the current view
          String forId = intent.getStringExtra("mixId");
          if (m == null || forId == null || !forId.equals(m.id)) return;
          String state = intent.getStringExtra("state");
          if ("playing".equals(state)) {
            userPaused = false;
            if (visualizer != null) visualizer.setPlaying(true);
            if (playPauseBtn != null) playPauseBtn.setText("⏸ Pause");
          }
          else if ("preparing".equals(state)) {
            if (playPauseBtn != null) playPauseBtn.setText("Loading…");
          }
          // preview sample ended: say so and send them to join
          else if ("preview_ended".equals(state)) {
            if (visualizer != null) visualizer.setPlaying(false);
            if (playPauseBtn != null) playPauseBtn.setText("▶ Play");
            Toast.makeText(PlayerActivity.this, "Preview ended — join to hear the whole mix.", Toast.LENGTH_LONG).show();
            Intent up = new Intent(PlayerActivity.this, SubscribeActivity.class);
            // Premium-only mixes and mixes still inside their early-access window send the user to
            // tier 2; every other mix sends them to tier 1.
            up.putExtra("tier", (m.premiumOnly || EarlyAccess.inWindow(m)) ? 2 : 1);
            up.putExtra("term", 1);
            startActivity(up);
            finish();
          }
          else if ("completed".equals(state)) {
            // Marks the mix as paused so togglePlayback treats the next tap as a fresh start.
            userPaused = true;
            if (visualizer != null) visualizer.setPlaying(false);
            if (playPauseBtn != null) playPauseBtn.setText("▶ Play");
          }
          // an unplayable mix gets a message and an exit, not a forever spinner
          else if ("error".equals(state)) {
            Toast.makeText(PlayerActivity.this, "This mix could not be played on this phone.", Toast.LENGTH_LONG).show();
            finish();
          }
          else {
            if (visualizer != null) visualizer.setPlaying(false);
            if (playPauseBtn != null) playPauseBtn.setText("▶ Play");
          }
        } catch (Throwable ignored) {}
      }
    };
    try {
      // From API 33 a runtime receiver must state whether it is exported; NOT_EXPORTED limits it
      // to broadcasts from inside the app.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(mixStateReceiver, new IntentFilter("com.brivemex.mixlike.MIX_STATE"),
            Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(mixStateReceiver, new IntentFilter("com.brivemex.mixlike.MIX_STATE"));
      }
    } catch (Throwable ignored) {}

    // These are looked up after the receiver is registered, which is why the receiver null-checks
    // both of them.
    visualizer = findViewById(R.id.visualizer);
    playPauseBtn = findViewById(R.id.play_pause_button);

    playPauseBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { togglePlayback(); } });
    findViewById(R.id.player_back_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
    findViewById(R.id.player_share_button).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { ShareHelper.shareMixtape(PlayerActivity.this, m); }
    });
    listenTogetherBtn = findViewById(R.id.player_listen_together_button);
    listenTogetherBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onListenTogetherTapped(); } });
    // join-link arrival: this screen follows the host's room as a guest
    guestJoinCode = getIntent().getStringExtra("ltJoinCode");
    if (guestJoinCode != null && guestJoinCode.isEmpty()) guestJoinCode = null;
    // The start position is kept even when there is no join code; the next sendMixPlay uses it
    // once and then clears it.
    pendingStartMs = getIntent().getIntExtra("ltStartMs", 0);
    // An empty code is treated as no code. Sync starts before the playback path is chosen, and
    // applyGuestSync waits until MixService has this mix loaded.
    if (guestJoinCode != null && !guestJoinCode.isEmpty()) {
      startGuestSync();
      Toast.makeText(this, "You're listening together — same mix, same spot as the host.", Toast.LENGTH_LONG).show();
    }
    refreshListenTogetherButton();

    downloadBtn = findViewById(R.id.player_download_button);
    // A YouTube-only mix gets a disabled button that explains why.
    if (m.hasDownloadableAudio()) {
      refreshDownloadButton();
      downloadBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          OfflineDownloads.onDownloadTapped(PlayerActivity.this, m, new Runnable() {
            @Override public void run() { refreshDownloadButton(); }
          });
        }
      });
    } else {
      downloadBtn.setText("No offline download — streams from YouTube");
      downloadBtn.setEnabled(false);
    }
    // a saved track opens straight into local playback; if the file is gone, say so instead of faking a play
    if (getIntent().getBooleanExtra("offline", false)) {
      // Premium ended => refuse any new offline play
      if (!Unlimited.hasPremium(this)) {
        Toast.makeText(this, "Your Premium ended — renew Premium to keep listening offline.", Toast.LENGTH_LONG).show();
        Intent up = new Intent(this, SubscribeActivity.class);
        up.putExtra("tier", 2);
        up.putExtra("term", 1);
        startActivity(up);
        finish();
        return;
      }
      File f = OfflineDownloads.fileFor(this, m.id);
      // A zero-length file counts as missing, so a partial write is not played.
      if (f != null && f.exists() && f.length() > 0) {
        offlineAudio = true;
        downloadBtn.setVisibility(View.GONE); // already downloaded
        webView = findViewById(R.id.player_webview);
        webView.setVisibility(View.GONE);
        findViewById(R.id.player_open_button).setVisibility(View.GONE);
        findViewById(R.id.player_youtube_button).setVisibility(View.GONE);
        playPauseBtn.setText("▶ Play");
        startOfflineAudio();
        return;
      }
      Toast.makeText(this, "This download is missing — download it again from the mix.", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    // Path precedence: bundled assets first, then the remote copy, and the WebView only when
    // neither exists.
    bundledAudio = m.hasBundledAudio();
    webView = findViewById(R.id.player_webview);
    Button openButton = findViewById(R.id.player_open_button);
    Button ytButton = findViewById(R.id.player_youtube_button);

    if (bundledAudio) {
      webView.setVisibility(View.GONE);
      openButton.setVisibility(View.GONE);
      ytButton.setVisibility(View.GONE);
      playPauseBtn.setText("▶ Play");
      startBundledAudio();
    } else if (m.hasRemoteAudio()) {
      // play the remote copy as native audio in-app, no WebView
      remoteAudio = true;
      webView.setVisibility(View.GONE);
      openButton.setVisibility(View.GONE);
      ytButton.setVisibility(View.GONE);
      playPauseBtn.setText("▶ Play");
      startRemoteAudio();
    } else {
      // YouTube fallback: the mix plays in the in-app WebView
      WebSettings settings = webView.getSettings();
      // The embedded player needs JavaScript and DOM storage; autoplay without a tap needs the
      // gesture requirement turned off.
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setMediaPlaybackRequiresUserGesture(false);
      // app-owned chrome client so YouTube fullscreen becomes the in-app widescreen layer
      webView.setWebChromeClient(new WebChromeClient() {
        @Override public void onShowCustomView(View view, CustomViewCallback callback) { showYtCustomView(view, callback); }
        @Override public void onHideCustomView() { hideYtCustomView(); }
      });
      // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to a
      // browser.
      webView.setWebViewClient(new WebViewClient());
      // The radio is stopped before the page loads so the two sources do not overlap.
      stopRadioForMix();
      webView.loadUrl(m.link);

      openButton.setOnClickListener(new View.OnClickListener() {
        // If no outside app takes the link, the mix plays in the app.
        @Override public void onClick(View v) { if (!ExternalLink.open(PlayerActivity.this, m.link)) playInApp(); }
      });
      ytButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { openInYouTube(); }
      });

      ytNote = findViewById(R.id.player_youtube_note);
      ytNote.setVisibility(View.VISIBLE);
      ytWideBtn = findViewById(R.id.player_widescreen_button);
      ytWideBtn.setVisibility(View.VISIBLE);
      ytWideBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { setYtWidescreen(true); } });
    }
  }

  // open the link outside the app; if nothing can open it, play it here
  private void openInYouTube() {
    if (!ExternalLink.open(this, m.link)) playInApp();
  }

  /**
   * The toast is shown even when there is no WebView to load into.
   */
  private void playInApp() {
    try {
      if (webView != null) {
        webView.setVisibility(View.VISIBLE);
        stopRadioForMix();
        webView.loadUrl(m.link);
      }
    } catch (Throwable ignored) {}
    Toast.makeText(this, "Playing it here in the app instead", Toast.LENGTH_SHORT).show();
  }

  /**
   * Converts dp to pixels rounded to nearest; for example 260 at density 2.625 gives 682.5 + 0.5 =
   * 683.
   */
  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  // builds the black widescreen layer over the whole window once, with its exit button and note
  private void ensureWideBox() {
    // Built once and reused; later calls only return.
    if (ytWideBox != null) return;
    ytWideBox = new FrameLayout(this);
    ytWideBox.setBackgroundColor(Color.BLACK);
    ytWideBox.setVisibility(View.GONE);
    ytWideExitBtn = new Button(this);
    ytWideExitBtn.setText("✕ Exit widescreen");
    ytWideExitBtn.setTextColor(Color.parseColor("#D4AF37"));
    ytWideExitBtn.setBackgroundColor(Color.argb(160, 13, 4, 9));
    ytWideExitBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { exitWide(); } });
    FrameLayout.LayoutParams exitLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    exitLp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
    exitLp.setMargins(0, dp(12), dp(12), 0);
    ytWideBox.addView(ytWideExitBtn, exitLp);
    ytWideNote = new TextView(this);
    ytWideNote.setText("▶ Playing from YouTube");
    ytWideNote.setTextColor(Color.parseColor("#AAAAAA"));
    ytWideNote.setTextSize(12f);
    FrameLayout.LayoutParams noteLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    noteLp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.START;
    noteLp.setMargins(dp(12), 0, 0, dp(12));
    ytWideBox.addView(ytWideNote, noteLp);
    ((ViewGroup) getWindow().getDecorView()).addView(ytWideBox, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  // shows the widescreen layer: landscape, fullscreen, immersive
  private void enterWideChrome() {
    ytWideBox.setVisibility(View.VISIBLE);
    ytWideExitBtn.bringToFront();
    ytWideNote.bringToFront();
    // The flags are saved before they are overwritten; calling this twice would save the immersive
    // flags as the ones to restore.
    ytUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
  }

  private void exitWideChrome() {
    if (ytWideBox != null) ytWideBox.setVisibility(View.GONE);
    // Orientation goes to portrait rather than to a saved value; only the system UI flags are
    // restored from the save.
    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(ytUiVisibility);
  }

  // YouTube's own fullscreen view, shown inside the widescreen layer
  private View ytCustomView;

  /**
   * Handles a fullscreen request from the WebView. A null view, or a request while either wide
   * mode is already active, is refused at once through the callback so the page does not stay in a
   * half-fullscreen state.
   */
  private void showYtCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    try {
      if (view == null) { if (callback != null) callback.onCustomViewHidden(); return; }
      if (ytCustomView != null || ytWide) { if (callback != null) callback.onCustomViewHidden(); return; }
      ensureWideBox();
      ytCustomView = view;
      ytCustomCallback = callback;
      // Index 0 puts the video under the exit button and note, which are brought to front again in
      // enterWideChrome.
      ytWideBox.addView(view, 0, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      enterWideChrome();
    } catch (Throwable ignored) {}
  }

  /**
   * Removes YouTube's fullscreen view and clears its callback. The window chrome is left only when
   * the WebView is not itself in widescreen.
   */
  private void hideYtCustomView() {
    try {
      if (ytCustomView == null) return;
      if (ytWideBox != null) ytWideBox.removeView(ytCustomView);
      ytCustomView = null;
      ytCustomCallback = null;
      if (!ytWide) exitWideChrome();
    } catch (Throwable ignored) {}
  }

  // leaves either YouTube's fullscreen view or the widescreen embed in one tap
  private void exitWide() {
    if (ytCustomView != null) {
      // The callback is copied first because hideYtCustomView clears the field.
      WebChromeClient.CustomViewCallback cb = ytCustomCallback;
      hideYtCustomView();
      // Telling the WebView its custom view is gone makes the page leave its own fullscreen state.
      if (cb != null) { try { cb.onCustomViewHidden(); } catch (Throwable ignored) {} }
      return;
    }
    if (ytWide) setYtWidescreen(false);
  }

  // moves the WebView into the widescreen layer and back to its original place
  private void setYtWidescreen(boolean on) {
    try {
      if (on) {
        if (ytWide || ytCustomView != null || webView == null) return;
        ensureWideBox();
        ytWebParent = (ViewGroup) webView.getParent();
        if (ytWebParent == null) return;
        ytWebIndex = ytWebParent.indexOfChild(webView);
        ytWebLp = webView.getLayoutParams();
        ytWebParent.removeView(webView);
        ytWideBox.addView(webView, 0, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ytWide = true;
        enterWideChrome();
      } else if (ytWide) {
        // The flag is cleared first, so a failure below still leaves the screen out of widescreen
        // mode.
        ytWide = false;
        if (webView != null && ytWideBox != null && ytWebParent != null) {
          ytWideBox.removeView(webView);
          // The saved index is clamped to the current child count; for example a saved index of 3
          // with 2 children gives 2, and a saved -1 appends at the end.
          int idx = ytWebIndex < 0 ? ytWebParent.getChildCount() : Math.min(ytWebIndex, ytWebParent.getChildCount());
          // If no params were saved, the WebView comes back full width and 260 dp tall.
          ytWebParent.addView(webView, idx, ytWebLp != null ? ytWebLp : new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, dp(260)));
        }
        exitWideChrome();
      }
    } catch (Throwable ignored) {}
  }

  /**
   * The three start paths differ only in the mode string; each one stops the radio first.
   */
  private void startBundledAudio() {
    stopRadioForMix();
    sendMixPlay("bundled");
  }

  private void startRemoteAudio() {
    stopRadioForMix();
    sendMixPlay("remote");
  }

  private void startOfflineAudio() {
    stopRadioForMix();
    sendMixPlay("offline");
  }

  /**
   * Builds the play intent with every source field of the mix, and MixService picks the source by
   * mode. The button then shows Loading… until a state broadcast arrives.
   */
  private void sendMixPlay(String mode) {
    // an Extra Drop play is reported once per open, never for previews or offline copies
    if (!dropPlayReported && m != null && m.extraDrop && !previewMode && !"offline".equals(mode) && Unlimited.hasAccess(this)) {
      dropPlayReported = true;
      ExclusiveSync.reportPlayAsync(this, m.id);
    }
    try {
      Intent intent = new Intent(this, MixService.class);
      intent.putExtra("action", "play");
      intent.putExtra("mixId", m.id);
      intent.putExtra("title", m.title);
      intent.putExtra("dj", m.dj);
      intent.putExtra("mode", mode);
      intent.putExtra("preview", previewMode);
      intent.putExtra("assetFile", m.assetFile);
      intent.putExtra("remoteUrl", m.remoteUrl);
      intent.putExtra("scrambledUrl", m.scrambledUrl);
      intent.putExtra("remoteFile", m.remoteFile);
      // a join-link position wins over the saved resume point
      if (pendingStartMs > 0) {
        intent.putExtra("startMs", pendingStartMs);
        pendingStartMs = 0;
      } else if (!previewMode && m != null) {
        try {
          ResumeStore.AudioSave save = ResumeStore.audio(this, m.id);
          if (save != null) {
            intent.putExtra("startMs", save.pos);
            if (!save.playing) intent.putExtra("startPaused", true);
          }
        } catch (Throwable ignored) {}
      }
      // From API 26 a background start has to go through startForegroundService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
      else startService(intent);
      if (playPauseBtn != null) playPauseBtn.setText("Loading…");
    } catch (Throwable e) {
      Toast.makeText(this, "This mix could not be played on this phone.", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * Plain startService is used for pause, resume and seek, which are commands to a service already
   * playing this mix.
   */
  private void sendMixAction(String action) {
    try {
      Intent intent = new Intent(this, MixService.class);
      intent.putExtra("action", action);
      startService(intent);
    } catch (Throwable ignored) {}
  }

  private void sendMixSeek(int positionMs) {
    try {
      Intent intent = new Intent(this, MixService.class);
      intent.putExtra("action", "seek");
      intent.putExtra("positionMs", positionMs);
      startService(intent);
    } catch (Throwable ignored) {}
  }

  // the single Listen Together tap: a guest leaves, a host ends the session, otherwise a Premium user starts one
  private void onListenTogetherTapped() {
    // The order matters: leaving as a guest comes before ending a hosted session, which comes
    // before starting a new one.
    if (m == null) return;
    if (guestJoinCode != null) {
      stopGuestSync();
      guestJoinCode = null;
      Toast.makeText(this, "You left the Listen Together session.", Toast.LENGTH_SHORT).show();
      refreshListenTogetherButton();
      return;
    }
    if (ListenTogether.isHosting(this, m.id)) {
      ListenTogether.endHostSessionAsync(this);
      Toast.makeText(this, "Listen Together ended.", Toast.LENGTH_SHORT).show();
      refreshListenTogetherButton();
      return;
    }
    if (!Unlimited.hasPremium(this)) {
      Toast.makeText(this, "Listen Together is a Premium feature — upgrade to host a session.", Toast.LENGTH_LONG).show();
      Intent up = new Intent(this, SubscribeActivity.class);
      up.putExtra("tier", 2);
      up.putExtra("term", 1);
      startActivity(up);
      return;
    }
    // a host can only carry a mix that actually plays inside the app
    if (!(bundledAudio || remoteAudio || offlineAudio)) {
      Toast.makeText(this, "Listen Together works with mixes that play inside the app.", Toast.LENGTH_LONG).show();
      return;
    }
    pickRoomAndStartHostSession();
  }

  // asks which room the guest should join; the room mapped from the title is preselected and sent as null
  private void pickRoomAndStartHostSession() {
    // The mapped room is preselected; if no room matches, the first one is preselected.
    final String[] rooms = ListenTogether.ROOMS;
    final String mapped = ListenTogether.roomForTitle(m.title);
    String[] labels = new String[rooms.length];
    int checked = 0;
    for (int i = 0; i < rooms.length; i++) {
      labels[i] = ListenTogether.roomLabel(rooms[i]);
      if (rooms[i].equals(mapped)) checked = i;
    }
    new AlertDialog.Builder(this).setTitle("Which room should your guest join?").setSingleChoiceItems(labels, checked, null)
        .setNegativeButton("Cancel", null).setPositiveButton("Start", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            // A position outside the list falls back to the first room.
            String room = rooms[pos < 0 || pos >= rooms.length ? 0 : pos];
            startHostSession(room.equals(mapped) ? null : room);
          }
        }).show();
  }

  private void startHostSession(final String room) {
    // fromPlayer is true only when MixService already holds this mix; otherwise playback is
    // started and the session opens at 0 ms, playing.
    final boolean fromPlayer = m.id != null && m.id.equals(MixService.currentMixId);
    if (!fromPlayer || !MixService.loadedNow) {
      sendMixPlay(modeForCurrentPath());
    }
    // while the host is held by a call, the live anchor stands in for the position
    final int fposMs = fromPlayer ? (MixService.hostInCallHold ? MixService.hostLiveAnchorMs : MixService.currentPositionMs) : 0;
    final boolean fplaying = fromPlayer ? (MixService.playingNow || MixService.hostInCallHold) : true;
    // An Extra Drop is sent as category drop with only dropId set; a regular mix is sent as
    // category mix with only mixId set.
    final String fcat = m.extraDrop ? "drop" : "mix";
    final String fdropId = m.extraDrop ? m.id : null;
    final String fmixId = m.extraDrop ? null : m.id;
    final String femail = UserProfile.getEmail(this);
    final String ftitle = m.title;
    Toast.makeText(this, "Opening your Listen Together session…", Toast.LENGTH_SHORT).show();
    // startSession runs off the main thread; the result or the error message goes back to the UI
    // thread.
    new Thread(new Runnable() { @Override public void run() {
      try {
        final ListenTogether.StartResult r = ListenTogether.startSession(PlayerActivity.this,
            femail, fcat, fmixId, fdropId, ftitle, fposMs, fplaying, room);
        runOnUiThread(new Runnable() { @Override public void run() {
          try {
            refreshListenTogetherButton();
            // The invite text is built from the code and room that the server returned, not from
            // the room the user picked.
            ShareHelper.share(PlayerActivity.this, "Listen with me on Spacish — " + ftitle,
                ListenTogether.inviteText(ftitle, r.code, r.room));
          } catch (Throwable ignored) {}
        }});
      } catch (final Exception e) {
        runOnUiThread(new Runnable() { @Override public void run() {
          try { Toast.makeText(PlayerActivity.this, e.getMessage() == null
              ? "Listen Together could not start." : e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
        }});
      }
    }}).start();
  }

  // GUEST follow loop: poll the room every 10s and nudge the local player toward the host's clock
  private void startGuestSync() {
    // Stopping first means a second call replaces the loop instead of running two.
    stopGuestSync();
    guestSyncAlive = true;
    // A Handler made without a looper binds to the calling thread, here the main thread, so the
    // runnable and its reposts run there.
    guestSyncHandler = new Handler();
    guestSyncRunnable = new Runnable() {
      @Override public void run() {
        if (!guestSyncAlive || guestJoinCode == null) return;
        final String code = guestJoinCode;
        new Thread(new Runnable() { @Override public void run() {
          ListenTogether.SessionInfo fetched = null;
          try { fetched = ListenTogether.getSession(code); } catch (Throwable ignored) {}
          final ListenTogether.SessionInfo info = fetched;
          runOnUiThread(new Runnable() { @Override public void run() {
            applyGuestSync(info);
          }});
        }}).start();
        // The next poll is scheduled right away, without waiting for this fetch, so a slow fetch
        // can overlap the next one.
        if (guestSyncHandler != null) guestSyncHandler.postDelayed(this, 10000);
      }
    };
    guestSyncHandler.post(guestSyncRunnable);
  }

  /**
   * Applies one poll result. A null result changes nothing; a missing, ended or expired session
   * ends guest mode. Otherwise, once this mix is loaded, the play state is matched first and the
   * position is corrected only when it drifts too far.
   */
  private void applyGuestSync(ListenTogether.SessionInfo info) {
    try {
      if (!guestSyncAlive || guestJoinCode == null || m == null) return;
      if (info == null) return; // a failed poll never disturbs the room
      if (!info.found || info.ended || info.expired) {
        stopGuestSync();
        guestJoinCode = null;
        Toast.makeText(this, "The Listen Together session has ended.", Toast.LENGTH_LONG).show();
        refreshListenTogetherButton();
        return;
      }
      boolean sameMix = m.id != null && m.id.equals(MixService.currentMixId);
      if (!sameMix || !MixService.loadedNow) return;
      long target = ListenTogether.targetPositionMs(info);
      if (info.playing) {
        if (!MixService.playingNow) sendMixAction("resume");
        // only seek when the drift leaves a 4s window
        long drift = target - MixService.currentPositionMs;
        if (drift > 4000 || drift < -4000) sendMixSeek((int) target);
      } else if (MixService.playingNow) {
        sendMixAction("pause");
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Only clears the flag and removes pending posts; a fetch already in flight is then ignored by
   * applyGuestSync.
   */
  private void stopGuestSync() {
    guestSyncAlive = false;
    try {
      if (guestSyncHandler != null && guestSyncRunnable != null) guestSyncHandler.removeCallbacks(guestSyncRunnable);
    } catch (Throwable ignored) {}
  }

  private void refreshListenTogetherButton() {
    if (listenTogetherBtn == null || m == null) return;
    try {
      // The text follows the same order as onListenTogetherTapped: guest, then host, then idle.
      if (guestJoinCode != null) listenTogetherBtn.setText("🎧 Leave Listen Together");
      else if (ListenTogether.isHosting(this, m.id)) listenTogetherBtn.setText("🎧 End Listen Together");
      else listenTogetherBtn.setText("🎧 Listen Together");
    } catch (Throwable ignored) {}
  }

  // toggles the like on the server; the button only changes on a confirmed write
  private void onLikeTapped() {
    if (likeBtn == null || m == null) return;
    // Re-enabled in the callback whether or not the write was confirmed.
    likeBtn.setEnabled(false); // no double-tap while the write is in flight
    Likes.ToggleCallback done = new Likes.ToggleCallback() {
      @Override public void onDone(boolean confirmed, boolean nowLiked, int count) {
        try {
          likeBtn.setEnabled(true);
          if (confirmed) {
            likedShared = nowLiked;
            // A negative count from the server keeps the last known count.
            if (count >= 0) likeCount = count;
          } else {
            Toast.makeText(PlayerActivity.this, "Could not save your like — check your connection and try again.", Toast.LENGTH_SHORT).show();
          }
          refreshLikeButton();
        } catch (Throwable ignored) {}
      }
    };
    if (likedShared) Likes.unlike(this, m.id, done);
    else Likes.like(this, m.id, done);
  }

  /**
   * For example, liked with a count of 12 shows heart, Liked, · 12; an unknown count drops the
   * number.
   */
  private void refreshLikeButton() {
    if (likeBtn == null) return;
    try {
      String heart = likedShared ? "❤️" : "🤍";
      String word = likedShared ? "Liked" : "Like";
      if (likeCount >= 0) likeBtn.setText(heart + " " + word + " · " + likeCount);
      else likeBtn.setText(heart + " " + word);
    } catch (Throwable ignored) {}
  }

  /**
   * Set in onCreate and hidden on the offline path, since that copy is already saved.
   */
  private Button downloadBtn;

  private void refreshDownloadButton() {
    if (downloadBtn == null || m == null) return;
    // A finished download takes precedence over an ongoing download of the same id.
    if (OfflineDownloads.isDownloaded(this, m.id)) {
      downloadBtn.setText("✓ Downloaded — in Downloads");
    } else if (OfflineDownloads.isDownloading(m.id)) {
      downloadBtn.setText("Downloading… keep the app open");
    } else {
      downloadBtn.setText("⬇ Download for offline (Premium)");
    }
  }

  // the radio stops whenever a mix starts, so the two never play over each other
  private void stopRadioForMix() {
    try {
      Intent intent = new Intent(this, RadioService.class);
      intent.putExtra("action", "stop");
      startService(intent);
    } catch (Throwable ignored) {}
  }

  /**
   * Weak, so a finished activity can be collected; onDestroy clears it only if it still points at
   * that instance.
   */
  private static WeakReference<PlayerActivity> liveInstance;

  // pauses whatever the live player is playing, from any thread
  public static void stopMixNow() {
    try {
      WeakReference<PlayerActivity> ref = liveInstance;
      if (ref == null) return;
      final PlayerActivity a = ref.get();
      if (a == null) return;
      a.runOnUiThread(new Runnable() { @Override public void run() {
        try {
          a.userPaused = true;
          if (a.bundledAudio || a.remoteAudio || a.offlineAudio) {
            a.sendMixAction("pause");
          }
          if (a.visualizer != null) a.visualizer.setPlaying(false);
          if (a.webView != null) a.webView.onPause();
          if (a.playPauseBtn != null) a.playPauseBtn.setText("▶ Play");
        } catch (Throwable ignored) {}
      }});
    } catch (Throwable ignored) {}
  }

  /**
   * Remote is the fallback; callers reach this only when one of the native audio flags is set.
   */
  private String modeForCurrentPath() {
    if (bundledAudio) return "bundled";
    if (offlineAudio) return "offline";
    return "remote";
  }

  /**
   * On the audio paths, a tap pauses only when the service is playing this mix. Otherwise it
   * resumes a loaded copy or sends a new play. The button is updated at once and corrected later
   * by broadcasts.
   */
  private void togglePlayback() {
    if (bundledAudio || remoteAudio || offlineAudio) {
      boolean mine = m != null && m.id != null && m.id.equals(MixService.currentMixId);
      if (mine && MixService.playingNow) {
        userPaused = true;
        sendMixAction("pause");
        visualizer.setPlaying(false);
        playPauseBtn.setText("▶ Play");
      } else {
        userPaused = false;
        stopRadioForMix();
        // Resume keeps the service's current position; a new play re-reads the join or resume
        // position.
        if (mine && MixService.loadedNow) sendMixAction("resume");
        else sendMixPlay(modeForCurrentPath());
        visualizer.setPlaying(true);
        playPauseBtn.setText("⏸ Pause");
      }
      return;
    }
    // WebView path: pausing the WebView pauses the embedded video
    userPaused = !userPaused;
    if (userPaused) {
      webView.onPause();
      visualizer.setPlaying(false);
      playPauseBtn.setText("▶ Play");
    } else {
      stopRadioForMix();
      webView.onResume();
      visualizer.setPlaying(true);
      playPauseBtn.setText("⏸ Pause");
    }
  }

  @Override public void onBackPressed() {
    // Back leaves widescreen first, then steps back in WebView history, and only then closes the
    // screen.
    if (ytCustomView != null || ytWide) { exitWide(); return; } // back leaves widescreen first
    if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  /**
   * Forwarded so the comment section can finish its own permission requests.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    try { if (commentSection != null) commentSection.onRequestPermissionsResult(requestCode, permissions, grantResults); } catch (Throwable ignored) {}
  }

  /**
   * Forwarded so the comment section receives the results of activities it started.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    try { if (commentSection != null) commentSection.onActivityResult(requestCode, resultCode, data); } catch (Throwable ignored) {}
  }

  /**
   * Audio paths copy the service's real state, since the mix may have changed while the screen was
   * hidden. The WebView path resumes only if the user had not paused it.
   */
  @Override protected void onResume() {
    super.onResume();
    try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) {}
    refreshListenTogetherButton();
    if (bundledAudio || remoteAudio || offlineAudio) {
      // reflect the service's real state for this mix
      boolean mine = m != null && m.id != null && m.id.equals(MixService.currentMixId);
      if (mine && MixService.playingNow) {
        userPaused = false;
        if (visualizer != null) visualizer.setPlaying(true);
        if (playPauseBtn != null) playPauseBtn.setText("⏸ Pause");
      } else if (mine && MixService.loadedNow) {
        if (visualizer != null) visualizer.setPlaying(false);
        if (playPauseBtn != null) playPauseBtn.setText("▶ Play");
      }
      return;
    }
    if (!userPaused) {
      stopRadioForMix();
      if (webView != null) webView.onResume();
      if (visualizer != null) visualizer.setPlaying(true);
    }
  }

  /**
   * The comment section is released on every pause; on the WebView path the page is paused too,
   * which stops its video.
   */
  @Override protected void onPause() {
    try { if (commentSection != null) commentSection.release(); } catch (Throwable ignored) {}
    if (bundledAudio || remoteAudio || offlineAudio) {
      // MixService keeps playing in the background; only the visualizer stops
      if (visualizer != null) visualizer.setPlaying(false);
    } else {
      if (visualizer != null) visualizer.setPlaying(false);
      if (webView != null) webView.onPause();
    }
    super.onPause();
    try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) {}
  }

  /**
   * Teardown order: the guest poll stops first, then the static reference, the comments and the
   * receiver. Widescreen is exited so the WebView returns to its parent and the window chrome is
   * restored. The WebView is then blanked and destroyed.
   */
  @Override protected void onDestroy() {
    stopGuestSync();
    if (liveInstance != null && liveInstance.get() == this) liveInstance = null;
    try { if (commentSection != null) commentSection.release(); } catch (Throwable ignored) {}
    try { if (mixStateReceiver != null) unregisterReceiver(mixStateReceiver); } catch (Throwable ignored) {}
    try { if (ytCustomView != null || ytWide) exitWide(); } catch (Throwable ignored) {}
    if (webView != null) {
      webView.stopLoading();
      webView.loadUrl("about:blank");
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }
}
