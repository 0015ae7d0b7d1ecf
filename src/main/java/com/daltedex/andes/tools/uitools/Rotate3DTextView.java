/*
 * A TextView that cycles through a list of strings with a repeating 3D flip.
 * setTextAnimationContent stores the list and shows the first entry. startRotate launches an
 * endlessly repeating half-turn around the view's centre, and the rotation's callback swaps in the
 * next string on each pass. setNormalText and stopRotate cancel the flip and leave the last text
 * set.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.TextView;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.AnimationUtil;

/**
 * A TextView that can play circle rotate animation between different content please set
 * {@link #setTextAnimationContent(String[])}
 */
public class Rotate3DTextView extends TextView {
    private static final long ANIMATION_ROTATE_DURATION = 4000;

    private int mCurrentContentIndex;
    private String[] mTextContent;
    private AnimationUtil.RotateAnimationListener mRotate3DTextViewAnimation = new AnimationUtil.RotateAnimationListener() {
        @Override
        public void onAnimationOnHalf() {
            // Advances cyclically, e.g. with three strings index 2 wraps to 0; the list cannot be
            // null here because doRotate never starts a rotation without one.
            int index = mCurrentContentIndex;
            if (index + 1 == mTextContent.length) {
                index = 0;
            } else {
                index++;
            }
            mCurrentContentIndex = index;
            setText(mTextContent[mCurrentContentIndex]);
            TLog.i(Rotate3DTextView.class, "do rotate animation");
        }
    };

    public Rotate3DTextView(Context context) {
        super(context);
    }

    public Rotate3DTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Rotate3DTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextAnimationContent(String[] content) {
        if (content == null || content.length == 0) return;
        // need to calculate the width of this view.
        mTextContent = content;
        setText(content[0]);
        mCurrentContentIndex = 0;
        // Measuring now gives doRotate a measured size for the pivot before the view has been laid
        // out.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    public void setNormalText(String text) {
        stopRotate();
        setText(text);
    }

    public void startRotate() {
        // Clearing first keeps a single rotation running when startRotate is called again.
        stopRotate();
        doRotate();
    }

    public void stopRotate() {
        clearAnimation();
    }

    private void doRotate() {
        if (mTextContent == null || mTextContent.length == 0) return;
        AnimationUtil.Rotate3DTextViewAnimation rotation = new AnimationUtil
                .Rotate3DTextViewAnimation(0, 180, getMeasuredWidth() / 2,
                getMeasuredHeight() / 2, 0, true);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setStartOffset(2000);
        rotation.setRotateAnimationListener(mRotate3DTextViewAnimation);
        startAnimation(rotation);
    }
}
