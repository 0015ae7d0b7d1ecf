/*
 * Animates rings that grow from the centre and fade while started. start stamps a start time. Each
 * onDraw derives every ring's radius and alpha from the time since then and schedules the next
 * frame, and stop ends the loop.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rings that spread out from the centre and fade as they grow, while started
 * (the "speaking" ripple around the echo-seeking micro button).
 */
public class WhewView extends View {

    private static final int RING_COLOR = 0xFF3FC1FF;
    private static final int RING_COUNT = 3;
    private static final long PERIOD = 1800;
    private static final long FRAME_MS = 40;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mStarted;
    private long mStartTime;

    public WhewView(Context context) {
        super(context);
        mPaint.setColor(RING_COLOR);
    }

    public WhewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(RING_COLOR);
    }

    public void start() {
        // Calling start while already running keeps the original start time, so the rings don't
        // jump.
        if (!mStarted) {
            mStarted = true;
            mStartTime = System.currentTimeMillis();
            invalidate();
        }
    }

    public void stop() {
        mStarted = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mStarted) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        long elapsed = System.currentTimeMillis() - mStartTime;
        for (int i = 0; i < RING_COUNT; i++) {
            // The rings are offset by a third of the period: at elapsed 0 the fractions are 0, 1/3
            // and 2/3, giving radii of 0, 1/3 and 2/3 of the maximum and alphas of 160, 106 and
            // 53.
            float fraction = ((elapsed + i * PERIOD / RING_COUNT) % PERIOD) / (float) PERIOD;
            mPaint.setAlpha((int) (160 * (1 - fraction)));
            canvas.drawCircle(cx, cy, maxRadius * fraction, mPaint);
        }
        postInvalidateDelayed(FRAME_MS);
    }
}
