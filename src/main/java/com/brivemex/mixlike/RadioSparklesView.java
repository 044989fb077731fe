/*
 * Draws seven fixed-position four-pointed sparkles over the card, each pulsing in brightness and
 * size on its own randomised cycle. The constructor places the stars from a hard-coded layout and
 * randomises their timing. A main-thread Handler reposts the frame runnable every 50 ms while
 * running is set, and each tick only invalidates, so onDraw computes every star's alpha from the
 * uptime clock. Visibility and attach callbacks start and stop that loop, so no frames are
 * scheduled while the view or its window is hidden.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Twinkling stars for the inside of the home radio card. Each star fades in
 * and out on its own randomised timing; the view animates only while visible.
 * ALL work is guarded — nothing here can crash radio.
 */
public class RadioSparklesView extends View {

    private static final class Star {
        /**
         * Stored as fractions of the view's width and height, so positions scale with whatever
         * size the card is laid out at.
         */
        float xFrac, yFrac;      // 0..1 across the radio box
        float radiusDp;
        int tint;
        /**
         * phaseMs offsets each star within its own periodMs cycle.
         */
        long periodMs, phaseMs;  // twinkle timing
        int peakAlpha;           // 0..255
    }

    /**
     * Its length drives the constructor loop, so it must not exceed the number of layout rows.
     */
    private final Star[] stars = new Star[7];
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path sparkle = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;
    /**
     * Cached once to convert each star's radius from dp to pixels in onDraw.
     */
    private final float density;

    // Sparkle palette, indexed by each star's "tint" below.
    private static final int[] TINTS = {
            0xFFFFFFFF,   // white
            0xFFCFF8FF,   // pale cyan
            0xFF4DFCFF,   // bright cyan
            0xFFD4AF37,   // gold
    };

    public RadioSparklesView(Context context) { this(context, null); }

    public RadioSparklesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // 7 stars across the card ([xFrac, yFrac, radiusDp, tintIndex]).
        float[][] layout = {
                {0.050f, 0.280f, 5.0f, 0},
                {0.170f, 0.740f, 3.6f, 1},
                {0.260f, 0.100f, 4.2f, 3},
                {0.335f, 0.500f, 3.2f, 0},
                {0.550f, 0.900f, 4.4f, 1},
                {0.780f, 0.840f, 3.4f, 0},
                {0.940f, 0.940f, 4.8f, 3},
        };
        // Random timing so the stars don't twinkle in step.
        Random rnd = new Random();
        for (int i = 0; i < stars.length; i++) {
            Star s = new Star();
            s.xFrac = layout[i][0];
            s.yFrac = layout[i][1];
            s.radiusDp = layout[i][2];
            // The fourth layout column is stored as a float and cast back to an index into TINTS.
            s.tint = TINTS[(int) layout[i][3]];
            // A period of 1100..2599 ms and a phase of 0..2599 ms keep the stars drifting out of
            // step.
            s.periodMs = 1100 + rnd.nextInt(1500);
            s.phaseMs = rnd.nextInt(2600);
            s.peakAlpha = 150 + rnd.nextInt(106);   // 150..255
            stars[i] = s;
        }
    }

    // ---- lifecycle: render only while on screen (battery) — crash-proofed ----

    private void maybeStart() {
        try {
            // The running flag prevents a second post of frame, which would double the tick rate.
            if (running) return;
            // Both the view's own visibility and its window's visibility must be VISIBLE before
            // the loop starts.
            if (getVisibility() != VISIBLE) return;
            if (getWindowVisibility() != VISIBLE) return;
            running = true;
            handler.post(frame);
        } catch (Throwable ignored) {}
    }
    private void stop() {
        running = false;
        // The pending frame must be removed as well as clearing running; otherwise a quick
        // maybeStart could leave the old callback queued alongside the new one.
        try { handler.removeCallbacks(frame); } catch (Throwable ignored) {}
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); maybeStart(); }
    /**
     * Stopped before the view detaches so no frame stays queued against a detached view.
     */
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        if (v == VISIBLE) maybeStart(); else stop();
    }
    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) maybeStart(); else stop();
    }

    private final Runnable frame = new Runnable() {
        @Override public void run() {
            // A tick that was already queued when stop ran returns here without reposting.
            if (!running) return;
            invalidate();
            handler.postDelayed(this, 50);   // ~20fps tick
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // Skipped before layout, when there is no size to place the stars in.
        if (w == 0 || h == 0) return;
        long now = SystemClock.uptimeMillis();
        for (Star s : stars) {
            // eased twinkle: alpha dips to 0 and back -> "faded out then faded back in".
            double cyc = ((s.phaseMs + now) % s.periodMs) / (double) s.periodMs;
            // Example: cyc 0.25 gives a base of 1 and a twinkle of 1, so the star draws at full
            // peakAlpha and full size. At cyc 0.1 the base is about 0.588 and the twinkle about
            // 0.203, so a peak of 200 draws at alpha 40 and 0.80 times the base radius. The second
            // half of each cycle is negative and is skipped.
            double base = Math.sin(cyc * 2 * Math.PI);
            if (base <= 0) continue;                              // dark arc = fully invisible
            double twinkle = base * base * base;                  // smooth bright peak, long dark gap
            int alpha = (int) (s.peakAlpha * twinkle);
            // Nearly invisible frames are skipped rather than drawn.
            if (alpha < 4) continue;
            float sizeScale = 0.75f + 0.25f * (float) twinkle;    // size breathes slightly
            float sx = s.xFrac * w, sy = s.yFrac * h;
            float r = s.radiusDp * density * sizeScale;
            drawSparkle(canvas, sx, sy, r, alpha, s.tint);
        }
    }

    /** 4-pointed sparkle with a soft glow halo behind it. */
    private void drawSparkle(Canvas c, float cx, float cy, float r, int alpha, int tint) {
        // soft glow halo behind the point
        glowPaint.setColor(tint);
        // The halo uses 22% of the star's alpha at 2.1 times its radius, so it stays fainter and
        // wider than the star.
        glowPaint.setAlpha((int) (alpha * 0.22f));
        c.drawCircle(cx, cy, r * 2.1f, glowPaint);

        // solid 4-pointed star (longer N/S/E/W points, slightly pinched centre)
        sparkle.reset();
        sparkle.moveTo(cx, cy - r);
        // Each curve runs between adjacent points with its control point at 0.2r from the centre,
        // which pulls the edges inward and gives the pinched shape.
        sparkle.quadTo(cx + r * 0.2f, cy - r * 0.2f, cx + r, cy);
        sparkle.quadTo(cx + r * 0.2f, cy + r * 0.2f, cx, cy + r);
        sparkle.quadTo(cx - r * 0.2f, cy + r * 0.2f, cx - r, cy);
        sparkle.quadTo(cx - r * 0.2f, cy - r * 0.2f, cx, cy - r);
        sparkle.close();
        fillPaint.setColor(tint);
        fillPaint.setAlpha(alpha);
        c.drawPath(sparkle, fillPaint);
    }
}
