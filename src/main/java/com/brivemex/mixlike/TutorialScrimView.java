package com.brivemex.mixlike;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A see-through dark curtain laid over the whole view, with rounded windows cut in it and a gold
 * ring drawn around each window.
 * Painted with an EVEN/ODD fill on one path so that a window is a real hole, not a second scrim
 * laid on TOP of one.
 * The hole rectangles are drawn as given, in this view's own coordinates.
 */
public class TutorialScrimView extends View {

    private final Paint dimPaint = new Paint();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<RectF> holes = new ArrayList<RectF>();
    private final float cornerPx;
    private final float ringPx;

    public TutorialScrimView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        cornerPx = 10f * dp;
        ringPx = 3f * dp;
        dimPaint.setColor(Color.argb(186, 0, 0, 0));
        dimPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(Color.parseColor("#D4AF37"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringPx);
    }

    /** Cut rounded windows in the curtain at these rectangles; null or empty cuts none. */
    public void setHoles(List<RectF> newHoles) {
        holes.clear();
        if (newHoles != null) holes.addAll(newHoles);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        path.reset();
        // A full-view rectangle carries the dim; each hole is a contour the EVEN_ODD rule leaves untouched.
        path.addRect(0, 0, w, h, Path.Direction.CW);
        for (RectF hole : holes) {
            path.addRoundRect(hole, cornerPx, cornerPx, Path.Direction.CCW);
        }
        path.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(path, dimPaint);
        // The ring is drawn AFTER the fill, or the curtain would paint straight over it.
        for (RectF hole : holes) {
            canvas.drawRoundRect(hole, cornerPx, cornerPx, ringPaint);
        }
    }
}
