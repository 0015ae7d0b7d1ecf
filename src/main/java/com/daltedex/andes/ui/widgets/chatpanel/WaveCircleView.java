/*
 * Draws a filled circle centred in the view whose radius pulses with values from an
 * IValueProvider. startAnimation posts a runnable on the main looper that polls the provider every
 * 500 ms, clamps the value to the min and max radii, and plays a 300 ms expand to it followed by a
 * 200 ms shrink back to the min. The animators write the radius through CURRENT_RADIUS, whose
 * setter invalidates so onDraw repaints. stopAnimation ends the polling and snaps the radius to
 * the min, where nothing is drawn.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

public class WaveCircleView extends View {
    private static final String TAG = "WaveCircleView";
    private static final int ANIMATION_DURATION_EXPAND = 300;
    private static final int ANIMATION_DURATION_SHRINK = 200;

    /**
     * Routes animator updates through setCurrentRadius so each changed frame value triggers a
     * redraw.
     */
    private static final Property<WaveCircleView, Float> CURRENT_RADIUS =
            new Property<WaveCircleView, Float>(Float.class, "CurrentRadius") {
                @Override
                public Float get(WaveCircleView view) {
                    return view.mCurrentRadius;
                }

                @Override
                public void set(WaveCircleView view, Float value) {
                    view.setCurrentRadius(value);
                }
            };

    private Paint mPaint;
    private float mMaxRadius = 0;
    private float mMinRadius = 0;
    private float mCurrentRadius = 0;
    private int mViewSize = 0;
    private ObjectAnimator mFloatAnimatorExpand;
    private ObjectAnimator mFloatAnimatorShrink;
    private AnimatorSet mAnimatorSet;
    private IValueProvider mValueProvider;
    private Handler mMainLooperHandler;
    private AnimationRunnable mAnimationRunnable;
    private boolean mIsAnimating;

    public WaveCircleView(Context context) {
        super(context);
        init();
    }

    public WaveCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.speaker_button_wave_circle_bg));

        mMainLooperHandler = new Handler(Looper.getMainLooper());
        mAnimationRunnable = new AnimationRunnable();

        mIsAnimating = false;
        setupAnimator();
    }

    private void setupAnimator() {
        // Only durations are fixed here; animateRadius sets start and end values before each wave.
        mFloatAnimatorExpand = ObjectAnimator.ofFloat(this, CURRENT_RADIUS, 0, 0).
                setDuration(WaveCircleView.ANIMATION_DURATION_EXPAND);
        mFloatAnimatorShrink = ObjectAnimator.ofFloat(this, CURRENT_RADIUS, 0, 0).
                setDuration(WaveCircleView.ANIMATION_DURATION_SHRINK);
    }

    public void setValueProvider(IValueProvider valueProvider) {
        mValueProvider = valueProvider;
    }

    public void setMaxRadius(int maxRadius) {
        mMaxRadius = maxRadius;
    }

    public void setMinRadius(int minRadius) {
        mMinRadius = minRadius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width is kept; onDraw uses it for both centre coordinates, so the circle is
        // centred only in a square view.
        mViewSize = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Falls back to the canvas width before the first size change. Integer division gives,
        // e.g., size 101 a centre of 50.
        int view_size = mViewSize > 0 ? mViewSize : canvas.getWidth();
        // Nothing is drawn at or below the min radius, so the rest state after a shrink or stop is
        // invisible.
        if (mCurrentRadius > mMinRadius) {
            canvas.drawCircle(view_size / 2, view_size / 2, mCurrentRadius, mPaint);
        }
    }

    public void startAnimation() {
            TLog.d(TAG, "enableAnimation: mIsAnimating = " + mIsAnimating);
            // The flag stops a second start from creating a parallel polling chain; with no
            // provider nothing starts.
            if (mValueProvider == null || mIsAnimating) {
                return;
            }

            mIsAnimating = true;
            mMainLooperHandler.post(mAnimationRunnable);
    }

    public void stopAnimation() {
        TLog.d(TAG, "disableAnimation: mIsAnimating = " + mIsAnimating);
        if (mIsAnimating) {
            mIsAnimating = false;
            // Drops the pending next poll; a wave already posted will not reschedule because the
            // flag is now false.
            mMainLooperHandler.removeCallbacks(mAnimationRunnable);

            // reset
            cancelAnimation();
            setCurrentRadius(mMinRadius);
        }
    }

    private void setCurrentRadius(float currentRadius) {
        // Equal values skip invalidate to avoid redundant redraws.
        if (mCurrentRadius != currentRadius) {
            mCurrentRadius = currentRadius;
            this.invalidate();
        }
    }

    // Polls the value provider and animates a new wave every 500 ms while animating.
    private class AnimationRunnable implements Runnable {
        @Override
        public void run() {
            // The provider's int is widened to float and clamped in animateRadius.
            animateRadius(mValueProvider.getCurrentRadius());
            if (mIsAnimating) {
                mMainLooperHandler.postDelayed(this, 500);
            }
        }
    }

    private void animateRadius(float targetRadius) {
        // With min 20 and max 80, a provider value of 100 becomes 80. The wave then grows from the
        // current radius to 80 in 300 ms and shrinks to 20 in 200 ms, which fills the 500 ms poll
        // interval.
        if (targetRadius > mMaxRadius) {
            targetRadius = mMaxRadius;
        } else if (targetRadius < mMinRadius) {
            targetRadius = mMinRadius;
        }

        // The same two animators are reused by every set, so the previous set is cancelled before
        // their values are overwritten.
        cancelAnimation();

        mFloatAnimatorExpand.setFloatValues(mCurrentRadius, targetRadius);
        mFloatAnimatorShrink.setFloatValues(targetRadius, mMinRadius);

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playSequentially(mFloatAnimatorExpand, mFloatAnimatorShrink);
        mAnimatorSet.start();
    }

    private void cancelAnimation(){
        long ts = System.currentTimeMillis();
        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            mAnimatorSet.cancel();
        }
        // Logs how many milliseconds the cancel took.
        TLog.pref(TAG, String.format("cancel cost=[%s]", System.currentTimeMillis() - ts));
    }

    public interface IValueProvider {
        /**
         * Get current value which is used as the target radius of the wave.
         */
        int getCurrentRadius();
    }
}
