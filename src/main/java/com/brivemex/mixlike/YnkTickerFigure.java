/*
 * Draws a waving cartoon figure entirely from Canvas primitives, with every coordinate a fraction
 * of the current width W and height H. startWave posts a Runnable on the main-thread Handler that
 * advances phase and invalidates every 66 ms. onDraw reads phase to set the raised arm's swing
 * angle. stopWave, also called on detach, cancels the Runnable and resets phase so the arm redraws
 * at rest. onDraw paints back to front, so later shapes cover earlier ones, and all strokes share
 * one Paint whose colour and width each step sets before drawing.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ynk — the cheerful flat-illustration ticker. A custom View drawn with paths
 * so no bitmap is needed: shirt, gold lapels and tie, dark glasses and a gentle
 * wave animation of one arm.
 *
 * The geometry is expressed in fractions of the view size so it scales with the
 * size the view is given in the layout.
 */
public class YnkTickerFigure extends View {

    /**
     * One fill Paint per colour is built once in init and reused by every onDraw; only strokePaint
     * is changed while drawing.
     */
    private final Paint goldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint skinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shirtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lensPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards against a second post of tick: two queued copies would each reschedule themselves and
     * double the wave speed.
     */
    private boolean waving = false;
    /**
     * Input in radians to Math.sin for the swing angle; it grows by 0.45 per tick without bound
     * and returns to 0 only in stopWave.
     */
    private float phase = 0f;

    public YnkTickerFigure(Context context) { super(context); init(); }

    public YnkTickerFigure(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        goldPaint.setColor(getResources().getColor(R.color.gold));
        goldPaint.setStyle(Paint.Style.FILL);
        skinPaint.setColor(getResources().getColor(R.color.ynk_skin));
        skinPaint.setStyle(Paint.Style.FILL);
        sheenPaint.setColor(getResources().getColor(R.color.ynk_skin_sheen));
        sheenPaint.setStyle(Paint.Style.FILL);
        shirtPaint.setColor(getResources().getColor(R.color.ynk_shirt));
        shirtPaint.setStyle(Paint.Style.FILL);
        hairPaint.setColor(getResources().getColor(R.color.ynk_hair));
        hairPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(getResources().getColor(R.color.bg));
        darkPaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(getResources().getColor(R.color.white));
        whitePaint.setStyle(Paint.Style.FILL);
        lensPaint.setColor(getResources().getColor(R.color.white));
        lensPaint.setStyle(Paint.Style.FILL);
        // Must follow setColor, which replaces the alpha too; 38 of 255 leaves the lens about 15%
        // opaque.
        lensPaint.setAlpha(38); // a touch of glass tint
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void startWave() {
        if (waving) return;
        waving = true;
        handler.post(tick);
    }

    public void stopWave() {
        waving = false;
        // Removing the pending tick stops the loop at once rather than waiting for run to see
        // waving false.
        handler.removeCallbacks(tick);
        // With phase 0 the swing angle is 0, so the redraw shows the arm at its resting, upright
        // position.
        phase = 0f;
        invalidate();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!waving) return;
            // At 0.45 rad per tick and one tick every 66 ms, a full swing cycle takes about
            // 2π/0.45 ≈ 14 ticks, roughly 0.92 s.
            phase += 0.45f;
            invalidate();
            handler.postDelayed(this, 66);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops rescheduling once the view leaves the window, so the main Handler no longer keeps
        // redrawing a detached view.
        stopWave();
    }

