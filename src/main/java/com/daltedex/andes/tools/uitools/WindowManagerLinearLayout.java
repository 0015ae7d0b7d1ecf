/*
 * A LinearLayout that offers the back and volume up/down keys to a stored key listener before
 * normal dispatch, so the listener can consume them.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class WindowManagerLinearLayout extends LinearLayout {

    OnKeyListener onKeyListener = null;

    public WindowManagerLinearLayout(Context context) {
        super(context);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (onKeyListener != null && onKeyListener.onKey(this, KeyEvent.KEYCODE_BACK, event)) {
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (onKeyListener != null && onKeyListener.onKey(this, event.getKeyCode(), event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        onKeyListener = l;
    }
}
