/*
 * Draws an animated wave whose level follows a progress percentage. Each onDraw builds a closed
 * path from the bottom edge up through a sine curve and back down, fills it, advances the phase
 * and schedules the next frame, so the wave keeps moving while the view draws. A progress of 0 or
 * a zero width draws nothing and ends the frame loop.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A translucent sine wave filling the view from the bottom up to the crest height set by
 * setProgress (percent of the view height); the wave drifts sideways while it is shown.
 */
public class WaveView extends View {

    private static final int WAVE_COLOR = 0x553FC1FF;
    private static final float PHASE_STEP = 0.08f;
    private static final long FRAME_MS = 40;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private int mProgress;
    private float mPhase;

    public WaveView(Context context) {
        super(context);
        mPaint.setColor(WAVE_COLOR);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(WAVE_COLOR);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (mProgress == 0 || width == 0) {
            return;
        }
        // Measured from the top: progress 30 on a 200-pixel view puts the level at 140, leaving
        // the bottom 60 pixels filled.
        float level = height * (100 - mProgress) / 100f;
        float amplitude = height * 0.05f;
        mPath.reset();
        mPath.moveTo(0, height);
        // Samples every 4 pixels, with one full sine period across the width; the last sample may
        // fall short of the right edge, which the next line reaches.
        for (int x = 0; x <= width; x += 4) {
            // Adding mProgress shifts the starting phase of the sine by that many radians.
            mPath.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / width + mPhase + mProgress));
        }
        mPath.lineTo(width, height);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
        mPhase += PHASE_STEP;
        // Posting the next invalidate from onDraw is what keeps the animation running, one
        // 0.08-radian step every 40 milliseconds.
        postInvalidateDelayed(FRAME_MS);
    }
}
