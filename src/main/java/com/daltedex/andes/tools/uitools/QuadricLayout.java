/*
 * Plays a looping fountain of short text labels. A repeating view Animation on the layout itself
 * walks through a fixed list of strings and adds one label as a child TextView about once per
 * second. Each label gets its own ValueAnimator, which moves it along a curved path from near the
 * centre toward the left or right edge while changing its alpha and scale, then removes it from
 * the layout. A shared streak counter picks the side for each label, so labels do not pile onto
 * one side. startPlayAnimation and stopPlayAnimation control only the emitter; labels already
 * launched finish their own flight.
 */
package com.daltedex.andes.tools.uitools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.util.Random;

/**
 * 一个用于显示直线二次运动轨迹的ViewGroup
 * 初始化后添加了一个播放动画的间接类 {@link #FountainAnimation} 方便控制播放
 */
public class QuadricLayout extends RelativeLayout{
    /**
     * 单侧最大出现的元素数量
     */
    private static final int MAX_ONE_SIDE_COUNT = 3;
    /**
     * 出现位置随机范围限制 Fraction
     */
    private static final float MAX_FRACTION = 0.4f;

    /**
     * The label texts are read only once, when the class is first initialised, through the
     * application context, so that context must already exist by then, and the stored strings are
     * never re-read afterwards.
     */
    private static final String[] ANIMATION_CONTENT = new String[] {
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_1),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_2),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_3),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_4),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_5),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_6),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_7),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_8),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_9),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_10),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_11),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_12),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_13),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_14),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_15),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_16),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_17),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_18),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_19),
            TPApplication.getAppContext().getString(R.string.custom_emoji_message_20)
    };

    /**
     * Side streak shared by all labels: negative values count consecutive left launches, positive
     * values count consecutive right launches, and zero occurs only before the first label.
     */
    private int mCurrentOneSideCount;
    /**
     * Flight paths span the screen width rather than this view's measured width; mHeight, which
     * setHeight can change, only decides how low a label ends up.
     */
    private int mWidth = ScreenSizeUtil.getScreenSize().widthPixels;
    private int mHeight = DimentionUtil.getDimenPixel(R.dimen.quadric_layout_height);

    public QuadricLayout(Context context) {
        super(context);
    }

    public QuadricLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuadricLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void startPlayAnimation() {
        FountainAnimation animation = new FountainAnimation(ANIMATION_CONTENT);
        // With the 20 strings this gives 20000 ms per cycle, so the emitter releases roughly one
        // label per second.
        animation.setDuration(ANIMATION_CONTENT.length * 1 * 1000);
        animation.setInterpolator(new LinearInterpolator());
        // -1 equals Animation.INFINITE, so the cycle restarts until stopPlayAnimation clears it.
        animation.setRepeatCount(-1);
        startAnimation(animation);
    }
    public void stopPlayAnimation() {
        clearAnimation();
    }
    public void addItem(String itemText) {
        TextView tv = getBasicTextView(itemText);
        // Wrap-content params only give the TextView its size; the update listener then sets its
        // on-screen position through setX and setY.
        addView(tv, getRandomLayoutParams());
        Animator set = getAnimator(tv);
        set.setInterpolator(new AccelerateInterpolator());
        // Removing each label at the end of its flight keeps the child count bounded however long
        // the fountain runs.
        set.addListener(new AnimEndListener(tv));
        set.start();
    }

    private TextView getBasicTextView(String itemText) {
        TextView tv = new TextView(getContext());
        tv.setText(itemText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_3));
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(SkinManager.getInst().getColor(R.color.white));
        return tv;
    }

    private LayoutParams getRandomLayoutParams() {
        return new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns a value in [0, range) for a positive range and in (range, 0] for a negative one,
     * e.g. range -5 gives -4 to 0; a range of 0 makes Random.nextInt throw
     * IllegalArgumentException.
     */
    private int getRandomInt(int range) {
        Random random = new Random();
        int ret;
        if (range < 0) {
            ret = random.nextInt(range * -1) * -1;
        } else {
            ret = random.nextInt(range);
        }
        return ret;
    }

    /**
     * 获取一个 (min, max] 之间的随机数
     */
    private int getRandomInt(int min, int max) {
        // Counts down from max: with min -40 and max 40, nextInt(80) yields 0 to 79, so the result
        // runs from 40 down to -39, which matches the open lower bound.
        Random random = new Random();
        int range = max - min;
        int randomInt = random.nextInt(range);
        return max - randomInt;
    }

    private Animator getAnimator(View target) {
        // The TextView has not been laid out yet, so an unspecified measure is needed to get the
        // natural size used for centring it and for keeping its end point above mHeight.
        target.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = target.getMeasuredWidth();
        int height = target.getMeasuredHeight();

        int defaultPadding = DimentionUtil.getDimen(R.dimen.normal_padding) * 4;

        // 虚拟出四道的感觉
        boolean left = getRandomSide();
        // Starts from the horizontally centred position and shifts it by up to a quarter of mWidth
        // toward the chosen side; e.g. mWidth 1080 and a 100 px label give a centre of 490 and a
        // left start between 221 and 490.
        float startX = (mWidth - width) / 2 - (left ? 1 : -1) * (getRandomInt(mWidth / 4));
        float startY = DimentionUtil.getDimen(R.dimen.quadric_top_padding) + getRandomInt(defaultPadding);

        // The end point lands within defaultPadding of the chosen screen edge, on either side of
        // it.
        int endPadding = getRandomInt(-defaultPadding, defaultPadding);

        float endX = left ? endPadding : mWidth - endPadding;
        // Subtracting the label height keeps the label's bottom edge at or above mHeight, raised
        // by up to defaultPadding more.
        float endY = mHeight - height - getRandomInt(defaultPadding);


        QuadricEvaluator evaluator = new QuadricEvaluator();
        ValueAnimator animator = ValueAnimator.ofObject(evaluator, new PointF(startX, startY), new
                PointF(endX, endY));
        animator.addUpdateListener(new QuadricListenr(target));
        animator.setTarget(target);
        animator.setDuration(3000);
        return animator;
    }

    /**
     * Picks a side at random but caps streaks. Traced from 0, three left picks give -1, -2, then
     * -3, which is reset to 1, so the third label goes right; the right side flips the same way
     * when it reaches 3. No side gets more than two labels in a row. Returns true for left.
     */
    private boolean getRandomSide() {
        boolean ret;
        int randomSide = getRandomInt(2);
        if (randomSide == 0) {
            if (mCurrentOneSideCount > 0) {
                mCurrentOneSideCount = -1;
            } else {
                mCurrentOneSideCount--;
                if (mCurrentOneSideCount == -MAX_ONE_SIDE_COUNT) {
                    mCurrentOneSideCount = 1;
                }
            }
        } else if (randomSide == 1) {
            if (mCurrentOneSideCount < 0) {
                mCurrentOneSideCount = 1;
            } else {
                mCurrentOneSideCount++;
                if (mCurrentOneSideCount == MAX_ONE_SIDE_COUNT) {
                    mCurrentOneSideCount = -1;
                }
            }
        }
        ret = mCurrentOneSideCount < 0 ? true : false;
        return ret;
    }

    private float getAlpha(float fraction) {
        // Opacity curve: 0.6 at fraction 0, a peak of about 1.0 near fraction 0.39, and exactly 0
        // at fraction 1, so the label brightens while rising and fades out as it lands.
        return -8f/3 * fraction * fraction + (8f/3 + 0.4f - 1) * fraction +0.6f;
    }

    private float getScale(float fraction) {
        // Grows linearly from 1x to 1.5x over the flight.
        return 1f + fraction / 2;
    }


    private class QuadricListenr implements ValueAnimator.AnimatorUpdateListener {
        private View target;
        public QuadricListenr(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            PointF pointF = (PointF) animation.getAnimatedValue();
            target.setX(pointF.x);
            target.setY(pointF.y);

            // 增加透明度效果
            target.setAlpha(getAlpha(animation.getAnimatedFraction()));
            // 增加缩放效果
            target.setScaleX(getScale(animation.getAnimatedFraction()));
            target.setScaleY(getScale(animation.getAnimatedFraction()));

        }

    }


    /**
     * Emoji的位置方法曲线轨迹
     */
    private class QuadricEvaluator implements TypeEvaluator<PointF> {
        @Override
        public PointF evaluate(float time, PointF start, PointF end) {
            PointF point = new PointF();
            float distanceX = end.x - start.x;
            // x moves linearly, so the curve comes only from y.
            point.x = start.x + distanceX * time;
            // With d = end.y - start.y, these coefficients give y(0) = start.y + 0.4d and y(1) =
            // end.y, with the vertex at t = 0.3875 and y almost exactly start.y, the same point
            // where getAlpha peaks. Example: start.y 100 and end.y 500 give a ≈ 1066.7, b ≈ -826.7
            // and c = 260, so the label starts at 260, climbs to about 100 near t 0.39, then drops
            // to 500.
            float a = 1.6f * (end.y - start.y) / 0.6f;
            float b = start.y - end.y - 0.4f * a;
            float c = end.y * 0.4f - start.y * 0.4f + start.y;
            point.y = a * time * time  + b * time + c;
            return point;
        }
    }

    private class AnimEndListener extends AnimatorListenerAdapter {
        private View target;

        public AnimEndListener(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Removes the label as soon as its 3000 ms flight ends.
            removeView(target);
        }
    }

    private class FountainAnimation extends Animation {
        private int mCurrentIndex = 0;

        String[] mContents;
        private float mPartTimeStandard;

        public FountainAnimation(String[] contents) {
            this.mContents = contents;
            // Each string owns an equal slice of the cycle; 20 strings give slices of 0.05.
            mPartTimeStandard = 1f / contents.length;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Adds at most one label per frame, once time passes the start of the next slice; the
            // first label comes on the first frame with time above 0.
            if (interpolatedTime > mCurrentIndex * mPartTimeStandard && mCurrentIndex <
                    mContents.length) {
                addItem(mContents[mCurrentIndex]);
                mCurrentIndex++;
            } else if (interpolatedTime >= 1) {
                // The index rewinds only on a frame that reaches time 1 without adding a label, so
                // the next repeat starts again from the first string.
                mCurrentIndex = 0;
            }
        }
    }

}
