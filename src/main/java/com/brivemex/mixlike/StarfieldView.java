/*
 * Draws an animated space backdrop behind an activity's content: a muted looping asset video over
 * a still image, with a custom-drawn layer of stars, galaxies, music glyphs, meteors and touch
 * ripples on top. attach() inserts the view at the bottom of the window's decor view and wraps the
 * window callback in PeekCallback, which passes touch and hover events to noteTouch and
 * noteGeneric and from there to StarLayer before handing them to the original callback. The host
 * must call setHostVisible to start or stop the 40 ms redraw loop and the video, and video
 * playback also waits for the TextureView surface. Much of StarLayer's state (pulses, hover,
 * meteor, wormhole, mood) and the saved video position are static, so they carry over when attach
 * replaces an earlier instance.
 */
package com.brivemex.mixlike;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stacks three full-size layers (still image, video texture, StarLayer) and acts as the
 * TextureView's surface listener. The solid background color shows through until the still image
 * loads.
 */
public class StarfieldView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private static final String VIDEO_ASSET = "starbg-loop.mp4";
    private static final String STILL_ASSET = "starbg-still.jpg";

    /**
     * mediaBox groups the still and the video so that both sit beneath the star layer.
     */
    private final FrameLayout mediaBox;
    private final ImageView stillView;
    private final TextureView videoView;
    private final StarLayer starLayer;

    /**
     * player is created lazily by startVideoIfReady and set back to null by releasePlayer. surface
     * wraps the TextureView's SurfaceTexture only while that texture exists.
     */
    private MediaPlayer player;
    /** True once player is prepared, so a show after a hide can start it again. */
    private boolean playerPrepared = false;
    private Surface surface;
    /**
     * surfaceReady and hostVisible are the two gates that startVideoIfReady checks along with
     * reducedMotion. They are set from callbacks that may arrive in either order.
     */
    private boolean surfaceReady = false;
    private boolean hostVisible = false;
    /**
     * Read once in the constructor. When true, the video never starts and StarLayer draws a single
     * frozen frame.
     */
    private final boolean reducedMotion;

    /**
     * Static, so the playback position survives across instances: pauseVideo and releasePlayer
     * store it, and onPrepared seeks to it. Zero means no seek.
     */
    private static int lastVideoPosMs = 0;

    public StarfieldView(Context ctx) {
        super(ctx);
        // areAnimatorsEnabled returns false when the system animator duration scale is zero, and
        // that is taken as the reduced-motion signal.
        reducedMotion = !ValueAnimator.areAnimatorsEnabled();
        setBackgroundColor(0xFF05070D);

        mediaBox = new FrameLayout(ctx);
        stillView = new ImageView(ctx);
        stillView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        videoView = new TextureView(ctx);
        // Non-opaque, so the still image beneath stays visible until video frames render.
        videoView.setOpaque(false);
        videoView.setSurfaceTextureListener(this);
        // The order of the addView calls sets the z-order: the still sits below the video, and
        // StarLayer, added later, draws over both.
        mediaBox.addView(stillView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mediaBox.addView(videoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mediaBox, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        starLayer = new StarLayer(ctx, reducedMotion);
        addView(starLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Decoding starts from the constructor, so the image can arrive after the view is already
        // on screen.
        loadStillAsync(ctx);
    }

    /**
     * Decodes the still asset on a new background thread and posts the bitmap to the UI thread,
     * because the ImageView may only be touched there. Any failure while opening or decoding
     * leaves bmp null, and the backdrop then shows only the background color. The stream is closed
     * in finally even when decoding throws.
     */
    private void loadStillAsync(final Context ctx) {
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            try {
                InputStream in = ctx.getAssets().open(STILL_ASSET);
                try { bmp = BitmapFactory.decodeStream(in); } finally { in.close(); }
            } catch (Throwable t) { }
            if (bmp != null) {
                final Bitmap b = bmp;
                // post queues the runnable on the UI thread, where setImageBitmap is allowed.
                stillView.post(new Runnable() { public void run() {
                    try { stillView.setImageBitmap(b); } catch (Throwable ignored) {}
                } });
            }
        } }, "spacish-starbg-still").start();
    }

    /**
     * Installs a fresh backdrop into the activity's window and returns it. Returns null when there
     * is no window, when the decor view is not a ViewGroup, or when anything throws. Calling it
     * again replaces the earlier view instead of stacking a second one. The caller still has to
     * call setHostVisible(true) for the animation and video to start.
     */
    public static StarfieldView attach(Activity activity) {
        if (activity == null) return null;
        try {
            Window window = activity.getWindow();
            if (window == null) return null;
            View dv = window.getDecorView();
            if (!(dv instanceof ViewGroup)) return null;
            ViewGroup root = (ViewGroup) dv;
            // De-dupe: remove any earlier StarfieldView so they can't stack up.
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                // Walks backwards so that removeViewAt does not shift the indices still to be
                // visited.
                if (root.getChildAt(i) instanceof StarfieldView) root.removeViewAt(i);
            }
            StarfieldView bg = new StarfieldView(activity);
            // Index 0 puts the backdrop beneath every existing decor child, including the content
            // frame, so it is drawn first.
            root.addView(bg, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Make the content container transparent so this backdrop actually shows.
            try {
                // Only the first child of the content frame, the layout the activity set, is made
                // transparent. Backgrounds deeper in the tree are left as they are.
                View content = activity.findViewById(android.R.id.content);
                if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
                    View c = ((ViewGroup) content).getChildAt(0);
                    if (c != null) c.setBackgroundColor(Color.TRANSPARENT);
                }
            } catch (Throwable ignored) {}
            // Tap/hover observer that DOES NOT CONSUME events (see PeekCallback).
            try {
                // A callback that is already a PeekCallback from an earlier attach is only
                // retargeted at the new view, so wrappers never nest and no event is peeked twice.
                // A null callback is left alone, and in that case the backdrop gets no touch or
                // hover input.
                Window.Callback old = window.getCallback();
                if (old instanceof PeekCallback) {
                    ((PeekCallback) old).field = bg;
                } else if (old != null) {
                    PeekCallback nc = new PeekCallback(old);
                    nc.field = bg;
                    window.setCallback(nc);
                }
            } catch (Throwable ignored) {}
            return bg;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Turns raw touches into star pulses. A finger going down, whether the first or an extra one,
     * gives a full-strength pulse at that finger. A drag gives a weaker 0.55 pulse that addPulse
     * may throttle. UP, CANCEL and other actions are ignored.
     */
    void noteTouch(MotionEvent ev) {
        int a = ev.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            // For ACTION_POINTER_DOWN, the action index names the finger that just went down. For
            // ACTION_DOWN there is only pointer 0.
            int i = (a == MotionEvent.ACTION_POINTER_DOWN) ? ev.getActionIndex() : 0;
            starLayer.addPulse(ev.getX(i), ev.getY(i), 1.0f, false);
        } else if (a == MotionEvent.ACTION_MOVE) {
            // Only the first pointer is followed while moving, so extra fingers that drag add no
            // pulses.
            starLayer.addPulse(ev.getX(0), ev.getY(0), 0.55f, true);
        }
    }

    /** Tracks mouse / stylus hover so nearby stars brighten. */
    void noteGeneric(MotionEvent ev) {
        // ENTER and MOVE both just update the hover point, and EXIT hides the hover glow. Other
        // generic events, such as scroll, are ignored.
        int a = ev.getActionMasked();
        if (a == MotionEvent.ACTION_HOVER_MOVE) {
            starLayer.setHover(ev.getX(0), ev.getY(0));
        } else if (a == MotionEvent.ACTION_HOVER_ENTER) {
            starLayer.setHover(ev.getX(0), ev.getY(0));
        } else if (a == MotionEvent.ACTION_HOVER_EXIT) {
            starLayer.clearHover();
        }
    }

    /**
     * Host-driven on/off switch. Showing starts StarLayer's redraw loop and tries to start the
     * video. Hiding stops the loop and pauses the video, saving its position. onPrepared also
     * reads hostVisible, so a hide that lands while the video is still preparing keeps it from
     * starting.
     */
    public void setHostVisible(boolean visible) {
        hostVisible = visible;
        if (visible) {
            starLayer.startLoop();
            startVideoIfReady();
        } else {
            starLayer.stopLoop();
            pauseVideo();
        }
    }

    /**
     * Can run before or after setHostVisible(true). Whichever of the two arrives second is the
     * call that actually starts the video.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        try { surfaceReady = true; surface = new Surface(st); startVideoIfReady(); }
        catch (Throwable t) { }
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
    /**
     * Drops the player before releasing the Surface it renders into. Returning true lets the
     * TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        surfaceReady = false; releasePlayer();
        if (surface != null) { try { surface.release(); } catch (Throwable ig) {} surface = null; }
        return true;
    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    private void startVideoIfReady() {
        // Creates and asynchronously prepares a muted, looping player only when motion is allowed,
        // the host is visible, a surface exists and no player is already live; a live player is
        // started again instead, and otherwise it returns quietly. Playback itself begins in
        // onPrepared. Any exception during setup releases the half-built player, leaving the
        // still image as the backdrop.
        if (reducedMotion || !hostVisible || !surfaceReady || surface == null) return;
        if (player != null) {
            // A player paused by a hide plays on; one still preparing starts in onPrepared.
            try { if (playerPrepared) player.start(); } catch (Throwable t) {}
            return;
        }
        try {
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setVolume(0f, 0f);                  // muted background video
            player.setLooping(true);
            // openFd works only for an asset stored uncompressed in the package. The offset and
            // length select the asset's bytes inside the package file, and the descriptor is
            // closed right after setDataSource.
            AssetFileDescriptor afd = getContext().getAssets().openFd(VIDEO_ASSET);
            try { player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
            finally { afd.close(); }
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // The still fades out only once the first video frame is actually on screen,
                    // so there is no blank gap between image and video.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        stillView.animate().alpha(0f).setDuration(400).start();
                    }
                    return false;
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Video failed -> release and let the still + stars stand alone.
                    releasePlayer();
                    // Restoring alpha to 1 matters when the still had already faded out for
                    // earlier frames. Returning true marks the error as handled.
                    stillView.animate().alpha(1f).setDuration(200).start();
                    return true;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    try {
                        playerPrepared = true;
                        // Resumes from the saved position, which may come from an earlier instance
                        // because the field is static.
                        if (lastVideoPosMs > 0) {
                            try { mp.seekTo(lastVideoPosMs); } catch (Throwable ig) {}
                        }
                        // Visibility is checked again because the host may have hidden the view
                        // while prepareAsync was running.
                        if (hostVisible) mp.start();
                    } catch (Throwable t) {}
                }
            });
            player.prepareAsync();
        } catch (Throwable t) { releasePlayer(); }
    }

    /**
     * Called before both pause and release so that the next prepared player can resume here. A
     * failure keeps the previous value.
     */
    private void saveVideoPos() {
        try { if (player != null) lastVideoPosMs = player.getCurrentPosition(); }
        catch (Throwable t) {}
    }
    private void pauseVideo() {
        saveVideoPos();
        try { if (player != null && player.isPlaying()) player.pause(); } catch (Throwable t) {}
    }
    /**
     * After this, player is null, so startVideoIfReady may build a new one. The position is saved
     * before reset, while the player can still report it.
     */
    private void releasePlayer() {
        saveVideoPos();                                // resume here on next show
        if (player != null) {
            try { player.reset(); } catch (Throwable ig) {}
            try { player.release(); } catch (Throwable ig) {}
            player = null;
            playerPrepared = false;
        }
    }
    /**
     * Detaching stops the redraw loop and frees the player, saving its position first.
     */
    @Override protected void onDetachedFromWindow() {
        starLayer.stopLoop(); releasePlayer(); super.onDetachedFromWindow();
    }

    /**
     * Draws the whole animated scene in onDraw from time plus per-element arrays that
     * onSizeChanged precomputes. While running, a runnable reposts itself every 40 ms, refreshing
     * the mood and launching meteors and wormholes before it invalidates. Time n is uptime in ms,
     * fixed at 0 under reduced motion, which freezes every phase. One Paint and one Path are
     * reused by all draw helpers, so each helper returns the Paint to FILL style.
     */
    private static class StarLayer extends View {

        /**
         * Shared by every draw helper. Helpers change style, stroke width and cap, then set them
         * back to FILL and BUTT, so each later draw starts from that state.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean reducedMotion;
        private final float density;

        /**
         * Each pulse is {x, y, start uptime ms, strength} and lives 950 ms. The list is static and
         * so shared by all StarLayer instances. At most 8 are kept, and the oldest is dropped
         * first.
         */
        private static final int MAX_PULSES = 8;
        private static final ArrayList<float[]> pulses = new ArrayList<float[]>(); // {x,y,startT,strength}

        /* music-note accents */
        private static final int NOTE_COUNT = 9;
        /**
         * Filled in onSizeChanged. drawMusicAccents checks eqPhase for null before any of these
         * arrays are used.
         */
        private float[] noteX, noteY, noteScale, notePhase;
        /* treble-clef accents */
        private static final int CLEF_COUNT = 3;
        /* shared scratch path for waves, notes and clefs */
        private final Path wavePath = new Path();
        /* cosmic accents (galaxy + halftone equalizer bars) */
        private static final int EQ_BARS = 30;
        /**
         * Must equal GALAXY_A_SPECKS plus GALAXY_B_SPECKS (460 + 340 = 800). onSizeChanged gives
         * every index at or past 460 to the second galaxy.
         */
        private static final int GALAXY_SPECKS = 800;
        /**
         * Per-bar phase, speed multiplier and height fraction for the equalizer.
         */
        private float[] eqPhase, eqSpeed, eqHeight;
        /* two-galaxy dust field: primary galaxy upper right + a smaller one lower right */
        private static final int GALAXY_A_SPECKS = 460;
        private static final int GALAXY_B_SPECKS = 340;
        private static final float GALAXY_TILT = 0.42f;
        private static final long GALAXY_TURN_MS = 360000L;
        /**
         * Per-speck arrays: radius fraction, base angle, sideways jitter, size in px, twinkle
         * phase, alpha, centre as width and height fractions, radius scale, turn direction and
         * speed, and RGB color.
         */
        private float[] gRad, gAng, gJit, gSize, gPhase, gAlpha, gCx, gCy, gRf, gTurn; private int[] gRgb;
        /**
         * Clef positions as fractions of width and height, plus size factors. Each array needs
         * CLEF_COUNT entries.
         */
        private static final float[] CLEF_X = {0.07f, 0.94f, 0.15f};
        private static final float[] CLEF_Y = {0.55f, 0.33f, 0.88f};
        private static final float[] CLEF_S = {1.0f, 1.15f, 0.8f};

        /* pointer hover position */
        private static float hoverX = -1f, hoverY = -1f; private static boolean hasHover = false;
        /* a move pulse is skipped when it comes both within 50 ms and within
           18dp of the last one, so a fast drag doesn't flood the pulse slots */
        private static long lastMovePulseAt = 0L;
        /**
         * With lastMovePulseAt at 0, the first move pulse always passes the 50 ms test and is
         * never throttled.
         */
        private static float lastMoveX = -1f, lastMoveY = -1f;

        /* Day-based mood (0..1, from ZodiacMood): scales how many stars show,
         * how bright they are, how fast they twinkle and how often meteors
         * come. Rechecked at most once a minute. */
        private static float moodValue = -1f;
        /**
         * Day key of the last computed mood. The mood is recomputed only when the key changes, and
         * -1 means none yet.
         */
        private static long moodDayKey = -1L;
        /**
         * Wall-clock time before which refreshMoodIfNeeded returns at once.
         */
        private static long nextMoodCheckWall = 0L;

        /**
         * 0 means not yet scheduled. The first maybeStartWormhole call only schedules one
         * WORMHOLE_EVERY_MS ahead, so no wormhole appears within the first hour.
         */
        private static long nextWormholeAtWall = 0L;
        private static final long WORMHOLE_EVERY_MS = 60L * 60L * 1000L; // once an hour
        /**
         * Lifetime in uptime ms. drawWormhole fades it in over the first 15% and out over the last
         * 25%.
         */
        private static final long WORMHOLE_MS = 9000L;
        private static boolean wormholeActive = false;
        private static float wormX = 0f, wormY = 0f;
        private static long wormStartAt = 0L;

        private static boolean meteorActive = false;
        /**
         * Velocities are in px per ms, so the head is at start plus v times elapsed ms.
         */
        private static float metX = 0f, metY = 0f, metVX = 0f, metVY = 0f; // px per ms
        private static long meteorStartAt = 0L;
        /**
         * Wall-clock time of the next meteor. 0 means unscheduled.
         */
        private static long nextMeteorAtWall = 0L;
        private static final long METEOR_MS = 900L;

        /**
         * Linear interpolation: k=0 gives a and k=1 gives b. For example, lerp(24000, 5000, 0.6) =
         * 12600.
         */
        private static float lerp(float a, float b, float k) { return a + (b - a) * k; }

        /**
         * Throttled to one check per minute. A negative moodValue means none computed yet and
         * forces a check. If ZodiacMood throws before any mood exists, 0.60 becomes the fallback;
         * a later throw keeps the old value. Because the method is static and cheap, both onDraw
         * and the tick call it.
         */
        private static void refreshMoodIfNeeded() {
            long wall = System.currentTimeMillis();
            if (moodValue >= 0f && wall < nextMoodCheckWall) return;
            nextMoodCheckWall = wall + 60000L;
            try {
                long dk = ZodiacMood.dayKey(wall);
                if (dk != moodDayKey || moodValue < 0f) {
                    moodDayKey = dk;
                    moodValue = ZodiacMood.moodForDay(wall);
                }
            } catch (Throwable t) { if (moodValue < 0f) moodValue = 0.60f; }
        }
        /**
         * These three map mood m onto ranges used by onDraw. With the 0.60 fallback: visible
         * fraction 0.40+0.36=0.76, alpha scale 0.45+0.39=0.84, speed scale 0.65+0.51=1.16.
         */
        private static float moodVisibleFraction() { float m = moodValue < 0f ? 0.60f : moodValue; return 0.40f + 0.60f * m; }
        private static float moodAlphaScale()      { float m = moodValue < 0f ? 0.60f : moodValue; return 0.45f + 0.65f * m; }
        private static float moodSpeedScale()      { float m = moodValue < 0f ? 0.60f : moodValue; return 0.65f + 0.85f * m; }

        /**
         * Launches a wormhole at most once per WORMHOLE_EVERY_MS, placed at random but at least 64
         * dp inside every edge. If the view is not wider and taller than 128 dp, it only
         * reschedules. Scheduling uses wall-clock time, while the start time uses uptime, which is
         * what drawWormhole compares against.
         */
        private void maybeStartWormhole() {
            if (reducedMotion || wormholeActive) return;
            if (getWidth() <= 0 || getHeight() <= 0) return;
            long wall = System.currentTimeMillis();
            if (nextWormholeAtWall == 0L) { nextWormholeAtWall = wall + WORMHOLE_EVERY_MS; return; }
            if (wall < nextWormholeAtWall) return;
            float pad = 64f * density;
            float w = getWidth(), h = getHeight();
            if (w <= 2f * pad || h <= 2f * pad) { nextWormholeAtWall = wall + WORMHOLE_EVERY_MS; return; }
            // Seeded from the current ms, so each launch lands somewhere else.
            Random r = new Random(wall);
            wormX = pad + r.nextFloat() * (w - 2f * pad);
            wormY = pad + r.nextFloat() * (h - 2f * pad);
            wormStartAt = SystemClock.uptimeMillis();
            wormholeActive = true;
            nextWormholeAtWall = wall + WORMHOLE_EVERY_MS;
        }
        /**
         * e is elapsed ms; outside 0..9000 the wormhole switches off. For example, e=900 gives
         * p=0.1 and env=0.667; e=4500 gives env=1; e=8100 gives p=0.9 and env=0.4. Draws a faint
         * outer glow, a smaller core disc, four rings of three 62-degree arcs each, and a centre
         * dot.
         */
        private void drawWormhole(Canvas canvas, long n) {
            if (!wormholeActive) return;
            float e = n - wormStartAt;
            if (e < 0f || e > WORMHOLE_MS) { wormholeActive = false; return; }
            float p = e / WORMHOLE_MS;
            float env = Math.min(1f, p / 0.15f) * Math.min(1f, (1f - p) / 0.25f);
            if (env <= 0f) return;
            float base = 58f * density;
            // One full swirl turn every 3000 ms.
            double swirl = (e / 3000.0) * 6.2831855;

            paint.setColor(Color.argb((int)(0.10f * env * 255), 232, 200, 122));
            canvas.drawCircle(wormX, wormY, base * 1.5f, paint);
            paint.setColor(Color.argb((int)(0.55f * env * 255), 2, 3, 8));
            canvas.drawCircle(wormX, wormY, base * 0.42f, paint);

            canvas.save(); canvas.translate(wormX, wormY);
            for (int i = 0; i < 4; i++) {
                float R = base * (1f - 0.17f * i);
                // Even rings turn with swirl and odd rings the other way at 0.7 speed, with a
                // 47-degree offset per ring. Each ring shrinks by 17% of base, so ring 3 has
                // radius 0.49 base. Ring alpha runs 0.50, 0.42, 0.34, 0.26 times env.
                float rot = (float) Math.toDegrees((i % 2 == 0 ? swirl : -swirl * 0.7)) + 47f * i;
                int a = (int)( (0.50f - 0.08f * i) * env * 255);
                if (a < 0) a = 0;
                paint.setColor(i == 3 ? Color.argb(a, 127, 219, 212) : Color.argb(a, 245, 231, 192));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((2.6f - i * 0.4f) * density);
                for (int k = 0; k < 3; k++)
                    canvas.drawArc(-R, -R, R, R, rot + k * 120f, 62f, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // Style is reset before restore, so the centre dot is filled and drawn without the
            // translation.
            canvas.restore();

            paint.setColor(Color.argb((int)(0.75f * env * 255), 255, 255, 255));
            canvas.drawCircle(wormX, wormY, base * 0.07f, paint);
        }
        /**
         * The first call only sets the next launch time. Later calls wait for that time, then pick
         * a start point, direction and speed from a Random seeded by the time. Higher mood gives
         * shorter gaps: at mood 0.6 the gap is 12600 ms plus up to 11600 ms (12.6 to 24.2 s); at
         * mood 1 it is 5 to 11 s.
         */
        private void maybeStartMeteor() {
            if (reducedMotion || meteorActive) return;
            if (getWidth() <= 0 || getHeight() <= 0) return;
            long wall = System.currentTimeMillis();
            float mood = moodValue < 0f ? 0.60f : moodValue;
            if (nextMeteorAtWall == 0L) {
                Random r = new Random(wall); // seeded off a ms -> non-repeating cadence
                nextMeteorAtWall = wall + (long)(lerp(24000f, 5000f, mood) + r.nextFloat() * lerp(20000f, 6000f, mood));
                return;
            }
            if (wall < nextMeteorAtWall) return;
            float w = getWidth(), h = getHeight();
            Random r = new Random(wall * 31 + 7);
            // Starts between 15% and 85% of the width and between 5% and 50% of the height.
            metX = w * (0.15f + r.nextFloat() * 0.70f);
            metY = h * (0.05f + r.nextFloat() * 0.45f);
            boolean left = r.nextBoolean();
            // Horizontal travel over 900 ms is 32 to 48% of the width. For example, width 1080
            // with a draw of 0.5 gives 432 px, so metVX is plus or minus 0.48 px/ms.
            float speed = w * (0.32f + r.nextFloat() * 0.16f);   // px travelled over the meteor's life
            float slope = (0.38f + r.nextFloat() * 0.25f);       // slope: steep-ish diagonal
            metVX = (left ? speed : -speed) / METEOR_MS;
            // Vertical speed is the travel times a positive slope, so every meteor moves down the
            // screen.
            metVY = (speed * slope) / METEOR_MS;
            meteorStartAt = SystemClock.uptimeMillis();
            meteorActive = true;
            nextMeteorAtWall = wall + (long)(lerp(24000f, 5000f, mood) + r.nextFloat() * lerp(20000f, 6000f, mood));
        }

        /**
         * The head sits at start plus velocity times elapsed ms. The envelope is full after 12% of
         * the life and fades over the last 35%; for example, e=800 gives p=0.889 and env=0.317.
         */
        private void drawMeteor(Canvas canvas, long n) {
            if (!meteorActive) return;
            float e = n - meteorStartAt;
            if (e < 0f || e > METEOR_MS) { meteorActive = false; return; }
            float p = e / METEOR_MS;
            float env = Math.min(1f, p / 0.12f) * Math.min(1f, (1f - p) / 0.35f);
            if (env <= 0f) return;
            float hx = metX + metVX * e, hy = metY + metVY * e;
            // tail: fading dots left behind along the path, farthest first
            for (int i = 9; i >= 1; i--) {
                // Each tail dot sits 26*i ms behind the head along the path. Dot 9 is 234 ms back
                // with fade 0.1, so its alpha factor is 0.45*env*0.01.
                float off = 26f * i;
                float x0 = hx - metVX * off, y0 = hy - metVY * off;
                float fade = 1f - i / 10f;
                paint.setColor(Color.argb(Math.min(255, (int)(0.45f * env * fade * fade * 255)), 245, 231, 192));
                canvas.drawCircle(x0, y0, (fade * 1.5f + 0.6f) * density, paint);
            }
            // A translucent glow disc first, then a smaller head drawn at full envelope alpha.
            paint.setColor(Color.argb(Math.min(255, (int)(0.35f * env * 255)), 255, 255, 255));
            canvas.drawCircle(hx, hy, 4.6f * density, paint);
            paint.setColor(Color.argb(Math.min(255, (int)(env * 255)), 255, 255, 255));
            canvas.drawCircle(hx, hy, 1.9f * density, paint);
        }

        /**
         * Stays 0 until onSizeChanged sees a positive size. onDraw draws nothing while it is 0.
         */
        private int starCount = 0;
        /**
         * Per-star data: position as width and height fractions, radius, twinkle period in ms,
         * phase, base alpha and the rank used for mood culling.
         */
        private float[] fx, fy, baseR, period, phase, baseA, rank;
        private int[] rgb;
        private boolean running = false;

        /**
         * Runs about 25 frames a second. It stops on its next run once running is false, and
         * stopLoop also removes the pending post.
         */
        private final Runnable tick = new Runnable() { public void run() {
            if (!running) return;
            refreshMoodIfNeeded(); maybeStartWormhole(); maybeStartMeteor(); invalidate(); postDelayed(this, 40);
        } };

        StarLayer(Context ctx, boolean reducedMotion) {
            super(ctx);
            this.reducedMotion = reducedMotion;
            this.density = ctx.getResources().getDisplayMetrics().density;
            setClickable(false); setFocusable(false);
        }

        /**
         * Under reduced motion no loop runs; one invalidate draws the frozen frame. A call while
         * already running only asks for a redraw, so the tick is never posted twice.
         */
        void startLoop() {
            if (reducedMotion) { invalidate(); return; }
            if (running) { invalidate(); return; }
            running = true; post(tick);
        }
        void stopLoop() { running = false; removeCallbacks(tick); }

        /**
         * Adds a pulse that brightens and enlarges nearby stars and accents for 950 ms. A move
         * pulse is dropped only when it is both under 50 ms and under 18 dp from the last kept
         * one: a 10 dp step 30 ms later is dropped, but a 20 dp step is kept. When the list is
         * full, the oldest pulses go first, so the new one always fits.
         */
        void addPulse(float x, float y, float strength, boolean move) {
            long now = SystemClock.uptimeMillis();
            if (move) {
                float dx = x - lastMoveX, dy = y - lastMoveY;
                float thr = 18f * density;
                if (now - lastMovePulseAt < 50L && dx * dx + dy * dy < thr * thr) return;
                lastMovePulseAt = now; lastMoveX = x; lastMoveY = y;
            }
            while (pulses.size() >= MAX_PULSES) pulses.remove(0);
            pulses.add(new float[] { x, y, now, strength });
            invalidate();
        }

        /**
         * The hover fields are static, so all instances share one hover point.
         */
        void setHover(float x, float y) { hoverX = x; hoverY = y; hasHover = true; invalidate(); }
        void clearHover() { hasHover = false; invalidate(); }

        /**
         * Rebuilds every per-element array for the new size. Star count scales with area at one
         * star per 16000 px², clamped to 56..96: 720x1280 gives 57, while 1080x2340 gives 157 and
         * is clamped to 96. Fixed seeds make the layout the same on every resize and every
         * instance. Positions are stored as fractions, so only the count and the density-based
         * sizes depend on the size.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            if (w <= 0 || h <= 0) return;
            int target = (int) ((float) w * h / 16000f);
            if (target < 56) target = 56;
            if (target > 96) target = 96;
            starCount = target;
            fx = new float[starCount]; fy = new float[starCount];
            baseR = new float[starCount]; period = new float[starCount];
            phase = new float[starCount]; baseA = new float[starCount];
            rank = new float[starCount];
            rgb = new int[starCount];
            Random r = new Random(20261211L);
            for (int i = 0; i < starCount; i++) {
                fx[i] = r.nextFloat(); fy[i] = r.nextFloat();
                // Radius is 0.7 to 2.0 dp, period 1.5 to 4.2 s and base alpha 0.35 to 0.90. About
                // 15% of the stars take the second color.
                baseR[i] = (0.7f + r.nextFloat() * 1.3f) * density;
                period[i] = 1500f + r.nextFloat() * 2700f;
                phase[i] = r.nextFloat() * 6.2831855f;
                baseA[i] = 0.35f + r.nextFloat() * 0.55f;
                rank[i] = r.nextFloat();
                rgb[i] = (r.nextFloat() < 0.15f) ? 0xE8C87A : 0xFFFFFF;
            }
            // ---- galaxy dust field ----
            // Two galaxies: specks 0..GALAXY_A_SPECKS-1 belong to the larger one,
            // the rest to the smaller one, which turns the other way more slowly.
            gRad  = new float[GALAXY_SPECKS]; gAng = new float[GALAXY_SPECKS];
            gJit  = new float[GALAXY_SPECKS]; gSize = new float[GALAXY_SPECKS];
            gPhase= new float[GALAXY_SPECKS]; gAlpha = new float[GALAXY_SPECKS];
            gCx   = new float[GALAXY_SPECKS]; gCy    = new float[GALAXY_SPECKS];
            gRf   = new float[GALAXY_SPECKS]; gTurn  = new float[GALAXY_SPECKS];
            gRgb  = new int[GALAXY_SPECKS];
            Random gr = new Random(20261212L);
            for (int i = 0; i < GALAXY_SPECKS; i++) {
                if (i < GALAXY_A_SPECKS) { gCx[i]=0.70f; gCy[i]=0.25f; gRf[i]=0.46f; gTurn[i]= 1.0f; }
                else                     { gCx[i]=0.84f; gCy[i]=0.68f; gRf[i]=0.30f; gTurn[i]=-0.66f; }
                int a = i % 2;
                // The 0.72 exponent pushes values toward 1 (0.5 becomes about 0.61), so more
                // specks sit in the outer part. The radius fraction then spans 0.06 to 1.0.
                float x = (float) Math.pow(gr.nextFloat(), 0.72);
                gRad[i]  = 0.06f + x * 0.94f;
                // Even specks start on one arm and odd specks on the opposite arm, pi apart. The
                // angle grows with radius, which winds the arms.
                gAng[i]  = a * 3.1415927f + x * 4.4f;              // loose log-spiral winding
                // Three uniforms summed, centred and divided give a bell-shaped value in -1..1. It
                // is scaled by 0.05 at the centre, rising to 0.15 at the edge.
                gJit[i]  = ((gr.nextFloat() + gr.nextFloat() + gr.nextFloat()) - 1.5f) / 1.5f
                           * (0.05f + x * 0.10f);                   // scatter grows outward
                gSize[i] = (0.9f + gr.nextFloat() * 1.7f) * density;
                gPhase[i]= gr.nextFloat() * 6.2831855f;
                gAlpha[i]= 0.14f + gr.nextFloat() * 0.26f;
                // color by radius: pale core -> cyan/blue mid -> deep blue outer
                float g = gr.nextFloat();
                if (x < 0.30f)      gRgb[i] = (g < 0.55f) ? 0xCFE8FF : (g < 0.80f) ? 0x7FD4EA : 0x11BBCD;
                else if (x < 0.65f) gRgb[i] = (g < 0.50f) ? 0x4D9FFF : (g < 0.80f) ? 0x11BBCD : 0x2E6BE6;
                else                gRgb[i] = (g < 0.50f) ? 0x2E6BE6 : (g < 0.80f) ? 0x1D49B8 : 0x4D9FFF;
            }
            // ---- halftone equalizer bars ----
            eqPhase  = new float[EQ_BARS]; eqSpeed  = new float[EQ_BARS]; eqHeight = new float[EQ_BARS];
            Random er = new Random(20261213L);
            for (int i = 0; i < EQ_BARS; i++) {
                eqPhase[i]  = er.nextFloat() * 6.2831855f;
                eqSpeed[i]  = 0.5f + er.nextFloat() * 0.9f;
                // A bell envelope over the bar index, centred at fraction 0.30 (near bar 8.7 of
                // 29) with width 0.16. Bar 0: x=-1.875, exp gives 0.030, env 0.437. Bar 9: x is
                // about 0.065 and env about 1.0. Heights are 0.35 to 1.0 times env.
                double x = ((i / (float)(EQ_BARS - 1)) - 0.30f) / 0.16f;
                float env = 0.42f + 0.58f * (float) Math.exp(-(x * x));
                eqHeight[i] = (0.35f + er.nextFloat() * 0.65f) * env;
            }
            // Fixed note positions. Both arrays must hold NOTE_COUNT entries.
            noteX = new float[] { 0.14f, 0.86f, 0.22f, 0.80f, 0.58f, 0.38f, 0.93f, 0.06f, 0.68f };
            noteY = new float[] { 0.30f, 0.40f, 0.60f, 0.64f, 0.47f, 0.78f, 0.55f, 0.44f, 0.84f };
            noteScale = new float[NOTE_COUNT]; notePhase = new float[NOTE_COUNT];
            Random nr = new Random(20261214L);
            for (int i = 0; i < NOTE_COUNT; i++) {
                noteScale[i] = 0.80f + nr.nextFloat() * 0.50f;
                notePhase[i] = nr.nextFloat() * 6.2831855f;
            }
            invalidate();
        }

        /** One soft galaxy blob: concentric translucent discs from faint blue
         *  outer arms to a near-white nucleus, squashed into a tilted ellipse. */
        private void drawGalaxyGlow(Canvas canvas, float gcx, float gcy, float size, float weight, float mg) {
            // Scaling y by 0.42 turns each circle into a flat ellipse. Alphas are ints out of 255,
            // e.g. 20*1*0.96, about 19, for the outermost disc, rising toward the nucleus.
            canvas.save();
            canvas.translate(gcx, gcy);
            canvas.scale(1f, 0.42f); // same tilt as the dust specks, so glow + stars agree
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb((int)(20f * weight * mg), 0x1D, 0x49, 0xB8)); canvas.drawCircle(0f, 0f, 1.00f * size, paint); // faintest outer arms
            paint.setColor(Color.argb((int)(28f * weight * mg), 0x2E, 0x6B, 0xE6)); canvas.drawCircle(0f, 0f, 0.66f * size, paint); // blue arms
            paint.setColor(Color.argb((int)(40f * weight * mg), 0x11, 0xBB, 0xCD)); canvas.drawCircle(0f, 0f, 0.40f * size, paint); // vivid cyan band
            paint.setColor(Color.argb((int)(55f * weight * mg), 0x7F, 0xD4, 0xEA)); canvas.drawCircle(0f, 0f, 0.20f * size, paint); // glowing core
            paint.setColor(Color.argb((int)(weight * 72f * mg), 0xE8, 0xF6, 0xFF)); canvas.drawCircle(0f, 0f, 0.085f * size, paint); // bright nucleus
            canvas.restore();
        }

        /** Two slowly turning galaxies: diffuse glow discs first, then
         *  twinkling dust specks on top for the spiral-arm structure.
         *  Reduced motion stops the rotation and twinkle. */
        private void drawGalaxy(Canvas canvas, long n, float w, float h, float mg) {
            // Returns early until onSizeChanged has built the arrays. Galaxy A turns once per 360
            // s. B, at -0.66, turns the other way, about once per 545 s.
            if (gRad == null) return;
            // Galaxy radii use the shorter side of the view.
            float base = Math.min(w, h);
            double turn = reducedMotion ? 0.0 : (n % GALAXY_TURN_MS) * (6.2831855 / GALAXY_TURN_MS);
            // 1) diffuse glow discs + nucleus
            drawGalaxyGlow(canvas, w * 0.70f, h * 0.25f, base * 0.46f, 1.00f, mg);
            drawGalaxyGlow(canvas, w * 0.84f, h * 0.68f, base * 0.30f, 0.85f, mg);
            // 2) sparse dust specks over the glow
            float fadeTop = h * 0.15f;
            for (int i = 0; i < GALAXY_SPECKS; i++) {
                double a = gAng[i] + gTurn[i] * turn;
                float sma = gRf[i] * base, sx = gCx[i] * w, sy = gCy[i] * h;
                float rx = sma * gRad[i], c = (float) Math.cos(a), s = (float) Math.sin(a);
                // The speck sits rx out along angle a, plus jitter at right angles, both scaled by
                // sma. The y offset is squashed by GALAXY_TILT to match the glow.
                float px = sx + rx * c - gJit[i] * s * sma;
                float py = sy + (rx * s + gJit[i] * c * sma) * GALAXY_TILT;
                // Specks in the top 15% of the height fade linearly from full alpha at that line
                // to half alpha at y=0.
                float fade = py < fadeTop ? 0.5f + 0.5f * Math.max(0f, py / fadeTop) : 1f;
                float twinkle = reducedMotion ? 1.0f
                        : 0.82f + 0.18f * (float) Math.sin(gPhase[i] + n / 5200.0 * 6.2831855);
                float alpha = gAlpha[i] * fade * twinkle * mg;
                if (alpha < 0.01f) continue;
                int speckRgb = gRgb[i];
                paint.setColor(Color.argb(Math.min(255, (int)(alpha * 255)),
                        (speckRgb >> 16) & 255, (speckRgb >> 8) & 255, speckRgb & 255));
                canvas.drawCircle(px, py, gSize[i], paint);
            }
        }

        /** Equalizer bars, sine waves, music notes and treble clefs; touch
         *  pulses boost the elements near them. Reduced motion freezes the
         *  breathing but keeps the layout. */
        private void drawMusicAccents(Canvas canvas, long n, float w, float h,
                                      float mg, float speedScale) {
            // Skips until the arrays exist. t is in seconds scaled by mood speed. Bars stand on
            // 47% of the height, each centred in an equal slot and 52% as wide (at least 2 px), up
            // to 27% of the height tall. They are built from stacked segments 1.25% of the height
            // tall with 0.32% gaps.
            if (eqPhase == null) return;
            double t = reducedMotion ? 0.0 : (n / 1000.0) * speedScale;
            float baseY = h * 0.47f;                      // columns stand here and grow up
            float slot  = w / EQ_BARS;
            float bw    = Math.max(2f, slot * 0.52f);
            float maxH  = h * 0.27f;
            float bh    = h * 0.0125f, step = h * 0.0032f;
            int[] colors = {0x11BBCD, 0x2E6BE6, 0x4D9FFF, 0x11BBCD};
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < EQ_BARS; i++) {
                float breathe = reducedMotion ? 0.62f
                    : 0.5f + 0.5f * (float) Math.sin(eqPhase[i] + 6.2831855 * t * eqSpeed[i] / 2.6);
                float cx = slot * i + slot / 2f;
                // Pulse boost is sampled at the bar's mid-height, so a tap near the bar's middle
                // lights it most.
                float probeY = baseY - (eqHeight[i] * maxH) * 0.5f;
                float boost  = pulseBoostAt(cx, probeY, n);
                // Breathing scales the height from 45% to 100%, and the maximum boost of 1.2 adds
                // 66% more.
                float hh = eqHeight[i] * maxH * (0.45f + 0.55f * breathe) * (1f + boost * 0.55f);
                // Column alpha starts at 0.36, rises with boost and is capped at 0.85.
                float col = (0.36f + boost * 0.30f) * mg;
                if (col > 0.85f) col = 0.85f;
                int rgb = colors[i % 4];
                // Segment count is height over segment pitch, floored, with at least one. Example,
                // h=2000: bh=25 and step=6.4 give a 31.4 px pitch, so hh=300 gives 9 segments.
                int seg = Math.max(1, (int)(hh / (bh + step)));
                for (int s = 0; s < seg; s++) {
                    float yy = baseY - s * (bh + step) - bh;
                    // translucent segments with a brighter cap on top
                    boolean top = (s == seg - 1);
                    // Lower segments are dimmer, from 0.75 at the bottom to nearly 1.0. The top
                    // segment's alpha is multiplied by 1.35, capped at 0.9, and uses a fixed
                    // color.
                    float a = (0.75f + 0.25f * (s / (float) seg)) * col;
                    paint.setColor(Color.argb((int)(255 * (top ? Math.min(0.9f, a * 1.35f) : a)),
                                              top ? 0x7F : (rgb >> 16) & 255,
                                              top ? 0xD4 : (rgb >> 8) & 255,
                                              top ? 0xEA : rgb & 255));
                    canvas.drawRect(cx - bw / 2f, yy, cx + bw / 2f, yy + bh, paint);
                }
            }
            // two drifting sine waves plus the wave band at the bottom edge
            drawWave(w, h * 0.500f, h * 0.028f, mg * 0.14f, t, 0.0, canvas);
            drawWave(w, h * 0.545f, h * 0.020f, mg * 0.09f, t, 1.7, canvas);
            drawWaveBand(canvas, n, w, h, mg, t);
            // floating music notes
            for (int i = 0; i < NOTE_COUNT; i++) {
                // Notes breathe between 0.85 and 1.0 with a 6.1 s period. Alpha is mood times 0.30
                // plus boost times 0.35, capped at 0.85. Size grows by up to 48% at maximum boost.
                float br = reducedMotion ? 1f
                        : 0.85f + 0.15f * (float)
                          Math.sin(notePhase[i] + n / 6100.0 * 6.2831855);
                float nx = noteX[i] * w, ny = noteY[i] * h;
                float boost = pulseBoostAt(nx, ny, n);
                float alpha = mg * 0.30f * br + boost * 0.35f;
                if (alpha > 0.85f) alpha = 0.85f;
                drawNote(canvas, nx, ny,
                         density * 14.5f * noteScale[i] * (1f + boost * 0.4f), alpha);
            }
            // treble clefs
            for (int i = 0; i < CLEF_COUNT; i++) {
                // Clef phases are 1.3 rad apart with a 7 s period. Size grows by up to 36% at
                // maximum boost.
                float br = reducedMotion ? 1f
                         : 0.85f + 0.15f * (float)
                           Math.sin(i * 1.3f + n / 7000.0 * 6.2831855);
                float cx = CLEF_X[i] * w, cy = CLEF_Y[i] * h;
                float bst = pulseBoostAt(cx, cy, n);
                float al = (0.26f * mg) * br + bst * 0.35f;
                if (al > 0.85f) al = 0.85f;
                drawClef(canvas, cx, cy,
                         density * 30.0f * CLEF_S[i] * (1f + bst * 0.3f), al);
            }
        }

        /** A row of thin vertical strokes just above the bottom edge whose
         *  heights trace a drifting standing wave; touch pulses stretch them. */
        private void drawWaveBand(Canvas canvas, long n, float w, float h, float mg, double t) {
            // 89 strokes, indices 0 through 88, stand at 98.5% of the height. The envelope sin(pi
            // f)^0.7 is 0 at both ends and 1 in the middle, so the end strokes sit at the 1 px
            // minimum.
            final int SEG = 88;
            float baseY = h * 0.985f;
            float seg   = w / SEG;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, density * 1.3f));
            for (int i = 0; i <= SEG; i++) {
                float f = i / (float) SEG, sx = f * w + seg * 0.5f;
                float env = (float) Math.pow(Math.sin(3.14159265 * f), 0.7);
                // Amplitude reaches 5.2% of the height, modulated by a wave that drifts with t at
                // 1.25 rad per second. The sin(9f) term makes the crests uneven.
                float amp = h * 0.052f * env
                          * (0.55f + 0.45f * (float) Math.sin(6.2831855 * f * 2.2
                                                              - 1.25 * t + 0.7 * Math.sin(f * 9.0)));
                if (amp < 1f) amp = 1f;
                float boost = pulseBoostAt(sx, baseY - amp / 2f, n);
                float col = (0.17f + boost * 0.30f) * mg;
                if (col > 0.60f) col = 0.60f;
                // Every fifth stroke (i%5==4) uses the second color. Boost lengthens a stroke by
                // up to 60%.
                paint.setColor(Color.argb((int)(255 * col), (i % 5 == 4) ? 0x4D : 0x11,
                                          (i % 5 == 4) ? 0x9F : 0xBB, (i % 5 == 4) ? 0xFF : 0xCD));
                canvas.drawLine(sx, baseY, sx, baseY - amp * (1f + boost * 0.5f), paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }

        /** Eighth-note glyph: tilted filled head, straight stem and a curved flag. */
        private void drawNote(Canvas canvas, float x, float y, float size, float alpha) {
            // The head is an oval 0.62 by 0.46 of size, rotated -18 degrees about its centre. The
            // stem rises 1.55 size from the head's right side, and the flag is a quad curve from
            // the stem top ending rx below it.
            if (alpha < 0.01f) return;
            int a = Math.min(255, (int)(255 * alpha));
            paint.setColor(Color.argb(a, 0x9F, 0xDC, 0xF0));
            float rx = size * 0.62f, ry = size * 0.46f;
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(-18f);
            canvas.drawOval(-rx / 2f, -ry / 2f, rx / 2f, ry / 2f, paint);
            canvas.restore();

            float stemX = x + rx * 0.4f;
            float stemTop = y - size * 1.55f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.1f, size * 0.09f));
            canvas.drawLine(stemX, y - ry * 0.2f, stemX, stemTop, paint);

            wavePath.reset();
            wavePath.moveTo(stemX, stemTop);
            wavePath.quadTo(stemX + size * 0.55f, stemTop + size * 0.18f,
                            stemX + size * 0.42f, stemTop + rx);
            canvas.drawPath(wavePath, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /** Soft drifting sine line across the full width. */
        private void drawWave(float w, float baseY, float amp, float mg,
                              double t, double seed, Canvas canvas) {
            // Builds 57 points; the sin(pi f) envelope pins both ends to baseY. There are 1.6
            // cycles across the width, drifting at 0.55 rad per second of t. seed shifts the phase
            // so the two waves differ.
            if (mg < 0.01f) return;
            wavePath.reset();
            final int seg = 56;
            for (int i = 0; i <= seg; i++) {
                float f = (float) i / seg, sx = f * w;
                float env = (float) Math.sin(3.14159265 * f);   // tapered ends
                float sy = baseY + amp * env
                         * (float) Math.sin(f * 6.2831855 * 1.6 - 0.55 * t + seed);
                if (i == 0) wavePath.moveTo(sx, sy); else wavePath.lineTo(sx, sy);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density * 1.6f);
            paint.setColor(Color.argb((int)(255 * mg), 0x11, 0xBB, 0xCD));
            canvas.drawPath(wavePath, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /** Stroked treble-clef glyph built from a few lines, curves, an oval and an arc. */
        private void drawClef(Canvas canvas, float x, float y, float size, float alpha) {
            // Draw order is spine, top swirl, loop oval, lower arc, then bottom curl. top holds
            // y+0.50 size, which is lower on screen because canvas y grows downward, and bot lies
            // above the centre. The round cap is set back to BUTT at the end because the Paint is
            // shared.
            if (alpha < 0.01f) return;
            int a = Math.min(255, (int)(255 * alpha));
            paint.setColor(Color.argb(a, 0x7F, 0xD4, 0xEA));  // #7FD4EA body (glass accent)
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.2f, size * 0.07f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            // spine + top swirl
            float top = y + size * 0.50f, bot = y - size * 0.34f;
            canvas.drawLine(x, top, x, bot, paint);
            wavePath.reset();
            wavePath.moveTo(x, bot);
            wavePath.quadTo(x + size * 0.24f, y - size * 0.58f, x + size * 0.05f, y - size * 0.50f);
            canvas.drawPath(wavePath, paint);
            // loop (open oval) + lower arc
            float bw = size * 0.19f, bh = size * 0.16f, by = y - size * 0.28f;
            canvas.drawOval(x - bw, by, x + bw, y + bh, paint);
            canvas.drawArc(x - bh, y + size * 0.14f, x + bh, y + size * 0.46f, -90f, 300f, false, paint);
            // bottom curl
            wavePath.reset();
            wavePath.moveTo(x, top);
            wavePath.quadTo(x - size * 0.18f, y + size * 0.57f, x - size * 0.20f, y + size * 0.44f);
            canvas.drawPath(wavePath, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
        }

        /** Vinyl record near the top right: halo, body, groove rings, rim,
         *  a slowly rotating sheen, label, center cap and spindle hole. */
        private void drawVinyl(Canvas canvas, long n, float w, float h, float mg) {
            // The record is centred at 78% of the width and 14% of the height, with a radius of
            // 16.5% of the shorter side. The sheen is a 48-degree filled wedge that turns once per
            // 24 s from -0.7 rad; reduced motion holds it at -0.7. The spindle hole uses a fixed
            // alpha of 230, not scaled by mood.
            float dcx = w * 0.78f, dcy = h * 0.14f;
            float r = Math.min(w, h) * 0.165f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb((int)(16f * mg), 0x1D, 0x49, 0xB8));
            canvas.drawCircle(dcx, dcy, r * 1.18f, paint);            // faint halo

            paint.setColor(Color.argb((int)(168f * mg), 0x04, 0x0A, 0x1C));
            canvas.drawCircle(dcx, dcy, r, paint);                      // record body
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, density * 1.1f));
            // static groove rings
            for (int k = 0; k < 7; k++) {
                // Seven rings shrink from 0.94r to 0.55r. Their alpha cycles through 0.10, 0.13
                // and 0.16 times mg.
                float rr = r * (0.94f - k * 0.065f);
                int col = (k % 2 == 0) ? 0x2E6BE6 : 0x11BBCD;
                float al = (0.10f + (k % 3) * 0.030f) * mg;
                paint.setColor(Color.argb((int)(al * 255), (col >> 16) & 255, (col >> 8) & 255, col & 255));
                canvas.drawCircle(dcx, dcy, rr, paint);
            }
            // outer rim
            paint.setColor(Color.argb((int)(0.35f * mg * 255), 0x7F, 0xD4, 0xEA));
            paint.setStrokeWidth(Math.max(1f, density * 1.3f));
            canvas.drawCircle(dcx, dcy, r * 0.995f, paint);
            // one faint sheen wedge, one turn every 24 s
            double a = reducedMotion ? -0.7 : (n % 24000L) * (6.2831855 / 24000.0) - 0.7;
            canvas.save();
            canvas.translate(dcx, dcy); canvas.rotate((float) Math.toDegrees(a));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb((int)(13f * mg), 0xCF, 0xE8, 0xFF));
            canvas.drawArc(-r, -r, r, r, -24f, 48f, true, paint);
            canvas.restore();
            // label, center cap and the hole
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb((int)(150f * mg), 0x0B, 0x3D, 0x91));
            canvas.drawCircle(dcx, dcy, r * 0.34f, paint);
            paint.setColor(Color.argb((int)(110f * mg), 0x7F, 0xD4, 0xEA));
            canvas.drawCircle(dcx, dcy, r * 0.11f, paint);
            paint.setColor(Color.argb(230, 2, 6, 16));
            canvas.drawCircle(dcx, dcy, r * 0.035f, paint);             // spindle hole
        }

        /** Summed tap/touch boost at a point (0..1.2), same falloff as the stars. */
        private float pulseBoostAt(float sx, float sy, long n) {
            // Uses the same envelope as onDraw's star loop. The envelope rises linearly over the
            // first 60 ms, then decays as (1-p)^2 over 950 ms: pe=30 gives 0.469 and pe=475 gives
            // 0.25. Each contribution falls linearly to 0 at 170 dp, and the sum over overlapping
            // pulses is capped at 1.2.
            float radius = 170f * density;
            float boost = 0f;
            for (int j = 0; j < pulses.size(); j++) {
                float[] pu = pulses.get(j);
                float pe = n - pu[2];
                float envp;
                if (pe < 0f || pe > 950f) continue;
                float pp = pe / 950f;
                envp = (1f - pp) * (1f - pp) * Math.min(1f, pe / 60f);
                float dxp = sx - pu[0], dyp = sy - pu[1];
                float dp = (float) Math.sqrt(dxp * dxp + dyp * dyp);
                if (dp < radius) boost += (1f - dp / radius) * envp * pu[3];
            }
            return boost > 1.2f ? 1.2f : boost;
        }

        /**
         * Galaxy, vinyl and music accents come first, so stars, pulse rings, the meteor and the
         * wormhole paint over them. Returns early until onSizeChanged has run.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (starCount == 0 || getWidth() <= 0 || getHeight() <= 0) return;
            refreshMoodIfNeeded();
            // Under reduced motion, n is 0 for every time-based phase in this frame.
            long n = reducedMotion ? 0L : SystemClock.uptimeMillis();
            float w = getWidth(), h = getHeight();
            float radius = 170f * density;
            float mVis = moodVisibleFraction(), mAlpha = moodAlphaScale(), mSpeed = moodSpeedScale();
            // With the 0.84 fallback alpha scale, mg = 0.85+0.15*0.764 = 0.965. At mood 1 the
            // alpha scale is 1.10 and mg reaches 1.0.
            float mg = 0.85f + 0.15f * (mAlpha / 1.10f); // subtle brightness boost, never a full fade
            // cosmic accents are drawn first, behind the stars
            drawGalaxy(canvas, n, w, h, mg);
            drawVinyl(canvas, n, w, h, mg);
            drawMusicAccents(canvas, n, w, h, mg, mSpeed);

            // expire old pulses
            for (int j = pulses.size() - 1; j >= 0; j--)
                if (n - (long) pulses.get(j)[2] > 950L) pulses.remove(j);

            // Stars whose rank is above mVis+0.08 are skipped. Those between mVis and mVis+0.08
            // fade linearly: with mVis 0.76, rank 0.80 gives mvis 0.5.
            for (int i = 0; i < starCount; i++) {
                /* mood: stars with a higher sky-rank fade out as the mood drops,
                   more are revealed as it rises */
                if (rank[i] > mVis + 0.08f) continue;
                float mvis = rank[i] <= mVis ? 1f : 1f - (rank[i] - mVis) / 0.08f;
                float sx = fx[i] * w, sy = fy[i] * h;
                // Twinkle runs from 0.3 to 1.0 with an effective period of period[i]/mSpeed; 3000
                // ms at speed 1.16 gives about 2586 ms.
                double base = reducedMotion ? 0.75
                        : 0.3 + 0.7 * (0.5 + 0.5 * Math.sin(phase[i] + (double) mSpeed * n / period[i] * 6.2831855));

                // Repeats the pulseBoostAt sum inline. Hover then adds up to 0.5 within 80% of the
                // radius (136 dp).
                float boost = 0f;
                for (int j = 0; j < pulses.size(); j++) {
                    float[] p = pulses.get(j);
                    float pe = n - p[2];
                    if (pe < 0f || pe > 950f) continue;
                    float pp = pe / 950f;
                    float env = (1f - pp) * (1f - pp) * Math.min(1f, pe / 60f);
                    float dx = sx - p[0], dy = sy - p[1];
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dist < radius) boost += (1f - dist / radius) * env * p[3];
                }
                if (hasHover) {
                    float hdx = sx - hoverX, hdy = sy - hoverY;
                    float hd = (float) Math.sqrt(hdx * hdx + hdy * hdy);
                    if (hd < radius * 0.8f) boost += (1f - hd / (radius * 0.8f)) * 0.5f;
                }
                if (boost > 1.2f) boost = 1.2f;
                // Alpha is clamped to 0.03..1, so a star that is fading by rank still keeps a
                // faint dot.
                float a = ((float) base * baseA[i] * mAlpha + boost * 0.85f) * mvis;
                if (a > 1f) a = 1f; if (a < 0.03f) a = 0.03f;
                // The maximum boost of 1.2 makes the radius 2.92 times the base.
                float r = baseR[i] * (1f + boost * 1.6f);

                int r8 = (rgb[i] >> 16) & 255, g8 = (rgb[i] >> 8) & 255, b8 = rgb[i] & 255;
                // Three discs per star: a 3.4r halo at 16% alpha, a 1.7r glow at 30%, and the core
                // at full alpha.
                paint.setColor(Color.argb((int)(a * 0.16f * 255), r8, g8, b8));
                canvas.drawCircle(sx, sy, 3.4f * r, paint);
                paint.setColor(Color.argb((int)(a * 0.30f * 255), r8, g8, b8));
                canvas.drawCircle(sx, sy, 1.7f * r, paint);
                paint.setColor(Color.argb((int)(a * 255), r8, g8, b8));
                canvas.drawCircle(sx, sy, r, paint);
            }

            // touch rings (sonar) drawn on top
            paint.setStyle(Paint.Style.STROKE);
            // The outer ring grows from 0.12 to 1.0 of the radius and the inner one from 0.08 to
            // 0.63 over 950 ms. Ring alpha decays as (1-p)^2 times strength, with no fade-in.
            paint.setStrokeWidth(density * 1.6f);
            for (int j = 0; j < pulses.size(); j++) {
                float[] p = pulses.get(j);
                float pe = n - p[2];
                if (pe < 0f || pe > 950f) continue;
                float pp = pe / 950f;
                float env = (1f - pp) * (1f - pp) * p[3];
                if (env < 0.01f) continue;
                paint.setColor(Color.argb((int)(env * 0.42f * 255), 0x11, 0xBB, 0xCD));
                canvas.drawCircle(p[0], p[1], radius * (0.12f + 0.88f * pp), paint);
                paint.setColor(Color.argb((int)(env * 0.55f * 255), 0xE8, 0xF6, 0xFF));
                canvas.drawCircle(p[0], p[1], radius * (0.08f + 0.55f * pp), paint);
            }
            paint.setStyle(Paint.Style.FILL);

            // The meteor and wormhole are drawn last, on top of everything else.
            if (!reducedMotion) drawMeteor(canvas, n);
            if (!reducedMotion) drawWormhole(canvas, n);
        }

        /**
         * Stops the loop so that no tick stays posted after detach.
         */
        @Override protected void onDetachedFromWindow() { stopLoop(); super.onDetachedFromWindow(); }
    }

    /**
     * A Window.Callback that peeks at touch and hover events for the visuals
     * and then always defers to the wrapped callback, so it never consumes,
     * reorders or drops an event.
     */
    private static class PeekCallback implements Window.Callback {
        /**
         * The callback being wrapped. Every Window.Callback method forwards to it.
         */
        private final Window.Callback base;
        /**
         * Target view, swapped by attach. Null turns the peek into a no-op.
         */
        StarfieldView field;
        PeekCallback(Window.Callback base) { this.base = base; }

        /**
         * The visual hook runs first inside a try, so an exception there cannot stop the event.
         * The result always comes from the wrapped callback.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent ev) {
            try { if (field != null && ev != null) field.noteTouch(ev); } catch (Throwable ignored) {}
            return base.dispatchTouchEvent(ev);
        }
        @Override public boolean dispatchGenericMotionEvent(MotionEvent ev) {
            try { if (field != null && ev != null) field.noteGeneric(ev); } catch (Throwable ignored) {}
            return base.dispatchGenericMotionEvent(ev);
        }
        /**
         * The remaining methods pass their arguments straight through and return the wrapped
         * callback's result unchanged.
         */
        @Override public boolean dispatchKeyEvent(KeyEvent e) { return base.dispatchKeyEvent(e); }
        @Override public boolean dispatchKeyShortcutEvent(KeyEvent e) { return base.dispatchKeyShortcutEvent(e); }
        @Override public boolean dispatchTrackballEvent(MotionEvent e) { return base.dispatchTrackballEvent(e); }
        @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent e) { return base.dispatchPopulateAccessibilityEvent(e); }
        @Override public View onCreatePanelView(int featureId) { return base.onCreatePanelView(featureId); }
        @Override public boolean onCreatePanelMenu(int featureId, Menu menu) { return base.onCreatePanelMenu(featureId, menu); }
        @Override public boolean onPreparePanel(int featureId, View v, Menu menu) { return base.onPreparePanel(featureId, v, menu); }
        @Override public boolean onMenuOpened(int featureId, Menu menu) { return base.onMenuOpened(featureId, menu); }
        @Override public boolean onMenuItemSelected(int featureId, MenuItem item) { return base.onMenuItemSelected(featureId, item); }
        @Override public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) { base.onWindowAttributesChanged(attrs); }
        @Override public void onContentChanged() { base.onContentChanged(); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { base.onWindowFocusChanged(hasFocus); }
        @Override public void onAttachedToWindow() { base.onAttachedToWindow(); }
        @Override public void onDetachedFromWindow() { base.onDetachedFromWindow(); }
        @Override public void onPanelClosed(int featureId, Menu menu) { base.onPanelClosed(featureId, menu); }
        @Override public boolean onSearchRequested() { return base.onSearchRequested(); }
        @Override public boolean onSearchRequested(SearchEvent e) { return base.onSearchRequested(e); }
        @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) { return base.onWindowStartingActionMode(callback); }
        @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) { return base.onWindowStartingActionMode(callback, type); }
        @Override public void onActionModeStarted(ActionMode mode) { base.onActionModeStarted(mode); }
        @Override public void onActionModeFinished(ActionMode mode) { base.onActionModeFinished(mode); }
        @Override public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) { base.onProvideKeyboardShortcuts(data, menu, deviceId); }
        @Override public void onPointerCaptureChanged(boolean hasCapture) { base.onPointerCaptureChanged(hasCapture); }
    }
}
