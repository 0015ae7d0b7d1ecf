/*
 * Scrolls a row of tag labels from right to left without end, reusing three TextViews that each
 * step left every 16 ms on the handler until cancelAllMarquee clears the flag. The views start
 * one, one and a half and two screen widths from the left edge. They are paired in a ring: first
 * with second, second with third, third with first. Once a view's left edge is inside the left
 * half of the screen and its partner's left edge has passed the screen's left edge, the partner
 * gets the next tag from the list and is moved back to the right edge.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.Random;

public class EchoMarqueeView extends FrameLayout {

    private ArrayList<String> mEchoTagNames;
    private int mHeight;
    private boolean mIsContinue;
    /**
     * Pixels moved per tick, fixed for each row: nextInt(6) / 2 is integer division giving 0, 1 or
     * 2, so the step is 3, 4 or 5.
     */
    private double mRanodmStep;
    /**
     * Created on the constructing thread, so the runnables run on that thread's looper.
     */
    private Handler mHandler = new Handler();
    //当前第几个数据源
    private int mCurrentIndex;

    public EchoMarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EchoMarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EchoMarqueeView(Context context, ArrayList<String> echoTagNames, int lineHeight) {
        super(context);
        mEchoTagNames = new ArrayList<String>(echoTagNames);
        mIsContinue = true;
        mRanodmStep = new Random().nextInt(6) / 2 + 3;
        mHeight = lineHeight;
        initLayout();
    }

    public void cancelAllMarquee() {
        mIsContinue = false;
    }

    public void initLayout() {
        // The three start tags wrap with modulo. With 2 tags they are 0, 1 and 0, and the index
        // left after the final modulo is 1.
        String firstTag = mEchoTagNames.get(mCurrentIndex++);
        TextView first = addTextView(firstTag, ScreenSizeUtil.getScreenSize().widthPixels);
        String secondTag = mEchoTagNames.get(mCurrentIndex++ % mEchoTagNames.size());
        TextView second = addTextView(secondTag, ScreenSizeUtil.getScreenSize().widthPixels * 3 / 2);
        String thirdTag = mEchoTagNames.get(mCurrentIndex++ % mEchoTagNames.size());
        mCurrentIndex %= mEchoTagNames.size();
        TextView third = addTextView(thirdTag, ScreenSizeUtil.getScreenSize().widthPixels * 2);
        mHandler.post(new AnimationRunnable(first, second));
        mHandler.post(new AnimationRunnable(second, third));
        mHandler.post(new AnimationRunnable(third, first));
    }

    private TextView addTextView(String tagName, int startPosition) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.basic_text_size_6));
        tv.setTextColor(SkinManager.getInst().getColor(R.color.white));
        tv.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.echo_item_bg));
        tv.setGravity(Gravity.CENTER);
        tv.setText(tagName);
        // Label height leaves one padding above and one below, so the label plus its top and
        // bottom margins fills the line height.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(getTextWidth(tagName, tv), mHeight - 2 * DimentionUtil.getDimen(R.dimen.echo_label_padding));
        fl.leftMargin = startPosition;
        fl.topMargin = DimentionUtil.getDimen(R.dimen.echo_label_padding);
        fl.bottomMargin = DimentionUtil.getDimen(R.dimen.echo_label_padding);
        addView(tv, fl);
        return tv;
    }

    private int getTextWidth(String text, TextView textView) {
        Rect bounds = new Rect();
        TextPaint paint = textView.getPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Measured text width plus one padding on each side.
        return bounds.width() + 2 * DimentionUtil.getDimen(R.dimen.echo_label_padding);
    }

    private class AnimationRunnable implements Runnable {

        private TextView mAnimationTv;
        private TextView mCheckedTv;

        public AnimationRunnable(TextView animationTv, TextView checkedTv) {
            mAnimationTv = animationTv;
            mCheckedTv = checkedTv;
        }

        @Override
        public void run() {
            // Once the flag is false the runnable does not repost itself, so each chain stops
            // after its next tick.
            if (mIsContinue) {
                final FrameLayout.LayoutParams animationLp = (FrameLayout.LayoutParams) mAnimationTv.getLayoutParams();
                final FrameLayout.LayoutParams checkLp = (FrameLayout.LayoutParams) mCheckedTv.getLayoutParams();
                animationLp.leftMargin -= mRanodmStep;
                mAnimationTv.setLayoutParams(animationLp);
                if (animationLp.leftMargin < ScreenSizeUtil.getScreenSize().widthPixels / 2 && animationLp.leftMargin > 0) {
                    if (checkLp.leftMargin < 0) {
                        String tag = mEchoTagNames.get(mCurrentIndex++);
                        mCheckedTv.setText(tag);
                        checkLp.width = getTextWidth(tag, mCheckedTv);
                        checkLp.leftMargin = ScreenSizeUtil.getScreenSize().widthPixels;
                        mCheckedTv.setLayoutParams(checkLp);
                        // Wraps the tag index back to the first tag once the end is reached.
                        if (mCurrentIndex == mEchoTagNames.size()) {
                            mCurrentIndex = 0;
                        }
                    }
                }
                mHandler.postDelayed(this, 16);
            }
        }
    }
}
