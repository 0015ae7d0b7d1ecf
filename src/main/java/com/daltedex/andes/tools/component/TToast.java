/*
 * Shows a text bubble in a WindowManager window of its own and removes it after a fixed time. The
 * constructor builds the TextView and window parameters once. A call to show adds the view, or
 * updates its layout when it is already showing, and posts a hide on the main looper. The mShowing
 * flag ties the two together, so the view is added at most once and removed only while attached.
 */
package com.daltedex.andes.tools.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.daltedex.andes.tools.debug.TLog;

/**
 * A toast drawn in its own window through the WindowManager, so that it shows above the
 * floating chat panel window as well (a system Toast may be hidden behind it).
 */
public class TToast {

    private static final String TAG = "TToast";
    /**
     * Both durations are in milliseconds: Toast.LENGTH_LONG maps to 3500, and any other value maps
     * to 2000.
     */
    private static final int SHORT_DURATION = 2000;
    private static final int LONG_DURATION = 3500;

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
    private final TextView mTextView;
    /**
     * Bound to the main looper, so the posted hide runs on the main thread whichever thread called
     * show.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mDuration;
    /**
     * True from a successful addView until hide, and decides between add and update in show.
     */
    private boolean mShowing;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private TToast(Context context, int duration) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDuration = duration == Toast.LENGTH_LONG ? LONG_DURATION : SHORT_DURATION;

        mTextView = new TextView(context);
        // 12 dp converted to pixels; at density 2 this is 24 px, giving 24 px side padding, 12 px
        // top and bottom, and a 24 px corner radius.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        mTextView.setPadding(padding, padding / 2, padding, padding / 2);
        mTextView.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        // Alpha 0xCC is 204 of 255, about 80 percent opaque black.
        background.setColor(0xCC000000);
        background.setCornerRadius(padding);
        mTextView.setBackground(background);

        // A system window type can lie above other app windows, but it needs the system alert
        // window permission; without it addView throws, and show catches that.
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        mParams.format = PixelFormat.TRANSLUCENT;
        // The window never takes focus or touches, so input passes to the windows beneath.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.gravity = Gravity.CENTER;
    }

    public static TToast makeText(Context context, String text, int duration) {
        TToast toast = new TToast(context, duration);
        toast.setText(text);
        return toast;
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * Changes reach the screen on the next show, through addView or updateViewLayout.
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        mParams.gravity = gravity;
        mParams.x = xOffset;
        mParams.y = yOffset;
    }

    public void show() {
        // Dropping the pending hide first makes a repeated show run a full new duration instead of
        // vanishing early.
        mHandler.removeCallbacks(mHideRunnable);
        try {
            if (mShowing) {
                mWindowManager.updateViewLayout(mTextView, mParams);
            } else {
                mWindowManager.addView(mTextView, mParams);
                mShowing = true;
            }
        } catch (RuntimeException e) {
            TLog.w(TAG, "show failed: " + e);
            // On failure no hide is scheduled and mShowing keeps its previous value.
            return;
        }
        mHandler.postDelayed(mHideRunnable, mDuration);
    }

    private void hide() {
        if (mShowing) {
            // The flag is cleared before removal, so even a failed removeView lets the next show
            // add the view again.
            mShowing = false;
            try {
                mWindowManager.removeView(mTextView);
            } catch (RuntimeException e) {
                TLog.w(TAG, "hide failed: " + e);
            }
        }
    }
}
