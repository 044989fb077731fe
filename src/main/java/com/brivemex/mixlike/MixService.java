/*
 * Plays one mix at a time in a foreground MediaPlayer service. Start intents carry an "action"
 * extra, and every state change goes out as a broadcast and into static volatile fields that other
 * components read. A play request picks a data source, prepares asynchronously, and starts only
 * once audio focus is granted. Focus loss, calls and active recordings pause playback and set
 * pausedBy flags; runnables on the handler watch for the call or recording to end and resume if
 * the user still wants playback. While hosting a ListenTogether session, a one-second tick
 * publishes the position, extrapolated from a wall-clock anchor while a call holds playback.
 */
package com.brivemex.mixlike;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.util.List;

/**
 * The Handler is built with no looper argument inside onCreate, so all the runnables run on the
 * main thread, the same thread that calls the MediaPlayer listeners and onStartCommand; the
 * instance flags are shared without locking on that basis.
 */
public class MixService extends Service {

    /**
     * These values are read from the "action" string extra, not from Intent.getAction, so callers
     * must put them under that extra key.
     */
    public static final String ACTION_PLAY   = "play";
    public static final String ACTION_PAUSE  = "pause";
    public static final String ACTION_RESUME = "resume";
    public static final String ACTION_SEEK   = "seek";
    public static final String ACTION_STOP   = "stop";

    /**
     * Broadcast for every state change, with extras "state", "mixId", "title" and "preview"; null
     * mixId and title are sent as empty strings.
     */
    public static final String ACTION_STATE  = "com.brivemex.mixlike.MIX_STATE";

    /**
     * Process-wide mirrors of the service state for other components to poll; stopMix, the
     * completion and error paths and onDestroy reset them.
     */
    public static volatile String currentMixId = null;
    public static volatile boolean playingNow = false;
    public static volatile boolean loadedNow = false;
    public static volatile boolean previewNow = false;

    /**
     * 90000 ms, that is 90 seconds; previewTickRunnable and startPlayer both check it, so a
     * preview pauses at the cap and cannot be restarted past it.
     */
    public static final int PREVIEW_CAP_MS = 90000;

    /**
     * Refreshed once a second by positionTickRunnable; releasePlayer zeroes both, so readers see 0
     * between mixes.
     */
    public static volatile int currentPositionMs = 0;
    public static volatile int currentDurationMs = 0;

    /**
     * hostInCallHold mirrors hostCallHoldArmed; hostLiveAnchorMs is the session position, either
     * the playing position or the call-hold extrapolation.
     */
    public static volatile boolean hostInCallHold = false;
    public static volatile int hostLiveAnchorMs = 0;

    private static final String CHANNEL_ID = "spacish_mix";
    private static final int NOTIF_ID = 2;

    /**
     * After a focus loss, the comms watch checks every 500 ms for up to 30000 ms, which is at most
     * about 60 checks.
     */
    private static final long COMMS_WATCH_WINDOW_MS = 30000;
    private static final long COMMS_WATCH_MS = 500;
    /**
     * The resume tick polls every 2 seconds while playback is paused by focus and the user still
     * wants to play.
     */
    private static final long RESUME_TICK_MS = 2000;

    private MediaPlayer player;
    private AudioManager audioManager;
    private Handler handler;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;
    private Runnable commsWatchRunnable;
    private Runnable resumeTickRunnable;

    private String mixId;
    private boolean previewMode = false;

    private Runnable previewTickRunnable;

    private String title = "";
    private String dj = "";

    /**
     * prepared is true only between onPrepared and releasePlayer, and every player call beyond
     * release is guarded by it.
     */
    private boolean prepared = false;
    /**
     * wantPlay records what the user asked for, while playingNow records what the player is doing.
     * Auto-resume happens only when wantPlay is still true.
     */
    private boolean wantPlay = false;
    private boolean pausedByFocus = false;
    private boolean pausedByCall = false;
    private boolean pausedByRecording = false;
    private boolean ducked = false;
    /**
     * Taken from elapsedRealtime, so wall-clock changes cannot shorten or stretch the 30 s watch
     * window.
     */
    private long focusLostAtMs = 0;

