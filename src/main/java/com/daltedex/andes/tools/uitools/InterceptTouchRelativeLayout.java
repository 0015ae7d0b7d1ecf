/*
 * Lets a listener observe each touch event that passes through this RelativeLayout on its way to
 * the children, without letting it take the gesture; the listener is held in one field and may be
 * null.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that lets a listener watch each touch event before its children get it.
 */
public class InterceptTouchRelativeLayout extends RelativeLayout {

    private InterceptTouchListener mInterceptTouchListener;

    public interface InterceptTouchListener {
        void onInterceptTouch(MotionEvent ev);
    }

    public InterceptTouchRelativeLayout(Context context) {
        super(context);
    }

    public InterceptTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouchListener(InterceptTouchListener listener) {
        mInterceptTouchListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mInterceptTouchListener != null) {
            mInterceptTouchListener.onInterceptTouch(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
