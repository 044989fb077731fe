/*
 * Draws an animated music visualizer made of a backdrop, a title or a spinning record, and a row
 * of equalizer bars. The backdrop is either a crossfade between two motivation images or a
 * twinkling star field with a ringed planet. While playing, a runnable calls invalidate every 50
 * ms. Each onDraw smooths the current level into pulseSmooth, and that value drives the title
 * scale and the clef boost. The level comes from setLiveLevels, or from a synthetic beat when the
 * level is negative. Rotation angles advance once per draw, and only while playing. The star
 * arrays and the bar gradient exist only after onSizeChanged, and the draw helpers skip or fall
 * back until then.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Every draw helper shares the one paint object. Each helper therefore sets its style and shader
 * before drawing, because the previous helper may have left STROKE or a gradient set.
 */
public class VisualizerView extends View {

    public static final int MODE_PARTY      = 0;
    public static final int MODE_MOTIVATION = 1;
    public static final int MODE_PLANET     = 2;

    private static final int   BARS  = 18;
    private static final int   STARS = 80;
    /**
     * At one frame per 50 ms the view redraws about 20 times per second while playing.
     */
    private static final int   FRAME_MS = 50;

    private final Paint paint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fadePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect    = new RectF();
    /**
     * dstRect is reused for every bitmap destination so that no rectangle is allocated per frame.
     */
    private final RectF dstRect = new RectF();

    private boolean playing = false;
    /**
     * These three angles only change inside onDraw while playing. Pausing freezes the planet
     * spokes, the ring and the sparkle in place.
     */
    private float   angle   = 0f;
    private float   ringAngle    = 0f;
    private float   sparkleAngle = 0f;
    /**
     * startMs is set on the first play and never reset. The time t used for the stars, the beat
     * and the bars therefore keeps running in wall-clock time across pauses.
     */
    private long    startMs = 0;

    /**
     * The view only checks these bitmaps with isRecycled and never recycles them itself. The
     * caller keeps ownership.
     */
    private Bitmap motivationA = null, motivationB = null;
    private Bitmap planetClef  = null;
    private int    backdropMode  = MODE_PLANET;
    private long   motivationSince = 0;
    private LinearGradient barGradient;

    private String   titleText  = null;
    /**
     * titleLines is a cache. setTitle clears it, and drawTitle rebuilds it whenever it is null or
     * the view width differs from titleLayoutW.
     */
    private String[] titleLines = null;
    private float    titleSize  = 0f;
    private int      titleLayoutW = 0;

    // level in 0..1; a negative level means a synthetic beat is used instead
    private float    liveLevel = -1f;
    /**
     * The array is kept by reference, so its values are read fresh on every draw. Each value is
     * clamped to 0..1 in drawBars.
     */
    private float[]  liveBars  = null;

    /**
     * pulseSmooth is the smoothed level, updated once per draw. barSmooth holds one smoothed value
     * per bar and is used only for live bars.
     */
    private float pulseSmooth = 0f;
    private final float[] barSmooth = new float[BARS];
    /**
     * These arrays stay null until the first onSizeChanged, and drawStars returns early while they
     * are null.
     */
    private float[] starX, starY, starPhase, starPeriod, starMaxA, starR;

    /**
     * The runnable reposts itself every FRAME_MS. Once playing turns false, the next run returns
     * without reposting, which ends the chain.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };
    /**
     * This flag keeps at most one repost chain alive, so starting twice never doubles the frame
     * rate.
     */
    private boolean frameLoopRunning = false;

    public VisualizerView(Context c) { super(c); }
    public VisualizerView(Context c, AttributeSet a) { super(c, a); }

    public void setPlaying(boolean p) {
        // Repeating the same state does nothing, so repeated calls cannot stack frame loops.
        if (p == playing) return;
        playing = p;
        if (playing) {
            if (startMs == 0) startMs = System.currentTimeMillis();
            invalidate();
            startFrameLoop();
        } else {
            stopFrameLoop();
        }
    }