    /**
     * Start offset from the PLAY intent; onPrepared applies it once and then resets it to 0.
     */
    private int pendingStartMs = 0;

    private Runnable positionTickRunnable;
    private PowerManager.WakeLock wakeLock;

    /**
     * 4 h is 14,400,000 ms. The wake lock is acquired with this timeout, so it lapses on its own
     * even if no release call comes.
     */
    private static final long WAKELOCK_CAP_MS = 4L * 60L * 60L * 1000L;

    /**
     * -1 means nothing saved yet, so the first periodic save happens once the position reaches
     * 9999 ms, because 9999 - (-1) = 10000.
     */
    private int lastResumePersistPos = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler();
        createChannel();

        // Both transient and permanent focus loss are handled the same way, and only when
        // something is playing; a loss while paused changes nothing.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (playingNow) {
                        pausedByFocus = true;
                       // A call takes priority: recording is checked only when no call is active,
                       // so at most one of the two flags is set here.
                       pausedByCall = isCallActive();
                       pausedByRecording = !pausedByCall && isRecordingActive();
                        focusLostAtMs = SystemClock.elapsedRealtime();
                       // Capture a rejoin anchor for Listen-Together.
                       try {
                         // The anchor is read before pausePlayer, so it holds the position at the
                         // moment of loss; with it, the session position can keep advancing by
                         // wall-clock time during the hold.
                         ltAnchorPosMs = (player != null) ? player.getCurrentPosition() : currentPositionMs;
                       } catch (Throwable lt) { ltAnchorPosMs = currentPositionMs; }
                       ltAnchorWallMs = System.currentTimeMillis();
                       ltAnchorArmed = true;
                        pausePlayer();
                        // The watchers start after the pause. The comms watch catches a call or
                        // recording that shows up shortly after the loss, and the resume tick
                        // restarts playback once it ends.
                        startCommsWatch();
                        startResumeTick();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // A duckable loss lowers the volume to 30% instead of pausing; the next
                    // AUDIOFOCUS_GAIN restores it to full.
                    ducked = true;
                    if (player != null) {
                        try { player.setVolume(0.3f, 0.3f); } catch (Throwable t) {}
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    ducked = false;
                    if (player != null) {
                        try { player.setVolume(1f, 1f); } catch (Throwable t) {}
                    }
                    // Only a pause caused by a call or recording resumes on gain. A pause from
                    // focus alone is left paused until the user acts, and so is any pause after
                    // the user pressed pause (wantPlay false).
                    if ((pausedByCall || pausedByRecording) && wantPlay) {
                        // The live-anchor seek must happen before startPlayer, so playback resumes
                        // at the extrapolated session position rather than where it stopped.
                        if (pausedByCall) rejoinLiveAnchorAfterCall();
                        pausedByCall = false;
                       pausedByRecording = false;
                        pausedByFocus = false;
                        startPlayer();
                    }
                }
            }
        };

        commsWatchRunnable = new Runnable() {
            @Override
            public void run() {
              // The watch ends as soon as a call or recording has been flagged, or the focus pause
              // has been cleared; from then on resumeTickRunnable handles the restart.
              if (!pausedByFocus || pausedByCall || pausedByRecording) return;
              if (isCallActive()) {
                pausedByCall = true;
                return;
              }
              // Also catch an active recording.
              if (isRecordingActive()) {
                pausedByRecording = true;
                return;
              }
              // The watch reposts itself only inside the window. After 30 s with no call or
              // recording, it stops and the pause stays a plain focus pause.
              long sincePaused = SystemClock.elapsedRealtime() - focusLostAtMs;
              if (sincePaused < COMMS_WATCH_WINDOW_MS) {
                handler.postDelayed(this, COMMS_WATCH_MS);
              }
            }
        };

        previewTickRunnable = new Runnable() {
            @Override
            public void run() {
                // The chain stops once playback is not running; startPlayer removes and reposts it
                // on each start, so only one chain runs at a time.
                if (!previewMode || player == null || !prepared) return;
                if (playingNow) {
                    try {
                        // Checked every 500 ms, so a preview can overrun the 90000 ms cap by up to
                        // about half a second before it pauses.
                        if (player.getCurrentPosition() >= PREVIEW_CAP_MS) {
                            pausePlayer();
                            broadcastState("preview_ended");
                            return;
                        }
                    } catch (Throwable t) {}
                    handler.postDelayed(this, 500);
                }
            }
        };

        positionTickRunnable = new Runnable() {
            @Override
            public void run() {
                if (player == null || !prepared) return;
                try {
                    currentPositionMs = player.getCurrentPosition();
                    int d = player.getDuration();
                    if (d > 0) currentDurationMs = d;
                } catch (Throwable t) {}
                // The resume point is saved after each 10 s of forward progress, for example last
                // save at 20000 and position 30000. A backward seek makes the difference negative,
                // so nothing is saved until playback passes the last saved point by 10 s again.
                if (playingNow && !previewMode
                    && (currentPositionMs - lastResumePersistPos) >= 10000) {
                    persistAudioResume(true);
                }
                // While a call holds playback, publish the position extrapolated from the
                // anchor as the session anchor; otherwise publish the playing position.
                maybeArmCallHold();
                if (ltAnchorArmed && (pausedByCall || hostCallHoldArmed)) {
                    // For example, with the anchor at 60000 ms and 15000 ms of wall time since,
                    // liveAt is 75000; it is capped at the duration and published only when
                    // positive.
                    long liveAt = ltAnchorPosMs + (System.currentTimeMillis() - ltAnchorWallMs);
                    if (currentDurationMs > 0 && liveAt > currentDurationMs) liveAt = currentDurationMs;
                    if (liveAt > 0) hostLiveAnchorMs = (int) liveAt;
                } else if (playingNow) {
                    hostLiveAnchorMs = currentPositionMs;
                }

                // Every 10th tick, about every 10 s, the session is updated while this mix is
                // being hosted. The update call runs on a new thread so the handler thread does
                // not wait on it.
                positionTickCount++;
                if (positionTickCount % 10 == 0 && mixId != null
                        && ListenTogether.isHosting(MixService.this, mixId)) {
                    final String code = ListenTogether.hostCode(MixService.this);
                    final String token = ListenTogether.hostToken(MixService.this);
                    int posMs = currentPositionMs;
                    boolean playing = playingNow;
                    // While a call holds playback that the user still wants, the host is reported
                    // as playing at the extrapolated position even though the player is paused.
                    if (!playing && ltAnchorArmed && (pausedByCall || (hostCallHoldArmed && wantPlay))) {
                        long liveAt = ltAnchorPosMs + (System.currentTimeMillis() - ltAnchorWallMs);
                        if (currentDurationMs > 0 && liveAt > currentDurationMs) liveAt = currentDurationMs;
                        posMs = (int) Math.max(0, liveAt);
                        playing = true;
                    }
                    final int pos = posMs;
                    final boolean isPlaying = playing;
                    if (code != null && token != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try { ListenTogether.updateSession(code, token, pos, isPlaying); } catch (Throwable t) {}
                            }
                        }).start();
                    }
                }

                // The tick reposts unconditionally; it ends only when the player is gone or not
                // prepared, or when releasePlayer removes it.
                handler.postDelayed(this, 1000);
            }
        };

        resumeTickRunnable = new Runnable() {
            @Override
            public void run() {
                // The tick ends when there is no focus pause or the user no longer wants playback.
                if (!pausedByFocus || !wantPlay) return;
                // Playback resumes only when neither a call nor a recording is active. A plain
                // focus pause keeps ticking every 2 s without resuming, until GAIN, PLAY, RESUME
                // or PAUSE changes the flags.
                if ((pausedByCall || pausedByRecording) && !isCallActive() && !isRecordingActive()) {
                  if (pausedByCall) rejoinLiveAnchorAfterCall();
                  pausedByCall = false;
                  pausedByRecording = false;
                  pausedByFocus = false;
                  startPlayer();
                  return;
                }
                handler.postDelayed(this, RESUME_TICK_MS);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any throwable from command handling is swallowed, and the service stays sticky.
        try { return onStartCommandInner(intent); } catch (Throwable t) { return START_STICKY; }
    }

    private int onStartCommandInner(Intent intent) {
        // A sticky restart delivers a null intent. With no action, the current state is only
        // rebroadcast so listeners can resync.
        String action = intent == null ? null : intent.getStringExtra("action");
        if (action == null) {
            broadcastState(loadedNow ? (playingNow ? "playing" : "paused") : "stopped");
            return START_STICKY;
        }

        if (ACTION_PLAY.equals(action)) {
            String newId = intent.getStringExtra("mixId");
            // Latch the intent to play before any path that might return early.
            wantPlay = true;
            pausedByFocus = false;
            pausedByRecording = false;
            // If the call has ended but the hold is still armed, the seek to the extrapolated
            // position happens before the play attempt.
            if (!isCallActive() && pausedByCall && ltAnchorArmed) rejoinLiveAnchorAfterCall();
            // A PLAY for the mix already loaded, in the same preview mode, does not reload it; it
            // starts playback if prepared, and otherwise leaves the start to onPrepared, since
            // wantPlay is now set. A full play of a mix loaded as a preview starts fresh.
            if (newId != null && newId.equals(mixId) && player != null
                    && intent.getBooleanExtra("preview", false) == previewMode) {
                // Same mix is already loaded: a Play tap starts it.
                if (prepared && !playingNow) {
                    startPlayer();
                }
                // Arm or clear the call hold depending on whether a call is active.
                settleCallStateAfterPlayAttempt();
                // "preparing" is sent whenever playback did not start, which includes a denied
                // focus request and an active call hold.
                broadcastState((!playingNow) ? "preparing" : "playing");
                return START_STICKY;
            }
            startFresh(intent);
            settleCallStateAfterPlayAttempt();
            return START_STICKY;

        } else if (ACTION_PAUSE.equals(action)) {
            // Pause clears every auto-resume flag, the anchor and the call hold, so no watcher can
            // restart playback afterward.
            wantPlay = false;
            pausedByFocus = false;
            pausedByCall = false;
            pausedByRecording = false;
            ltAnchorArmed = false;
            disarmCallHold();
            pausePlayer();
            persistAudioResume(false);
            return START_STICKY;

        } else if (ACTION_RESUME.equals(action)) {
            wantPlay = true;
            pausedByFocus = false;
            pausedByRecording = false;
            if (!isCallActive() && pausedByCall && ltAnchorArmed) rejoinLiveAnchorAfterCall();
            // If the player is still preparing, nothing starts here; onPrepared starts it because
            // wantPlay is now true.
            if (player != null && prepared) {
                startPlayer();
            }
            settleCallStateAfterPlayAttempt();
            return START_STICKY;

        } else if (ACTION_SEEK.equals(action)) {
            if (player != null && prepared) {
                // A seek before preparation is dropped; a missing positionMs seeks to 0.
                try { player.seekTo(intent.getIntExtra("positionMs", 0)); } catch (Throwable t) {}
            }
            return START_STICKY;

        } else if (ACTION_STOP.equals(action)) {
            stopMix();
            // After stop, the system must not restart the service on its own.
            return START_NOT_STICKY;
        }
        // An unrecognised action behaves like a null one: the state is only rebroadcast.
        broadcastState(loadedNow ? (playingNow ? "playing" : "paused") : "stopped");
        return START_STICKY;
    }

    private void startFresh(Intent intent) {
        // The previous player is released, so nothing plays, and any host session ended before the
        // new mix's state is set up.
        releasePlayer();
        playingNow = false;
        releaseWakeLock();
        ListenTogether.endHostSessionAsync(this);

        pendingStartMs = intent.getIntExtra("startMs", 0);
        lastResumePersistPos = -1;
        // startPaused overrides the wantPlay that the PLAY branch already set, so onPrepared
        // broadcasts "paused" instead of starting.
        if (intent.getBooleanExtra("startPaused", false)) {
            wantPlay = false;
        }
        currentPositionMs = 0;
        currentDurationMs = 0;
        previewMode = intent.getBooleanExtra("preview", false);
        previewNow = previewMode;
        mixId = intent.getStringExtra("mixId");
        title = intent.getStringExtra("title");
        if (title == null) title = "";
        dj = intent.getStringExtra("dj");
        if (dj == null) dj = "";
        currentMixId = mixId;
        prepared = false;

        // The service enters the foreground before player creation and source setup, which can
        // fail or take time; every failure path below calls stopForeground.
        startForegroundNow();

        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            String mode = intent.getStringExtra("mode");
            boolean dataSourceSet = false;
            // Source choice: "bundled" uses an asset, "offline" a cached file served through a
            // proxy URL, and anything else a scrambled URL through a proxy (a separate one for
            // previews) or a plain remote URL. Scrambled wins when both are given.
            if ("bundled".equals(mode)) {
                String file = intent.getStringExtra("assetFile");
                dataSourceSet = setBundledDataSource(player, file);
            } else if ("offline".equals(mode)) {
                File cached = OfflineDownloads.fileFor(this, mixId);
                String offUrl = cached == null ? null
                        : ScrambleProxy.proxyUrlForFile(cached, intent.getStringExtra("remoteFile"));
                if (offUrl != null) {
                    player.setDataSource(offUrl);
                    dataSourceSet = true;
                }
            } else {
                String scrambled = intent.getStringExtra("scrambledUrl");
                String remote = intent.getStringExtra("remoteUrl");
                if (scrambled != null && !scrambled.trim().isEmpty()) {
                    String proxyUrl = previewMode
                            ? ScrambleProxy.proxyUrlForPreview(scrambled, intent.getStringExtra("remoteFile"))
                            : ScrambleProxy.proxyUrlFor(scrambled, intent.getStringExtra("remoteFile"));
                    if (proxyUrl != null) {
                        player.setDataSource(proxyUrl);
                        dataSourceSet = true;
                    }
                } else if (remote != null && !remote.trim().isEmpty()) {
                    player.setDataSource(remote);
                    dataSourceSet = true;
                }
            }
            // Every case that leaves no source ends up in the catch below, which broadcasts
            // "error" and stops the service.
            if (!dataSourceSet) {
                throw new Exception("no data source");
            }

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer p) {
                    prepared = true;
                    loadedNow = true;
                    // A pending offset of 0 or less skips the seek, and the offset is used only
                    // once.
                    if (pendingStartMs > 0) {
                        try { p.seekTo(pendingStartMs); } catch (Throwable t) {}
                        pendingStartMs = 0;
                    }
                    startPositionTick();
                    if (wantPlay) {
                        startPlayer();
                    } else {
                        broadcastState("paused");
                    }
                    // If the start was refused by focus while a call is active, or the user asked
                    // to stay paused, this arms the call hold only when wantPlay is true and
                    // nothing is playing.
                    maybeArmCallHold();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    endListenTogetherIfHosting();
                    // On natural completion the resume point is cleared, so the mix does not
                    // reopen at its end; the teardown then matches stopMix.
                    ResumeStore.clearAudio(MixService.this, mixId);
                    playingNow = false;
                    loadedNow = false;
                    wantPlay = false;
                    previewMode = false;
                    previewNow = false;
                    releaseWakeLock();
                    abandonFocus();
                    broadcastState("completed");
                    releasePlayer();
                    currentMixId = null;
                    try { stopForeground(true); } catch (Throwable t) {}
                    stopSelf();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer p, int what, int extra) {
                    endListenTogetherIfHosting();
                    playingNow = false;
                    loadedNow = false;
                    wantPlay = false;
                    previewMode = false;
                    previewNow = false;
                    releaseWakeLock();
                    abandonFocus();
                    broadcastState("error");
                    releasePlayer();
                    currentMixId = null;
                    try { stopForeground(true); } catch (Throwable t) {}
                    stopSelf();
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener.
                    return true;
                }
            });

            // loadedNow is set before prepareAsync, so a status query during preparation reports
            // "paused" rather than "stopped".
            loadedNow = true;
            broadcastState("preparing");
            player.prepareAsync();

        } catch (Exception e) {
            playingNow = false;
            loadedNow = false;
            wantPlay = false;
            releaseWakeLock();
            broadcastState("error");
            releasePlayer();
            currentMixId = null;
            try { stopForeground(true); } catch (Throwable t) {}
            stopSelf();
        }
    }

    private boolean setBundledDataSource(MediaPlayer p, String asset) {
        // The asset descriptor path is tried first, and the descriptor is closed in the finally
        // block whether setDataSource worked or not. If that fails, the asset is copied to a cache
        // file and used by path; false means both failed.
        AssetFileDescriptor afd = BundledRadio.openAssetFd(this, asset);
        if (afd != null) {
            try {
                p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return true;
            } catch (Exception ignore) {
            } finally {
                try { afd.close(); } catch (Exception ignore) {}
            }
        }
        File cached = BundledRadio.copyAssetToCache(this, asset);
        if (cached == null) return false;
        try {
            p.setDataSource(cached.getAbsolutePath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void startPlayer() {
        if (player == null || !prepared) return;
        // A preview already at or past the cap reports "preview_ended" instead of starting, so
        // repeated taps cannot extend it.
        if (previewMode) {
            try {
                if (player.getCurrentPosition() >= PREVIEW_CAP_MS) {
                    broadcastState("preview_ended");
                    return;
                }
            } catch (Throwable t) {}
        }
        // Without focus nothing starts: the state is reported as paused, and a call hold is armed
        // if a call is what blocked it.
        if (!requestFocus()) { broadcastState("paused"); maybeArmCallHold(); return; }
        try {
            player.start();
        } catch (Throwable t) {
            broadcastState("error");
            return;
        }
        playingNow = true;
        // Real playback ends any call hold, so the session tick returns to publishing the live
        // player position.
        disarmCallHold();
        acquireWakeLock();
        updateNotification();
        broadcastState("playing");
        if (previewMode && previewTickRunnable != null && handler != null) {
            try { handler.removeCallbacks(previewTickRunnable); } catch (Throwable t) {}
            handler.postDelayed(previewTickRunnable, 500);
        }
    }

    /**
     * Saves the larger of the cached and live positions. Nothing is saved for previews, for
     * position 0, or within the last 1500 ms; for example, with a 300000 ms duration, 298600 is
     * skipped.
     */
    private void persistAudioResume(boolean playing) {
        try {
            if (mixId == null || previewMode) return;
            int pos = currentPositionMs;
            try {
                if (player != null && prepared) pos = Math.max(pos, player.getCurrentPosition());
            } catch (Throwable t) {}
            if (pos <= 0) return;
            if (currentDurationMs > 0 && pos >= currentDurationMs - 1500) return;
            ResumeStore.saveAudio(this, mixId, pos, playing);
            lastResumePersistPos = pos;
        } catch (Throwable t) {}
    }

    private void pausePlayer() {
        // player.pause is called only while playing, but the flag reset, wake-lock release,
        // notification update and "paused" broadcast happen every time.
        if (player != null && playingNow) {
            try { player.pause(); } catch (Throwable t) {}
        }
        playingNow = false;
        releaseWakeLock();
        updateNotification();
        broadcastState("paused");
    }

    private boolean hostCallHoldArmed = false;

    /**
     * An anchor captured at focus loss is kept; a new one is taken only if none exists. The
     * pausedBy flags are then set so resumeTickRunnable restarts playback when the call ends.
     */
    private void armCallHold() {
        if (!hostCallHoldArmed) {
            if (!ltAnchorArmed) {
                int pos = currentPositionMs;
                try { if (player != null && prepared) pos = player.getCurrentPosition(); } catch (Throwable t) {}
                ltAnchorPosMs = pos;
                ltAnchorWallMs = System.currentTimeMillis();
                ltAnchorArmed = true;
                hostLiveAnchorMs = pos;
            }
            hostCallHoldArmed = true;
            hostInCallHold = true;
            startResumeTick();
        }
        pausedByCall = true;
        pausedByRecording = false;
        pausedByFocus = true;
    }

    private void disarmCallHold() {
        hostCallHoldArmed = false;
        hostInCallHold = false;
    }

    /**
     * A hold is armed only when the user wants playback, nothing is playing, and the audio mode
     * shows a call.
     */
    private void maybeArmCallHold() {
        if (wantPlay && !playingNow && isCallActive()) armCallHold();
    }

    /**
     * After a play or resume attempt: with a call active, hold as needed. Otherwise, rejoin the
     * live position if a hold was pending, then clear the hold. The anchor is kept only while a
     * focus pause is still pending.
     */
    private void settleCallStateAfterPlayAttempt() {
        if (isCallActive()) {
            maybeArmCallHold();
            return;
        }
        if (pausedByCall && ltAnchorArmed && wantPlay) {
            rejoinLiveAnchorAfterCall();
        }
        pausedByCall = false;
        disarmCallHold();
        if (!pausedByFocus) {
            ltAnchorArmed = false;
        }
    }

    /**
     * This is one-shot, since the anchor is cleared first, and it seeks only when hosting this
     * mix. A live position past the end is pulled back 1 s; for example, with duration 240000 and
     * liveAt 250000, it seeks to 239000.
     */
    private void rejoinLiveAnchorAfterCall() {
        if (!ltAnchorArmed) return;
        ltAnchorArmed = false;
        try {
            if (player == null || !prepared || mixId == null) return;
            if (!ListenTogether.isHosting(this, mixId)) return;
            long liveAt = ltAnchorPosMs + (System.currentTimeMillis() - ltAnchorWallMs);
            if (liveAt <= 0) return;
            int dur = 0;
            try { dur = player.getDuration(); } catch (Throwable t) {}
            if (dur > 0 && liveAt >= dur) liveAt = Math.max(0, dur - 1000);
            player.seekTo((int) liveAt);
            currentPositionMs = (int) liveAt;
        } catch (Throwable t) {}
    }

    private void endListenTogetherIfHosting() {
        try {
            if (mixId != null && ListenTogether.isHosting(this, mixId)) {
                ListenTogether.endHostSessionAsync(this);
            }
        } catch (Throwable t) {}
    }

    /**
     * Anchor for extrapolation: player position plus wall-clock time since ltAnchorWallMs. It is
     * valid only while ltAnchorArmed is true.
     */
    private boolean ltAnchorArmed = false;
    private int ltAnchorPosMs = 0;
    private long ltAnchorWallMs = 0;

    /**
     * The tick count is reset, so the first session update comes on the 10th tick, about 10 s
     * after preparation.
     */
    private void startPositionTick() {
        if (positionTickRunnable == null || handler == null) return;
        try { handler.removeCallbacks(positionTickRunnable); } catch (Throwable t) {}
        positionTickCount = 0;
        handler.postDelayed(positionTickRunnable, 1000);
    }

    private int positionTickCount = 0;

    private void stopMix() {
        endListenTogetherIfHosting();
        // Stop clears the saved resume point; a plain pause or onDestroy keeps it.
        ResumeStore.clearAudio(this, mixId);
        previewMode = false;
        previewNow = false;
        wantPlay = false;
        pausedByFocus = false;
        pausedByCall = false;
        pausedByRecording = false;
        disarmCallHold();
        playingNow = false;
        loadedNow = false;
        releaseWakeLock();
        abandonFocus();
        releasePlayer();
        currentMixId = null;
        broadcastState("stopped");
        mixId = null;
        try { stopForeground(true); } catch (Throwable t) {}
        stopSelf();
    }

    /**
     * Also clears the anchor, call hold and published positions, so a new mix never inherits the
     * previous mix's session state.
     */
    private void releasePlayer() {
        try { if (handler != null && positionTickRunnable != null) handler.removeCallbacks(positionTickRunnable); } catch (Throwable t) {}
        ltAnchorArmed = false;
        disarmCallHold();
        hostLiveAnchorMs = 0;
        currentPositionMs = 0;
        currentDurationMs = 0;
        if (player != null) {
            try { player.release(); } catch (Throwable t) {}
            player = null;
        }
        prepared = false;
    }

    private void acquireWakeLock() {
        try {
            // The lock is not reference counted, so one release frees it however many acquires
            // came before. The isHeld check avoids restarting the timeout on each start.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "spacish:mixplayback");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) wakeLock.acquire(WAKELOCK_CAP_MS);
        } catch (Throwable t) {}
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable t) {}
    }

  /**
   * A ringing phone counts as a call too; a failed mode read falls back to MODE_NORMAL, meaning no
   * call.
   */
  private boolean isCallActive() {
    if (audioManager == null) return false;
    int mode = AudioManager.MODE_NORMAL;
    try { mode = audioManager.getMode(); } catch (Throwable t) {}
    return mode == AudioManager.MODE_IN_CALL
        || mode == AudioManager.MODE_IN_COMMUNICATION
        || mode == AudioManager.MODE_RINGTONE;
  }
 
  private boolean isRecordingActive() {
    if (audioManager == null) return false;
    try {
      List<AudioRecordingConfiguration> configs =
          audioManager.getActiveRecordingConfigurations();
      // Any active recording configuration counts as recording, whoever started it.
      return configs != null && !configs.isEmpty();
    } catch (Throwable t) {
      // If the recording configs can't be read, recordings are ignored.
      return false;
    }
  }
 

    private void startCommsWatch() {
        if (commsWatchRunnable == null || handler == null) return;
        // Removing before posting keeps a single chain, even when focus is lost again while a
        // watch is still running.
        try { handler.removeCallbacks(commsWatchRunnable); } catch (Throwable t) {}
        handler.post(commsWatchRunnable);
    }

    private void startResumeTick() {
        if (resumeTickRunnable == null || handler == null) return;
        try { handler.removeCallbacks(resumeTickRunnable); } catch (Throwable t) {}
        handler.postDelayed(resumeTickRunnable, RESUME_TICK_MS);
    }

    private boolean requestFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later, one request object is built and reused, because
                // abandonAudioFocusRequest needs the same request that was granted.
                if (focusRequest == null) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new android.media.AudioAttributes.Builder()
                                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
                }
                return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                return audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Throwable t) { return false; }
    }

    private void abandonFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Throwable t) {}
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Spacish Mix Player", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shows the mix that is playing");
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private void startForegroundNow() {
        Notification n = buildNotification();
        // On API 29 and later, the foreground start declares the media-playback service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    private void updateNotification() {
        // Nothing is posted when no mix is loaded, so a late pause after teardown cannot bring the
        // notification back.
        if (!loadedNow) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, buildNotification());
    }

    private Notification buildNotification() {
        String state = playingNow ? "Playing" : "Paused";
        String line = state + ": " + title + (dj == null || dj.isEmpty() ? "" : " — " + dj);
        Intent openApp = new Intent(this, PlayerActivity.class);
        if (mixId != null) openApp.putExtra("id", mixId);
        // The request codes 10 and 11 keep the open and stop PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes the mix id extra on each rebuild.
        PendingIntent open = PendingIntent.getActivity(this, 10, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(this, MixService.class);
        stopIntent.putExtra("action", ACTION_STOP);
        PendingIntent stop = PendingIntent.getService(this, 11, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return b.setContentTitle("Spacish")
                .setContentText(line)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "Stop", stop).build())
                .setOngoing(true)
                .build();
    }

    private void broadcastState(String state) {
        try {
            Intent i = new Intent(ACTION_STATE);
            i.putExtra("state", state);
            i.putExtra("mixId", mixId == null ? "" : mixId);
            i.putExtra("title", title == null ? "" : title);
            i.putExtra("preview", previewMode);
            sendBroadcast(i);
        } catch (Throwable t) {}
    }

    @Override
    public void onDestroy() {
        // The resume point is saved before releasePlayer zeroes the positions; it is marked as
        // playing if the user still wanted playback.
        if (loadedNow) persistAudioResume(playingNow || wantPlay);
        try {
            if (handler != null) {
                // The position tick is not listed here because releasePlayer removes it.
                handler.removeCallbacks(commsWatchRunnable);
                handler.removeCallbacks(resumeTickRunnable);
                handler.removeCallbacks(previewTickRunnable);
            }
        } catch (Throwable t) {}
        releaseWakeLock();
        abandonFocus();
        releasePlayer();
        playingNow = false;
        loadedNow = false;
        previewMode = false;
        previewNow = false;
        currentMixId = null;
        super.onDestroy();
    }
}
