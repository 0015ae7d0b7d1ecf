/*
 * Shows the title as a burst of text items that scroll from right to left across the panel.
 * startAnimation posts to a handler, which stores the title and runs AddItemAnimation on the
 * layout itself as a timer that spawns 6 to 8 items. Each item is a single-line TextView with a
 * random size, colour and vertical position. It starts just past the right edge, is moved by
 * ItemMoveAnimation until it is off the left edge, and is then removed.
 */
package com.daltedex.andes.tempFeature.floatEmoji.animation;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.AnimationUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.util.Random;

public class ChatPanelFloatEmojiLayout extends ChatPanelAnimationLayout {

    /**
     * Both arrays are filled once, when the class is initialised, so later skin or resource
     * changes do not reach them.
     */
    public static final int[] TEXT_SIZE = {
            DimentionUtil.getDimen(R.dimen.basic_text_size_3),
            DimentionUtil.getDimen(R.dimen.basic_text_size_4),
            DimentionUtil.getDimen(R.dimen.basic_text_size_5),
            DimentionUtil.getDimen(R.dimen.basic_text_size_6),
            DimentionUtil.getDimen(R.dimen.basic_text_size_7)
    };
    public static final int[] TEXT_COLORS = {
            SkinManager.getInst().getColor(R.color.float_emoji_color_1),
            SkinManager.getInst().getColor(R.color.float_emoji_color_2),
            SkinManager.getInst().getColor(R.color.float_emoji_color_3),
            SkinManager.getInst().getColor(R.color.float_emoji_color_4),
            SkinManager.getInst().getColor(R.color.float_emoji_color_5),
            SkinManager.getInst().getColor(R.color.float_emoji_color_6),
            SkinManager.getInst().getColor(R.color.float_emoji_color_7)
    };

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructed
     * the layout.
     */
    private Handler mHandler = new Handler();

    public ChatPanelFloatEmojiLayout(Context context) {
        super(context);
    }

    public ChatPanelFloatEmojiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatPanelFloatEmojiLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void startAnimation(final String name) {

        mHandler.post(new Runnable(){

            @Override
            public void run() {
                // Stops any earlier timer on this layout before the new title is stored. Items
                // already added keep their own animations and keep moving.
                clearAnimation();

                mContent = name;

                AddItemAnimation addItemAnimation = new AddItemAnimation();
                addItemAnimation.setDuration(getRandomInt(1000, 1500));
                addItemAnimation.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);
                    }
                });
                // This is View.startAnimation(Animation), not a recursive call to this method.
                startAnimation(addItemAnimation);
            }
        });

    }

    /**
     * Adds one item and starts its crossing. The duration is 1501 to 2500 ms, so items move at
     * different speeds, and each item removes itself when its animation ends.
     */
    private void addItem() {

        final TextView tv = getBasicTextView();
        addView(tv, getRandomLayoutParams(tv));

        ItemMoveAnimation animation = new ItemMoveAnimation(tv, getTextWidth(tv));
        int duration = getRandomInt(MAX_RANDOM_DURATION - 1000, MAX_RANDOM_DURATION);
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                removeView(tv);

            }
        });
        tv.startAnimation(animation);

    }

    /**
     * Measures mContent with the view's paint, so the result reflects the text size already set by
     * getBasicTextView.
     */
    private int getTextWidth(TextView tv) {
        Rect bounds = new Rect();
        TextPaint textPaint = tv.getPaint();
        textPaint.getTextBounds(mContent, 0, mContent.length(), bounds);
        int textWidth = bounds.width();
        return textWidth;
    }

    private TextView getBasicTextView() {
        TextView tv = new TextView(getContext());
        tv.setText(mContent);
        tv.setSingleLine();
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE[getRandomInt(TEXT_SIZE.length)]);
        tv.setTextColor(TEXT_COLORS[getRandomInt(TEXT_COLORS.length)]);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /**
     * Each item starts at leftMargin mWidth, just past the right edge. topMargin is drawn from
     * (status bar height, mHeight minus four paddings]. That needs mHeight to exceed their sum;
     * otherwise nextInt gets a non-positive bound and throws.
     */
    private LayoutParams getRandomLayoutParams(TextView tv) {
        LayoutParams lp = new LayoutParams(getTextWidth(tv), 4 * DimentionUtil.getDimen(R.dimen.normal_padding));
        lp.topMargin = getRandomInt(ScreenSizeUtil.getStatusBarHeight(), mHeight - 4 * DimentionUtil.getDimen(R.dimen.normal_padding));
        lp.leftMargin = mWidth;
        return lp;
    }

    // Returns a value in (min, max]
    private int getRandomInt(int min, int max) {
        Random random = new Random();
        int x = max - min;
        int y = random.nextInt(x);
        return max - y;
    }

    /**
     * Gives 0 to range-1 for a positive range and range+1 to 0 for a negative one. A range of 0
     * throws, because nextInt needs a positive bound.
     */
    private int getRandomInt(int range) {
        Random random = new Random();
        if(range < 0) {
            return random.nextInt(range * -1) * -1;
        } else {
            return random.nextInt(range);
        }
    }

    public static final int MAX_RANDOM_DURATION = 2500;
    private class AddItemAnimation extends Animation {

        /**
         * Fixed at construction to 6, 7 or 8, which is the most items one run can add, since the
         * index must stay below this count.
         */
        private int mRandomCount = getRandomInt(5, 8);
        private int mCurrentIndex;

        @Override
        protected void applyTransformation(float time, Transformation t) {
            super.applyTransformation(time, t);
            // getDuration() is 1001 to 1500 ms, so the long division 2500 / (duration + 2500)
            // gives 0 and the bound is 1. At most one item is added per frame once time passes
            // mCurrentIndex / mRandomCount. With 6 items the thresholds are 0, 1/6, 2/6 and so on.
            if(time < 1L - MAX_RANDOM_DURATION / (getDuration() + MAX_RANDOM_DURATION)
                    && time > mCurrentIndex / (float) mRandomCount) {
                addItem();
                mCurrentIndex++;
            }
        }
    }

    private class ItemMoveAnimation extends Animation {

        private View mView;
        private int mAllWidth;

        public ItemMoveAnimation(View view, int textWidth) {
            this.mView = view;
            // This is the full travel, panel width plus text width, so the item ends fully past
            // the left edge.
            this.mAllWidth = mWidth + textWidth;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            super.applyTransformation(time, t);
            if(time < 1f) {
                LayoutParams lp = (LayoutParams) mView.getLayoutParams();
                // leftMargin runs linearly from mWidth at time 0 to minus the text width at time
                // 1. For example, mWidth 1080 and text width 200 give a travel of 1280, so at time
                // 0.5 the margin is 1080 - 640 = 440.
                lp.leftMargin = (int) (-1f * mAllWidth * time + mWidth);
                mView.setLayoutParams(lp);
            }
        }
    }

}