    /**
     * The loop is not started when it is already running or when the view is not playing.
     */
    private void startFrameLoop() {
        if (frameLoopRunning || !playing) return;
        frameLoopRunning = true;
        postDelayed(frameRunnable, FRAME_MS);
    }
    private void stopFrameLoop() {
        frameLoopRunning = false;
        // removeCallbacks drops a pending post, so the loop stops at once instead of after one
        // more frame.
        removeCallbacks(frameRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removes the pending callback, so the loop has to be restarted here if the view
        // is still playing.
        if (playing) startFrameLoop();
    }
    @Override
    protected void onDetachedFromWindow() {
        stopFrameLoop();
        super.onDetachedFromWindow();
    }

    /**
     * The clef is drawn only in planet mode, centred on the planet.
     */
    public void setPlanetClef(Bitmap clef) { planetClef = clef; invalidate(); }

    /**
     * Motivation mode needs both bitmaps to be present and not recycled. Otherwise no backdrop is
     * drawn at all in that mode.
     */
    public void setMotivationBackdrops(Bitmap a, Bitmap b) {
        motivationA = a; motivationB = b;
        invalidate();
    }

    /** Any mode other than MODE_MOTIVATION falls back to MODE_PLANET. */
    public void setBackdropMode(int mode) {
        // For example MODE_PARTY (0), or any unknown value, becomes MODE_PLANET.
        int m = (mode == MODE_MOTIVATION) ? MODE_MOTIVATION : MODE_PLANET;
        if (m != backdropMode) {
            backdropMode = m;
            // Entering motivation mode restarts the crossfade cycle at zero, so image B starts
            // fully transparent.
            if (m == MODE_MOTIVATION) motivationSince = System.currentTimeMillis();
            invalidate();
        }
    }

    /** Sets the title; null or blank text removes it. */
    public void setTitle(String title) {
        // The trimmed text is what gets compared and stored, so changing " Song " to "Song" counts
        // as no change.
        String t = (title == null || title.trim().isEmpty()) ? null : title.trim();
        if (t == null && titleText == null) return;
        if (t != null && t.equals(titleText)) return;
        titleText = t;
        titleLines = null;
        // Resetting the pulse makes a new title appear at its unscaled size.
        pulseSmooth = 0f;
        invalidate();
    }

    /** Feeds live audio levels; a negative level switches to the synthetic beat. */
    public void setLiveLevels(float level, float[] eqBars) {
        liveLevel = level;
        liveBars  = eqBars;
        // While paused, new levels are stored but no redraw is requested.
        if (playing) invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The gradient runs from the top of the view (gold) to the bottom (red). Bars sit at the
        // bottom, so short bars show mostly red and taller bars reach toward gold.
        barGradient = new LinearGradient(0, 0, 0, h,
                Color.parseColor("#D4AF37"), Color.parseColor("#E5383B"),
                Shader.TileMode.CLAMP);
        // fixed seed keeps the star field identical between layouts
        starX = new float[STARS]; starY = new float[STARS];
        starPhase = new float[STARS]; starPeriod = new float[STARS];
        starMaxA = new float[STARS]; starR = new float[STARS];
        // Stars are placed by fractions of w and h, so a new size rescales the same pattern.
        Random rnd = new Random(1234);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < STARS; i++) {
            starX[i] = rnd.nextFloat() * w;
            starY[i] = rnd.nextFloat() * h;
            starPhase[i] = rnd.nextFloat() * (float) (Math.PI * 2);
            // Twinkle periods range from 1.6 to 4.2 s, peak alpha from 110 to 255, and radius from
            // 0.8 to 2.2 dp converted to pixels.
            starPeriod[i] = 1.6f + rnd.nextFloat() * 2.6f;
            starMaxA[i] = 110 + rnd.nextInt(146);
            starR[i] = (0.8f + rnd.nextFloat() * 1.4f) * density;
        }
    }

