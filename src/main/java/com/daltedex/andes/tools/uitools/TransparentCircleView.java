/*
 * Renders a RelativeLayout as a circle: each dispatchDraw clips the canvas to the largest circle
 * that fits the view, fills that circle with the paint colour, then draws the children inside the
 * same clip, so anything outside the circle is never drawn.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout shown as a circle: it fills a circle with its colour and clips its children
 * to that circle, leaving the corners transparent.
 */
public class TransparentCircleView extends RelativeLayout {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();

    public TransparentCircleView(Context context) {
        super(context);
    }

    public TransparentCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-dimension keeps the circle inside the view; a 200 by 120 view gets
        // radius 60.
        float radius = Math.min(cx, cy);
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip is undone after the children are drawn so it does not affect anything the
        // caller draws next.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        // The fill goes before the children so they appear on top of it.
        canvas.drawCircle(cx, cy, radius, mPaint);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
