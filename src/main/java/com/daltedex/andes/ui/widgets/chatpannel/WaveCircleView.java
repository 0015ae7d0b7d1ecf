/*
 * Draws a ripple circle whose radius follows samples from an IValueProvider. Once started, a
 * runnable on the main looper pulls a sample every 50 ms and passes it to animateRadius. For
 * samples above the current radius, animateRadius plays a 50 ms grow to the clamped sample
 * followed by a 600 ms shrink back to the minimum, using an ObjectAnimator on a custom property.
 * The property setter stores the radius and invalidates the view, and onDraw paints the circle
 * only while it exceeds the minimum radius.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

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

import com.daltedex.walkietalkie.R;

/**
 * 水波纹动画效果
 * <p/>
 * 每50ms获取一次值
 */
public class WaveCircleView extends View {

    private float mMaxRadius = 0;
    private float mMinRadius = 0;
    private float mCurrentRadius = 0;
    private Paint mPaint;
    private IValueProvider mValueProvider;
    private Handler mMainLooperHandler;
    private AnimationRunnable mAnimationRunnable;
    private boolean mIsAnimating;
    /**
     * Starts as an empty set so the isRunning check works on the first sample; each new ripple
     * replaces it.
     */
    private AnimatorSet mAnimatorSet = new AnimatorSet();
    private int mViewSize = 0;

    /**
     * Lets ObjectAnimator reach the private radius accessors directly; each animated frame goes
     * through setCurrentRadius, which invalidates the view.
     */
    private static final Property<WaveCircleView, Float> CURRENT_RADIUS =
            new Property<WaveCircleView, Float>(Float.class, "CurrentRadius") {
                @Override
                public Float get(WaveCircleView view) {
                    return view.getCurrentRadius();
                }

                @Override
                public void set(WaveCircleView view, Float value) {
                    view.setCurrentRadius(value);
                }
            };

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
    }


    public void setValueProvider(IValueProvider valueProvider) {
        this.mValueProvider = valueProvider;
    }

    public void setMaxRadius(int radius) {
        this.mMaxRadius = radius;
    }

    public void setMinRadius(int radius) {
        this.mMinRadius = radius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewSize = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewSize = 0;
        if(mViewSize > 0){
            viewSize = mViewSize;
        }else {
            viewSize = canvas.getWidth();
        }
        if (mCurrentRadius > mMinRadius) {
            // The circle is centred at half the view's width on both axes, so it sits in the
            // middle only when the view is square.
            canvas.drawCircle((viewSize / 2), (viewSize / 2), mCurrentRadius, mPaint);
        }
    }

    /**
     * Does nothing without a provider, so setValueProvider must be called first.
     */
    public void startAnimation() {
        if (mValueProvider != null) {
            mIsAnimating = true;
            mMainLooperHandler.post(mAnimationRunnable);
        }
    }

    /**
     * Clears the flag as well as the queued post, so a runnable that is already executing does not
     * reschedule itself; an animator set in progress still finishes.
     */
    public void stopAnimation() {
        mIsAnimating = false;
        mMainLooperHandler.removeCallbacks(mAnimationRunnable);
    }

    private float getCurrentRadius() {
        return mCurrentRadius;
    }

    private void setCurrentRadius(float radius) {
        this.mCurrentRadius = radius;
        invalidate();
    }

    /**
     * Example with a min of 180 px and a max of 240 px: from a radius of 0, a sample of 260 clamps
     * to 240, grows to 240 in 50 ms and shrinks to 180 over 600 ms. A sample of 200 that arrives
     * once the radius has shrunk to 210 is ignored.
     */
    private void animateRadius(float radius) {
        if (radius <= mCurrentRadius) {
            //当前获取的 radius 不进行绘图
            //环形大小只可以放大，不可以缩小
            return;
        }

        if (radius > mMaxRadius) {
            radius = mMaxRadius;
        } else if (radius < mMinRadius) {
            radius = mMinRadius;
        }

        if (radius == mCurrentRadius) {
            //没必要更新
            return;
        }

        // Cancelling leaves the radius where the old set stopped, and the new grow starts from
        // that value, so the circle does not jump.
        if (mAnimatorSet.isRunning()) {
            //如果没有执行完，立即取消
            mAnimatorSet.cancel();
        }

        //通过ObjectAnimator.ofFloat设置动画
        ObjectAnimator animatorFrom2Max = ObjectAnimator.ofFloat(this,
                CURRENT_RADIUS, getCurrentRadius(), radius).setDuration(50);
        ObjectAnimator animatorMax2Min = ObjectAnimator.ofFloat(this,
                CURRENT_RADIUS, radius, mMinRadius).setDuration(600);

        //设置不同动画之间的动画关系：当前动画完成后，开始另一个动画
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playSequentially(animatorFrom2Max, animatorMax2Min);
        mAnimatorSet.start();

    }

    //每50ms 获取一次需要的半径
    private class AnimationRunnable implements Runnable {

        @Override
        public void run() {
            //尝试动画执行
            animateRadius(mValueProvider.getCurrentRadius());
            if (mIsAnimating) {
                //继续进行下一次的判断
                mMainLooperHandler.postDelayed(this, 50);
            }
        }
    }

    public interface IValueProvider {
        int getCurrentRadius();
    }


}