    /** Shrinks the text size until the title fits in two lines; otherwise ellipsizes the second line. */
    private void layoutTitle(int width) {
        // titleLines is cleared first, so any early return leaves no title to draw.
        titleLines = null;
        titleLayoutW = width;
        if (titleText == null || titleText.isEmpty() || width <= 0) return;
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Sizes scale with the width. At width 1000 the text may span 900 px, and the size goes
        // from 88 down toward 42.
        float maxW = width * 0.90f;
        float maxSize = width * 0.088f;
        float minSize = width * 0.042f;
        String[] words = titleText.split("\\s+");
        // Each try is 10% smaller: 88, 79.2, 71.3, 64.2, 57.7, 52.0, 46.8, 42.1. The first size
        // that wraps into two lines or fewer wins.
        for (float sz = maxSize; sz >= minSize; sz *= 0.90f) {
            titlePaint.setTextSize(sz);
            List<String> lines = wrapWords(words, maxW);
            if (lines.size() <= 2) {
                titleLines = lines.toArray(new String[0]);
                titleSize = sz;
                return;
            }
        }
        // If nothing fits, the exact minimum size is used. Lines from the third on are joined onto
        // the second line, and that line is ellipsized.
        titlePaint.setTextSize(minSize);
        List<String> lines = wrapWords(words, maxW);
        if (lines.size() > 2) {
            StringBuilder rest = new StringBuilder(lines.get(1));
            for (int i = 2; i < lines.size(); i++) rest.append(' ').append(lines.get(i));
            lines.set(1, ellipsize(rest.toString(), maxW));
            while (lines.size() > 2) lines.remove(2);
        }
        titleLines = lines.toArray(new String[0]);
        titleSize = minSize;
    }

    /**
     * Words wrap greedily at titlePaint's current text size, so the caller must set the size
     * first.
     */
    private List<String> wrapWords(String[] words, float maxW) {
        List<String> lines = new ArrayList<>();
        String cur = "";
        for (String w : words) {
            String test = cur.isEmpty() ? w : cur + " " + w;
            if (titlePaint.measureText(test) <= maxW) {
                cur = test;
            } else {
                if (!cur.isEmpty()) lines.add(cur);
                // A single word wider than maxW still becomes its own line without being broken,
                // so a line can overflow maxW.
                cur = w;
            }
        }
        if (!cur.isEmpty()) lines.add(cur);
        return lines;
    }

    /**
     * Characters are dropped one at a time until the text plus an ellipsis fits. At least one
     * character is always kept, so a very narrow width can still overflow.
     */
    private String ellipsize(String s, float maxW) {
        if (titlePaint.measureText(s) <= maxW) return s;
        String cur = s;
        while (cur.length() > 1 && titlePaint.measureText(cur + "\u2026") > maxW) {
            cur = cur.substring(0, cur.length() - 1);
        }
        return cur + "\u2026";
    }

    /** Draws the title with a backing plate, layered depth shading and a pulse-driven scale. */
    private void drawTitle(Canvas canvas, int w, int h, float yFraction) {
        // The title is laid out again whenever the width changes, because every size and wrap
        // depends on it.
        if (titleLines == null || titleLayoutW != w) layoutTitle(w);
        if (titleLines == null || titleLines.length == 0) return;

        titlePaint.setTextSize(titleSize);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // Lines are spaced 1.18× the text size apart, and each baseline sits 0.85× the size below
        // the top of its line.
        float lineH = titleSize * 1.18f;
        float block = titleLines.length * lineH;
        float cx = w * 0.5f;
        float cy = h * yFraction;
        float top = cy - block / 2f;

        float maxLw = 0f;
        for (String ln : titleLines) maxLw = Math.max(maxLw, titlePaint.measureText(ln));
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(70, 0, 0, 0));
        // The translucent plate adds 22 px on each side and reaches 0.42× the text size above the
        // text block.
        rect.set(cx - maxLw / 2f - 22, top - titleSize * 0.42f,
                     cx +maxLw / 2f + 22, top + block + 10);
        canvas.drawRoundRect(rect, 18f, 18f, paint);

