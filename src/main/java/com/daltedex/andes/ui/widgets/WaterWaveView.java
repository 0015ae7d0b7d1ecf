/*
 * Draws expanding, fading ring outlines centered in the view, driven by a runnable that reposts
 * itself on the main-thread handler every 50 ms while animating. Each tick first ages every ring
 * in the shared list (larger radius, lower alpha, rings at zero alpha dropped), then requests a
 * redraw, then counts ticks and spawns a new ring every eleventh tick while fewer than two exist.
 * onDraw only reads the list, and startAnimation and stopAnimation switch the tick loop on and
 * off.
 */
package com.daltedex.andes.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WaterWaveView extends View {

    /**
     * One runnable instance is kept so that removeCallbacks can cancel exactly the ticks this view
     * posted.
     */
    private AnimationRunnable mAnimationRunnable;
    private Handler mMainLooperHandler;
    /**
     * Counts ticks between ring spawns. It starts at 10 so the very first tick after construction
     * spawns a ring at once; stopAnimation resets it to 0, so after a restart the first ring
     * appears on the eleventh tick, about 500 ms later.
     */
    private int mCount;
    private boolean mIsAnimating;

    private List<Wave> mWaveList;

    /**
     * Alpha subtracted per tick. With the default 5 a ring goes from 155 to 0 in 31 ticks (about
     * 1.55 s) while its radius grows from 300 to 610. The value 5 also selects the fixed starting
     * radius in the runnable.
     */
    private int mDefaultAlphaDecline = 5;

    public WaterWaveView(Context context) {
        super(context);
        init();
    }

    public WaterWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaterWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mWaveList = Collections.synchronizedList(new ArrayList<WaterWaveView.Wave>());
        mMainLooperHandler = new Handler(Looper.getMainLooper());
        mAnimationRunnable = new AnimationRunnable();
        mIsAnimating = false;
        mCount = 10;
    }

    public void setDefaultAlphaDecline(final int alphaDecrease) {
        mDefaultAlphaDecline = alphaDecrease;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mWaveList.size(); i++) {
            Wave wave = mWaveList.get(i);
            canvas.drawCircle(wave.circleX, wave.circleY, wave.radius, wave.paint);
        }
    }

    public void startAnimation() {
        mIsAnimating = true;
        // Removing pending posts first keeps repeated start calls from running two tick chains at
        // double speed.
        mMainLooperHandler.removeCallbacks(mAnimationRunnable);
        mMainLooperHandler.post(mAnimationRunnable);
    }

    public void stopAnimation() {
        mIsAnimating = false;
        mCount = 0;
        // Clearing the list before invalidating makes the next draw erase every ring immediately.
        mWaveList.clear();
        mMainLooperHandler.removeCallbacks(mAnimationRunnable);
        invalidate();
    }

    private Paint initPaint(int alpha, float strokeWidth) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(alpha);
        paint.setColor(getResources().getColor(R.color.startup_wave));
        return paint;
    }

    private class AnimationRunnable implements Runnable {
        @Override
        public void run() {
            flushState();
            invalidate();

            if (mCount < 10) {
                ++mCount;
            } else {
                mCount = 0;
                if (mWaveList.size() < 2) {
                    Wave wave = new Wave();

                    // The starting radius is 300 only when the decline is exactly 5; any other
                    // decline starts the ring at a third of the view width.
                    wave.radius = (mDefaultAlphaDecline == 5) ? 300 : getWidth() / 3;
                    wave.alpha = 155;
                    wave.width = 12;
                    wave.circleX = getWidth() / 2;
                    wave.circleY = getHeight() / 2;
                    wave.paint = initPaint(wave.alpha, wave.width);

                    mWaveList.add(wave);

                }
            }

            // Reposts only while animating; stopAnimation clears the flag and removes pending
            // posts, which ends the chain.
            if (mIsAnimating) {
                mMainLooperHandler.postDelayed(this, 50);
            }
        }
    }

    private void flushState() {
        for (int i = 0; i < mWaveList.size(); i++) {
            Wave wave = mWaveList.get(i);
            // A ring is removed on the tick after its alpha reaches 0; decrementing i keeps the
            // loop from skipping the element that shifted into slot i.
            if (wave.alpha == 0) {
                mWaveList.remove(i);
                i--;
                wave.paint = null;
            } else {

                wave.radius += 10;
                wave.alpha -= mDefaultAlphaDecline;
                // Clamping makes a decline that does not divide 155 evenly still land on exactly
                // 0, which the removal check above relies on.
                if (wave.alpha < 0) {
                    wave.alpha = 0;
                }
                wave.paint.setAlpha(wave.alpha);
                wave.paint.setStrokeWidth(wave.width);
            }
        }
    }

    private class Wave {
        float radius;
        int alpha;
        float width;
        int circleX;
        int circleY;
        Paint paint;

    }

}
