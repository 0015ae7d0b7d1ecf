/*
 * Keeps a view's pressed look in step with the finger and calls onPerformClick on each ACTION_UP,
 * consuming every event for an enabled view.
 */
package com.daltedex.andes.ui.widgets;

import android.view.MotionEvent;
import android.view.View;

public abstract class IPressableTouchListener implements View.OnTouchListener {
    public abstract void onPerformClick();

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
            {
        boolean handled = true;
        // Null or disabled views get no press feedback and no click, and the event is left
        // unconsumed.
        if (view == null || !view.isEnabled()) {
            handled = false;
        } else {
            final int motionEventAction = motionEvent.getAction();
            if((motionEventAction == MotionEvent.ACTION_DOWN) || (motionEventAction == MotionEvent.ACTION_MOVE)) {
                view.setPressed(true);
            } else {
                view.setPressed(false);
            }
            
            // Any UP counts, even after the finger slides off the view.
            if(motionEventAction == MotionEvent.ACTION_UP) {
                onPerformClick();
            }
        }
        return  handled;
    }
}
