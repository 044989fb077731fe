/*
 * Draws three faint, slowly drifting wave lines whose height swells and shrinks over time, and
 * only while playback is on. A Runnable that reposts itself invalidates the view every 40 ms;
 * syncLoop starts or stops it whenever playing, attachment or window visibility change, so no
 * frames are queued while nothing can be seen. Each frame is computed from the uptime clock alone,
 * so the wave shape depends on the time and not on how many frames have run.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Soft animated waves for the radio screen: a light layered sine field with a
 * slow amplitude breath.
 */
public class RadioWavesView extends View {
    private static final int LINES = 3;
    /**
     * 40 ms between frames gives 25 redraws per second.
     */
    private static final long FRAME_MS = 40L;

    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();

    private boolean playing = false;
    private boolean attached = false;
    private boolean windowVisible = true;
    /**
     * True while a frame is queued; it stops syncLoop from posting a second loop alongside the
     * first.
     */
    private boolean looping = false;

    private final Runnable frame = new Runnable() {
        @Override public void run() {
            // The loop ends itself once the conditions lapse, clearing looping so that a later
            // syncLoop can start it again.
            if (!shouldRun()) {
                looping = false;
                return;
            }
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public RadioWavesView(Context c) {
        super(c);
        init();
    }

    public RadioWavesView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    private void init() {
        float d = getResources().getDisplayMetrics().density;

        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(7f * d);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);
        // The wide, nearly transparent glow is drawn under the thin line to soften its edge; both
        // widths scale with screen density so they look the same on any display.
        glowPaint.setColor(Color.argb(12, 255, 255, 255));

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f * d);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.argb(34, 255, 255, 255));

        setClickable(false);
        setFocusable(false);
    }

    public void setPlaying(boolean on) {
        // The same value still resyncs, since attachment or window visibility may have changed
        // since the loop was last checked.
        if (on == playing) {
            syncLoop();
            return;
        }
        playing = on;
        // GONE takes the view out of layout while stopped; shouldRun also checks visibility, so
        // the loop can only run once this line has made the view VISIBLE.
        setVisibility(playing ? VISIBLE : GONE);
        syncLoop();
    }

    private boolean shouldRun() {
        return playing && attached && windowVisible && getVisibility() == VISIBLE;
    }

    /**
     * Starts the wave loop only while the view can actually be seen, and
     * stops it otherwise.
     */
    private void syncLoop() {
        if (shouldRun() && !looping) {
            looping = true;
            post(frame);
        } else if (!shouldRun() && looping) {
            removeCallbacks(frame);
            looping = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        syncLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // attached is cleared before syncLoop so the queued frame is removed while the view is
        // being detached.
        attached = false;
        syncLoop();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == VISIBLE;
        syncLoop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is zero, and drawing would divide by a zero wavelength in
        // buildWavePath.
        if (w <= 0 || h <= 0) return;

        double t = SystemClock.uptimeMillis() / 1000.0;
        // breath moves between 0.70 and 1.00, so for h = 300 the base amplitude ranges from about
        // 6.7 to 9.6 px.
        double breath = 0.85 + Math.sin(t * 0.8975979010256552) * 0.15;
        double baseAmp = h * 0.032 * breath;

        for (int i = 0; i < LINES; i++) {
            // Lines sit at 40%, 53% and 66% of the height; lower lines have longer waves, slower
            // motion (a cycle of 9, 11.5 and 14 s) and smaller amplitude (100%, 85% and 70%).
            double baseY = h * (0.40 + i * 0.13);
            double wavelength = w * (0.85 + i * 0.12);
            double theta = t * ((Math.PI * 2.0) / (9.0 + i * 2.5)) + i * 1.7;
            double amp = baseAmp * (1.0 - i * 0.15);
            buildWavePath(w, baseY, wavelength, theta, amp);
            canvas.drawPath(wavePath, glowPaint);
            canvas.drawPath(wavePath, linePaint);
        }
    }

    private void buildWavePath(int w, double baseY, double wavelength, double theta, double amp) {
        wavePath.reset();
        double k = (Math.PI * 2.0) / wavelength;
        // Sample spacing grows with width but never drops below 6 px: for w = 1080 the step is 12,
        // and the loop runs one step past w so the line reaches the right edge.
        int step = Math.max(6, w / 90);
        for (int x = 0; x <= w + step; x += step) {
            // A second sine at 2.63 times the spatial frequency and 35% of the amplitude breaks up
            // the plain sine shape.
            double y = baseY
                + Math.sin((x * k) + theta) * amp
                + Math.sin((x * k * 2.63) + theta * 1.7) * amp * 0.35;
            if (x == 0) wavePath.moveTo(x, (float) y);
            else wavePath.lineTo(x, (float) y);
        }
    }
}
