/*
 * Types the title out one character at a time inside a centred label with a background.
 * startAnimation sizes the label from the full text width and adds it. It then runs TyperAnimation
 * on the layout as a 2000 ms timer that shows ever longer prefixes of mContent, and removes every
 * child view when the timer ends.
 */
package com.daltedex.andes.tempFeature.floatEmoji.animation;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.AnimationUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;

public class ChatPanelTyperLayout extends ChatPanelAnimationLayout {

    public ChatPanelTyperLayout(Context context) {
        super(context);
    }

    public ChatPanelTyperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatPanelTyperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void startAnimation(String contentName) {
        // Unlike the float layout, this runs at once rather than being posted. mContent must be
        // set before TyperAnimation is built, because its mLength field reads it at construction.
        clearAnimation();

        this.mContent = contentName;

        final TextView textView = getBasicTextView();

        // The width is fixed to the whole title plus six paddings, so the label does not resize as
        // characters appear. The view has no text yet, but its paint already has the text size
        // used for measuring.
        int bgWidth = getTextWidth(textView) + 6 * DimentionUtil.getDimen(R.dimen.normal_padding);
        LayoutParams layoutParams = new LayoutParams(bgWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which turns on centring in the parent.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        addView(textView, layoutParams);

        TyperAnimation animation = new TyperAnimation(textView);
        animation.setDuration(2000);
        animation.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // Removes every child of the layout, not only this label.
                removeAllViews();
            }
        });
        startAnimation(animation);

    }

    private int getTextWidth(TextView tv) {
        Rect bounds = new Rect();
        TextPaint textPaint = tv.getPaint();
        textPaint.getTextBounds(mContent, 0, mContent.length(), bounds);
        int textWidth = bounds.width();
        return textWidth;
    }

    private TextView getBasicTextView() {
        TextView newText = new TextView(getContext());
        newText.setSingleLine();
        newText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_1));
        newText.setTextColor(SkinManager.getInst().getColor(R.color.white));
        // Left gravity keeps the shown prefix anchored while it grows inside the fixed-width
        // label.
        newText.setGravity(Gravity.LEFT);
        newText.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.xuezhiqian_bg));
        return newText;
    }

    private class TyperAnimation extends Animation {

        private TextView mTv;
        private int mCurrentIndex = 0;
        /**
         * One more step than there are characters, so the empty prefix counts as a step.
         */
        private int mLength = mContent.length() + 1;
        public TyperAnimation(TextView textView) {
            this.mTv = textView;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            super.applyTransformation(time, t);

            // The prefix of length mCurrentIndex is shown once time passes mCurrentIndex /
            // mLength. For abc (mLength 4), the text is empty after 0, a after 0.25, ab after 0.5
            // and abc after 0.75. The cap holds the index at the content length, so substring
            // stays in range.
            if(time < 1f && time > mCurrentIndex / (float) mLength) {
                mTv.setText(mContent.substring(0, mCurrentIndex));
                if(mCurrentIndex < mLength - 1) {
                    mCurrentIndex++;
                }
            }
        }
    }

}