    /** Draw one arm as a tapered stroke (shirt sleeve, cuff, skin hand). */
    private void drawArm(Canvas c, float sx, float sy, float hx, float hy, float w) {
        // sleeve, then cuff, then skin hand, all progressing shoulder→hand
        float mx = sx + (hx - sx) * 0.38f, my = sy + (hy - sy) * 0.38f;       // sleeve/cuff split
        // Split points at 38% and 50% of the shoulder-to-hand line: shirt sleeve up to the first,
        // a gold cuff between them, skin for the rest; e.g. with sx=0 and hx=100 the cuff spans x
        // 38 to 50.
        float mx2 = sx + (hx - sx) * 0.5f, my2 = sy + (hy - sy) * 0.5f;
        // Overwrites strokePaint's colour and width, so any caller that draws strokes afterwards
        // must set both again, as onDraw does.
        strokePaint.setColor(getResources().getColor(R.color.ynk_shirt));
        strokePaint.setStrokeWidth(w * 1.18f);
        c.drawLine(sx, sy, mx, my, strokePaint);
        strokePaint.setColor(getResources().getColor(R.color.gold));
        strokePaint.setStrokeWidth(w * 1.18f);
        c.drawLine(mx, my, mx2, my2, strokePaint);
        strokePaint.setColor(getResources().getColor(R.color.ynk_skin));
        strokePaint.setStrokeWidth(w);
        c.drawLine(mx2, my2, hx, hy, strokePaint);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        final float W = getWidth(), H = getHeight();
        // Before layout the view can be 0 in either dimension; nothing is drawn then.
        if (W <= 0 || H <= 0) return;

        final float cx = W * 0.36f;             // torso centre, shifted left so the arm has room
        // Math.max sets a floor of 2 px; the same floor pattern on later strokes and dots keeps
        // them visible in a very small view.
        final float aw = Math.max(2f, H * 0.085f);   // arm width

        // ===== left arm — behind the shirt, static =====
        float shx = cx - W * 0.325f, shy = H * 0.585f;
        // Drawn first so the shirt path painted next covers its shoulder end; the hand hangs down
        // to 0.96H.
        drawArm(c, shx, shy, cx - W * 0.27f, H * 0.96f, aw);

        // ===== shirt V + neck (skin) + gold tie =====
        // neck
        c.drawRect(new RectF(cx - W * 0.065f, H * 0.42f, cx + W * 0.065f, H * 0.58f), skinPaint);
        // shirt
        Path shirt = new Path();
        // The hem sits at 1.02H, just past the bottom edge, so clipping leaves no gap under the
        // shirt.
        shirt.moveTo(cx - W * 0.315f, H * 1.02f);
        shirt.lineTo(cx - W * 0.335f, H * 0.6f);
        shirt.quadTo(cx - W * 0.33f, H * 0.535f, cx - W * 0.24f, H * 0.53f);   // left collar
        shirt.lineTo(cx + W * 0.24f, H * 0.53f);                                  // collar gap
        shirt.quadTo(cx + W * 0.33f, H * 0.535f, cx + W * 0.335f, H * 0.6f);
        shirt.lineTo(cx + W * 0.315f, H * 1.02f);
        shirt.close();
        c.drawPath(shirt, shirtPaint);
        // lapels (gold V)
        strokePaint.setColor(getResources().getColor(R.color.gold));
        strokePaint.setStrokeWidth(Math.max(1f, H * 0.02f));
        c.drawLine(cx - W * 0.322f, H * 0.615f, cx - W * 0.245f, H * 0.552f, strokePaint);
        c.drawLine(cx + W * 0.245f, H * 0.552f, cx + W * 0.322f, H * 0.615f, strokePaint);
        // tie (gold, vertical) + V-shaped knot
        strokePaint.setStrokeWidth(Math.max(1.1f, H * 0.024f));
        c.drawLine(cx - W * 0.075f, H * 0.545f, cx, H * 0.605f, strokePaint);
        c.drawLine(cx, H * 0.605f, cx + W * 0.075f, H * 0.545f, strokePaint);
        strokePaint.setStrokeWidth(Math.max(1f, H * 0.02f));
        c.drawLine(cx, H * 0.605f, cx, H * 1.0f, strokePaint);
        // buttons
        c.drawCircle(cx, H * 0.74f, Math.max(0.9f, H * 0.016f), goldPaint);
        c.drawCircle(cx, H * 0.9f, Math.max(0.9f, H * 0.016f), goldPaint);
        // watch (gold ring)
        float wx = cx + W * 0.17f, wy = H * 0.76f;
        strokePaint.setStrokeWidth(Math.max(1f, H * 0.018f));
        c.drawCircle(wx, wy, H * 0.075f, strokePaint);
        c.drawCircle(wx, wy, H * 0.036f, strokePaint);
        c.drawCircle(wx, wy, Math.max(0.8f, H * 0.012f), goldPaint);

        // ===== right arm — animated wave =====
        float shoulderX = cx + W * 0.325f, shoulderY = H * 0.585f; // shoulder
        // Forearm length L scales with H only, so the wave's reach does not follow W.
        float L = H * 0.34f;                                   // forearm length
        // sin(phase) lies in [-1,1], so scaling by 0.55 keeps the swing within about ±31.5°.
        double a = Math.sin(phase) * 0.55;                     // swing angle (rad)
        // At a=0 the hand sits 0.18L right of the shoulder and L above it; at a=0.55, sin≈0.52 and
        // cos≈0.85, so it moves about 0.52L further right and drops to about 0.85L above.
        float ex = shoulderX + (float) (L * Math.sin(a)) + L * 0.18f; // hand x (sway + slight outward offset)
        float ey = shoulderY - (float) (L * Math.cos(a));             // hand y (raised above the shoulder)
        // Drawn after the shirt so the raised arm lies over it; the head drawn below still covers
        // any overlap.
        drawArm(c, shoulderX, shoulderY, ex, ey, aw);
        // palm (rounded sheen dot)
        c.drawCircle(ex, ey, aw * 0.85f, sheenPaint);

        // ===== head =====
        float hcx = cx, heady = H * 0.07f, headW = W * 0.4f;
        RectF headRect = new RectF(hcx - headW / 2, heady, hcx + headW / 2, H * 0.49f);
        c.drawOval(headRect, skinPaint);
        // hair (close-cropped dark cap + a front lift)
        Path hair = new Path();
        // hair dome
        hair.arcTo(new RectF(hcx - W * 0.205f, H * 0.065f, hcx + W * 0.205f, H * 0.4f), 180f, 180f);
        // arcTo from 180° sweeping 180° traces the top half of the oval, and close adds the chord,
        // giving a dome whose flat base lies at the oval's middle, 0.2325H.
        hair.close();
        c.drawPath(hair, hairPaint);
        Path fringe = new Path();
        fringe.moveTo(hcx - W * 0.03f, H * 0.075f);
        // heady is 0.07H, so this point lies just inside the head oval's top while the tip at
        // 0.028H pokes above it.
        fringe.lineTo(hcx + W * 0.05f, heady);
        fringe.lineTo(hcx + W * 0.01f, H * 0.028f);
        fringe.close();
        c.drawPath(fringe, hairPaint);

        // brows
        strokePaint.setColor(getResources().getColor(R.color.ynk_hair));
        strokePaint.setStrokeWidth(Math.max(1.3f, H * 0.032f));
        c.drawLine(hcx - W * 0.155f, H * 0.238f, hcx - W * 0.04f, H * 0.218f, strokePaint);
        c.drawLine(hcx + W * 0.04f, H * 0.218f, hcx + W * 0.155f, H * 0.238f, strokePaint);

        // ===== dark-frame glasses =====
        float gw = W * 0.175f, gy = H * 0.255f, gb = H * 0.35f, bridge = W * 0.025f;
        RectF leftLens = new RectF(hcx - gw, gy, hcx - bridge, gb);
        RectF rightLens = new RectF(hcx + bridge, gy, hcx + gw, gb);
        // The translucent lens fills go down first and the dark frames are stroked afterwards, so
        // the frames sit on top of the tint.
        c.drawRoundRect(leftLens, H * 0.025f, H * 0.025f, lensPaint);
        c.drawRoundRect(rightLens, H * 0.025f, H * 0.025f, lensPaint);
        strokePaint.setColor(getResources().getColor(R.color.bg));
        strokePaint.setStrokeWidth(Math.max(1.2f, H * 0.028f));
        c.drawRoundRect(leftLens, H * 0.025f, H * 0.025f, strokePaint);
        c.drawRoundRect(rightLens, H * 0.025f, H * 0.025f, strokePaint);
        // bridge and temples out to the head edge
        float barY = H * 0.278f;
        c.drawLine(hcx - bridge, barY, hcx + bridge, barY, strokePaint);
        // Temples run from the head oval's side at headW/2 to each lens's outer edge at gw, both
        // measured from hcx.
        c.drawLine(hcx - headW / 2, barY, hcx - gw, barY, strokePaint);
        c.drawLine(hcx + gw, barY, hcx + headW / 2, barY, strokePaint);
        // eyes behind the lenses
        float eyeR = Math.max(0.9f, H * 0.016f);
        // Drawn after the frames, the pupils at ±0.1W fall inside each lens, which spans 0.025W to
        // 0.175W from centre.
        c.drawCircle(hcx - W * 0.1f, H * 0.302f, eyeR, darkPaint);
        c.drawCircle(hcx + W * 0.1f, H * 0.302f, eyeR, darkPaint);

        // ===== smile (warm white U) =====
        Path smile = new Path();
        // Sweeping from 0° to 180° goes clockwise on screen through the oval's bottom, so closing
        // the path with the chord forms a U that is filled white and then outlined.
        smile.arcTo(new RectF(hcx - W * 0.115f, H * 0.365f, hcx + W * 0.115f, H * 0.475f), 0f, 180f);
        smile.close();
        c.drawPath(smile, whitePaint);
        strokePaint.setColor(getResources().getColor(R.color.bg));
        strokePaint.setStrokeWidth(Math.max(1f, H * 0.02f));
        c.drawPath(smile, strokePaint);
    }
}
