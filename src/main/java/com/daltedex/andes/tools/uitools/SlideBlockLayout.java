/*
 * Wraps a RelativeLayout that takes every touch event for itself and passes each one, unchanged,
 * to an optional SlideBlockEvent listener set through setEvent.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SlideBlockLayout extends RelativeLayout {
    private SlideBlockEvent mEvent;

    public void setEvent(SlideBlockEvent event) {
        this.mEvent = event;
    }

    public SlideBlockLayout(Context context) {
        super(context);
    }


    public SlideBlockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public SlideBlockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mEvent != null) {
            mEvent.onTouchEvent(ev);
        }
        // Returning true without calling super means child views never receive touches, and the
        // event counts as consumed even when no listener is set.
        return true;
    }

    public interface SlideBlockEvent {
        public void onTouchEvent(MotionEvent ev);
    }
}
