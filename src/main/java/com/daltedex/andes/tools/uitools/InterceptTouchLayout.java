package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows each touch event to a listener before its children get it;
 * when the listener returns true the layout takes the gesture from its children.
 */
public class InterceptTouchLayout extends FrameLayout {

    private InterceptTouchListener mInterceptTouchListener;

    public interface InterceptTouchListener {
        boolean onInterceptTouchEvent(MotionEvent ev);
    }

    public InterceptTouchLayout(Context context) {
        super(context);
    }

    public InterceptTouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouchListener(InterceptTouchListener listener) {
        mInterceptTouchListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mInterceptTouchListener != null && mInterceptTouchListener.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