        // The text grows by up to 6% at full pulse. The translate–scale–translate sequence keeps
        // it centred on (cx, cy).
        float scale = 1f + pulseSmooth * 0.06f;
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(scale, scale);
        canvas.translate(-cx, -cy);

        // dark layers offset downwards give the text an extruded look
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setShadowLayer(10f, 0f, 8f, Color.argb(200, 0, 0, 0));
        int[] shades = { 0xFF2A0513, 0xFF3D0A1E, 0xFF5B1039 };
        for (int s = 0; s < shades.length; s++) {
            titlePaint.setColor(shades[s]);
            // The first, darkest layer sits deepest. At size 60 the offsets are 8.1, 5.4 and 2.7
            // px.
            float off = (shades.length - s) * titleSize * 0.045f;
            for (int i = 0; i < titleLines.length; i++) {
                canvas.drawText(titleLines[i], cx, top + i * lineH + titleSize * 0.85f + off, titlePaint);
            }
        }

        titlePaint.setColor(Color.parseColor("#D4AF37"));
        for (int i = 0; i < titleLines.length; i++) {
            canvas.drawText(titleLines[i], cx, top + i * lineH + titleSize * 0.85f, titlePaint);
        }
        // The shadow is cleared and the canvas restored so the scale and shadow do not leak into
        // the drawing that follows.
        titlePaint.clearShadowLayer();
        canvas.restore();
    }

    /** 50 s cycle: fade in over 20 s, hold 5 s, fade out over 20 s, stay hidden 5 s. */
    private float motivationAlpha(long now) {
        long cyc = 50000L;
        // The time is taken modulo 50 s. For example, 10 s gives alpha 0.5, and 35 s also gives
        // 0.5 while fading out.
        long t = (now - motivationSince) % cyc;
        // The remainder is negative if the clock reads earlier than motivationSince. It is shifted
        // back into 0..50 s.
        if (t < 0) t += cyc;
        if (t < 20000L) return t / 20000f;
        if (t < 25000L) return 1f;
        if (t < 45000L) return 1f - (t - 25000L) / 20000f;
        return 0f;
    }

    private void drawBackdropImage(Canvas canvas, int w, int h, Bitmap bmp, int alpha) {
        if (bmp == null || bmp.isRecycled()) return;
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        if (bw <= 0 || bh <= 0) return;
        // The image is scaled to fit inside the view and centred. For example, a 500×500 image in
        // a 1000×2000 view gets s=2 and fills y 500..1500.
        float s = Math.min(w / (float) bw, h / (float) bh);
        int dw = (int) (bw * s), dh = (int) (bh * s);
        dstRect.set((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f);
        fadePaint.setAlpha(alpha);
        canvas.drawBitmap(bmp, null, dstRect, fadePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        // t is in seconds since startMs.
        float t = (System.currentTimeMillis() - startMs) / 1000f;

        // fast attack, slow release
        float level = (liveLevel >= 0f) ? liveLevel : steadyBeat(t);
        // The level is smoothed once per draw. Rising from 0 to 1 gives 0.55 after one frame, and
        // falling from 1 to 0 gives 0.82 after one frame.
        if (level > pulseSmooth) pulseSmooth += (level - pulseSmooth) * 0.55f;
        else                     pulseSmooth += (level - pulseSmooth) * 0.18f;

        boolean planet = (backdropMode == MODE_PLANET);

        // Image A is drawn opaque, and image B is faded over it with the cycle alpha.
        if (backdropMode == MODE_MOTIVATION && motivationA != null && !motivationA.isRecycled()
                && motivationB != null && !motivationB.isRecycled()) {
            drawBackdropImage(canvas, w, h, motivationA, 255);
            float a = motivationAlpha(System.currentTimeMillis());
            if (a > 0f) drawBackdropImage(canvas, w, h, motivationB, (int)(a * 255));
            // darkening overlay keeps the foreground readable
            paint.setStyle(Paint.Style.FILL); paint.setShader(null);
            paint.setColor(Color.argb(150, 13, 4, 9));
            canvas.drawRect(0, 0, w, h, paint);
        } else if (planet) {
            drawStars(canvas, w, h, t);
            drawPlanet(canvas, w, h, t);
        }

        // In planet mode the title sits at 68% of the height, below the planet centred at 27%. The
        // record is drawn only when there is no title and the view is not in planet mode.
        if (titleText != null) {
            drawTitle(canvas, w, h, planet ? 0.68f : 0.42f);
        } else if (!planet) {
            drawVinyl(canvas, w, h, t);
        }

        // Bars may reach 16% of the height in planet mode and 30% otherwise.
        drawBars(canvas, w, h, t, planet ? 0.16f : 0.30f);

        // The angles advance per draw rather than per elapsed time. At one draw per 50 ms, angle
        // turns 80° per second, and extra invalidate calls make it turn faster.
        if (playing) {
            angle = (angle + 4f) % 360f;
            ringAngle = (ringAngle + 0.4f) % 360f;
            sparkleAngle = (sparkleAngle + 1.2f) % 360f;
        }
    }

    /** Synthetic beat with a 0.6 s period: quick rise, slow squared decay, range 0.25..1. */
    private float steadyBeat(float t) {
        // At t=0.3 s, f=0.5, so env=1−0.32/0.82≈0.61. Squared that is 0.372, which gives
        // 0.25+0.279≈0.53. The peak of 1 comes at f=0.18.
        float phase = t / 0.6f;
        float f = phase - (float) Math.floor(phase);
        float env;
        if (f < 0.18f) env = f / 0.18f;
        else env = 1f - (f - 0.18f) / 0.82f;
        env = env * env;
        return 0.25f + 0.75f * env;
    }

    private void drawStars(Canvas canvas, int w, int h, float t) {
        if (starX == null) return;
        paint.setStyle(Paint.Style.FILL); paint.setShader(null);
        for (int i = 0; i < STARS; i++) {
            double s = Math.sin(2 * Math.PI * t / starPeriod[i] + starPhase[i]);
            // The twinkle factor ranges from 0.2 to 1. A sine value of 0 gives 0.2+0.8×0.25=0.4 of
            // the star's peak alpha.
            float tw = 0.2f + 0.8f * (float) Math.pow(s * 0.5 + 0.5, 2);
            paint.setColor(Color.argb((int)(starMaxA[i] * tw), 255, 255, 255));
            canvas.drawCircle(starX[i], starY[i], starR[i], paint);
        }
    }

    /** Draws half of the tilted planet ring so the planet body can sit between the two halves. */
    private void drawRingHalf(Canvas canvas, float cx, float cy, float pr,
                              float startDeg, float sweep, int alpha) {
        // The ring is drawn in a rotated space squashed to 30% height, with radius 1.32× the
        // planet radius. Sweeping 180..360 draws the far half and 0..180 the near half.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(ringAngle);
        canvas.scale(1f, 0.30f);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3.5f);
        paint.setColor(Color.argb(alpha, 191, 239, 255));
        float r = pr * 1.32f;
        canvas.drawArc(-r, -r, r, r, startDeg, sweep, false, paint);
        canvas.restore();
    }

    private void drawPlanet(Canvas canvas, int w, int h, float t) {
        float cx = w * 0.5f, cy = h * 0.27f;
        // The radius is limited by both width and height, so the planet fits in either
        // orientation.
        float r = Math.min(w * 0.32f, h * 0.25f);
        if (r <= 0) return;

        paint.setStyle(Paint.Style.FILL); paint.setShader(null);

        // Two faint halos are drawn first so that the body covers their centres.
        paint.setColor(Color.argb(28, 94, 227, 216));
        canvas.drawCircle(cx, cy, r * 1.45f, paint);
        paint.setColor(Color.argb(20, 94, 227, 216));
        canvas.drawCircle(cx, cy, r * 1.25f, paint);

        // back half of the ring, behind the planet
        drawRingHalf(canvas, cx, cy, r, 180, 180, 120);
        paint.setColor(Color.parseColor("#29A5B9"));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.parseColor("#2BD6E3"));
        canvas.drawCircle(cx, cy, r * 0.82f, paint);

        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
        float[] lf = {0.92f, 0.76f, 0.62f, 0.50f};
        int[] la = {70, 50, 70, 50};
        for (int i = 0; i < lf.length; i++) {
            paint.setColor(Color.argb(la[i], 255, 255, 255));
            canvas.drawCircle(cx, cy, r * lf[i], paint);
        }

        canvas.save();
        canvas.translate(cx, cy);
        // The spokes, the end dot and the highlight arc are drawn in a space rotated by angle, so
        // they all turn together.
        canvas.rotate(angle);
        paint.setColor(Color.argb(70, 255, 255, 255));
        paint.setStrokeWidth(3f);
        for (int i = 0; i < 6; i++) {
            // Six spokes are drawn every 60°, each from 0.44r to 0.9r.
            double a = (float) Math.toRadians(i * 60);
            canvas.drawLine((float) Math.cos(a) * r * 0.44f, (float) Math.sin(a) * r * 0.44f,
                    (float) Math.cos(a) * r * 0.90f, (float) Math.sin(a) * r * 0.90f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 255, 255, 255));
        // The dot lies on the local x axis at the spoke tips, so it rides around with the
        // rotation.
        canvas.drawCircle(r * 0.90f, 0, 5f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(120, 255, 255, 255));
        paint.setStrokeWidth(9f);
        canvas.drawArc(-r, -r, r, r, angle, 70, false, paint);
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#0B2233"));
        canvas.drawCircle(cx, cy, r * 0.38f, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
        paint.setColor(Color.argb(90, 191, 239, 255));
        canvas.drawCircle(cx, cy, r * 0.38f, paint);

        // front half of the ring, over the planet
        drawRingHalf(canvas, cx, cy, r, 0, 180, 210);

        // sparkle travelling along the ring: point on the flattened ellipse, rotated by ringAngle
        double sa = Math.toRadians(sparkleAngle);
        float px = (float) Math.cos(sa) * r * 1.32f;
        float py = (float) Math.sin(sa) * r * 1.32f * 0.30f;
        // This applies the same rotation as canvas.rotate(ringAngle) in drawRingHalf, so the
        // sparkle stays exactly on the drawn ring.
        double ra = Math.toRadians(ringAngle);
        float sxp = (float) (px * Math.cos(ra) - py * Math.sin(ra)) + cx;
        float syp = (float) (px * Math.sin(ra) + py * Math.cos(ra)) + cy;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(70, 255, 255, 255));
        canvas.drawCircle(sxp, syp, 7f, paint);
        paint.setColor(Color.argb(255, 255, 255, 255));
        canvas.drawCircle(sxp, syp, 3f, paint);

        if (planetClef != null && !planetClef.isRecycled()) {
            // At full pulse the clef is 30% taller and lifts by 5% of r. For r=200 that gives
            // clefH=156 and a lift of 10 px.
            float boost = 1f + pulseSmooth * 0.30f;
            float clefH = r * 0.60f * boost;
            // The width follows the bitmap's aspect ratio.
            float clefW = planetClef.getWidth() * clefH / planetClef.getHeight();
            float jump = pulseSmooth * r * 0.05f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb((int)(30 + pulseSmooth * 40), 94, 227, 216));
            // The halo behind the clef grows half as much as the clef does, and its alpha rises
            // from 30 to 70 with the pulse.
            canvas.drawCircle(cx, cy - jump, r * 0.45f * (1f + (boost - 1f) * 0.5f), paint);
            dstRect.set(cx - clefW / 2f, cy - clefH / 2f - jump,
                    cx + clefW / 2f, cy + clefH / 2f - jump);
            canvas.drawBitmap(planetClef, null, dstRect, null);
        }
    }

    private void drawVinyl(Canvas canvas, int w, int h, float t) {
        float cx = w * 0.5f, cy = h * 0.40f;
        // The record is centred at 40% of the height, with radius min(0.30w, 0.34h).
        float r = Math.min(w * 0.30f, h * 0.34f);

        paint.setStyle(Paint.Style.FILL); paint.setShader(null);
        paint.setColor(Color.argb(110, 0, 0, 0));
        canvas.save();
        // The shadow is offset 7 px right and 9 px down, and squashed to 82% like the record so
        // they match.
        canvas.translate(cx + 7, cy + 9); canvas.scale(1f, 0.82f);
        canvas.drawCircle(0, 0, r, paint);
        canvas.restore();

        canvas.save();
        // The record is squashed vertically to 82% to look tilted.
        canvas.translate(cx, cy); canvas.scale(1f, 0.82f); canvas.rotate(angle);
        paint.setColor(Color.parseColor("#1A0A10")); canvas.drawCircle(0, 0, r, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
        float[] lf = {0.88f, 0.72f, 0.58f, 0.46f}; int[] la = {70, 50, 70, 50};
        for (int i = 0; i < lf.length; i++) {
            paint.setColor(Color.argb(la[i], 255, 255, 255));
            canvas.drawCircle(0, 0, r * lf[i], paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#D4AF37")); canvas.drawCircle(0, 0, r * 0.30f, paint);
        paint.setColor(Color.parseColor("#0D0409")); canvas.drawCircle(0, 0, r * 0.055f, paint);
        canvas.restore();

        // static highlight arc on the record
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(6f);
        paint.setColor(Color.argb(40, 255, 255, 255));
        // The highlight's oval uses the same 0.82 squash as the record but is not rotated, so it
        // stays fixed.
        canvas.drawArc(cx - r, cy - r * 0.82f, cx + r, cy + r * 0.82f, 200, 70, false, paint);
    }

    private void drawBars(Canvas canvas, int w, int h, float t, float maxFrac) {
        float barMax = h * maxFrac;
        // Each bar gets an equal slot, and the bar fills 58% of it, centred. At w=1080 the slot is
        // 60 px and the bar 34.8 px, with 12.6 px on each side.
        float slot = (float) w / BARS;
        float barWidth = slot * 0.58f;
        float bottom = h - 6;

        for (int i = 0; i < BARS; i++) {
            float amp;
            if (liveBars != null && i < liveBars.length) {
                float rawLive = Math.max(0f, Math.min(1f, liveBars[i]));
                // Live bars rise with factor 0.6 and fall with 0.3 per draw. They are then mapped
                // to 0.10..1, so a silent bar keeps 10% height.
                if (rawLive > barSmooth[i]) barSmooth[i] += (rawLive - barSmooth[i]) * 0.60f;
                else                   barSmooth[i] += (rawLive - barSmooth[i]) * 0.30f;
                amp = 0.10f + barSmooth[i] * 0.90f;
            } else {
                // no live data: two overlapping sine waves
                float v1 = (float) Math.sin(t * 2.4f + i * 0.55f) * 0.5f + 0.5f;
                float v2 = (float) Math.sin(t * 4.1f + i * 1.27f) * 0.5f + 0.5f;
                amp = 0.22f + 0.78f * (0.7f * v1 + 0.3f * v2);
            }
            // Every bar is at least 6 px tall, even at zero amplitude.
            float bh = Math.max(6f, barMax * amp);
            float left = i * slot + (slot - barWidth) / 2f;

            paint.setStyle(Paint.Style.FILL); paint.setShader(null);
            paint.setColor(Color.argb(90, 0, 0, 0));
            // The bar's shadow is offset 3 px right and 4 px down, and it is drawn before the
            // gradient bar so the bar covers it.
            rect.set(left + 3, bottom - bh + 4, left + barWidth + 3, bottom + 4);
            canvas.drawRoundRect(rect, 4f, 4f, paint);

            paint.setShader(barGradient);
            rect.set(left, bottom - bh, left + barWidth, bottom);
            canvas.drawRoundRect(rect, 4f, 4f, paint);
            paint.setShader(null);
        }
    }
}
