/*
 * Draws up to three concentric filled circles from the outside in: shadow, border, then the main
 * colour. Each layer with a positive width shrinks the radius by that width, so each ring shows
 * only as a band of that width. Every setter stores its values and calls invalidate to redraw.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle of one colour, optionally ringed by a border and by an outer shadow ring.
 */
public class CircleView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor;
    private int mBorderColor;
    private int mBorderWidth;
    private int mShadowColor;
    private int mShadowWidth;

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setBoderColor(int color, int width) {
        mBorderColor = color;
        mBorderWidth = width;
        invalidate();
    }

    public void setShadowColor(int color, int width) {
        mShadowColor = color;
        mShadowWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centred in the view; the radius is half the smaller side, so a non-square view still
        // gets a round circle.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (mShadowWidth > 0) {
            mPaint.setColor(mShadowColor);
            canvas.drawCircle(cx, cy, radius, mPaint);
            // For a 100x80 view with shadow 4 and border 2, the radii are 40 for the shadow, 36
            // for the border and 34 for the fill.
            radius -= mShadowWidth;
        }
        if (mBorderWidth > 0) {
            mPaint.setColor(mBorderColor);
            canvas.drawCircle(cx, cy, radius, mPaint);
            radius -= mBorderWidth;
        }
        mPaint.setColor(mColor);
        // Clamped at 0 when the ring widths exceed the radius. Colours left unset stay 0, which
        // draws transparent.
        canvas.drawCircle(cx, cy, Math.max(radius, 0), mPaint);
    }
}
