/*
 * WebView that pauses itself when its window becomes GONE, resumes when it becomes VISIBLE, and
 * destroys itself on detach only if the last such change was to GONE.
 */
package com.daltedex.andes.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.daltedex.andes.tools.debug.TLog;

public class DialerBaseWebView extends WebView {
    private boolean isGone = false;
    private final String TAG = "DialerBaseWebView";
    public DialerBaseWebView(Context context) {
        super(context);
    }

    public DialerBaseWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE matches neither branch, so it leaves the paused state and isGone unchanged.
        if (visibility == GONE) {
            TLog.d(TAG, "paused on invisible " + this);
            onPause();
            isGone = true;
        }
        else if (visibility == VISIBLE) {
            TLog.d(TAG, "resumed on visible " + this);
            onResume();
            isGone = false;

        }
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view detached while still visible is not destroyed here.
        if (isGone) {
            TLog.d(TAG, "destroy when detached " + this);
            destroy();
        }
    }
}
