/*
 * Animates three dots as a loading indicator by moving a highlight color from left to middle to
 * right and back, one step per interval. startAnimation posts a runnable on a Handler that posts
 * itself again; each run advances the index, recolors the three dots and schedules the next run
 * unless the optional controller asks to pause. Call setLoadingAnimationColor before starting,
 * since both colors stay 0 until then.
 */
package com.daltedex.andes.tools.uiwidget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.CircleView;
import com.daltedex.walkietalkie.R;

public class DynamicLoadingView extends LinearLayout {

    private static final String TAG = "DynamicLoadingView";

    private static final int DOT_INDEX_LEFT = 0;
    private static final int DOT_INDEX_MIDDLE = 1;
    private static final int DOT_INDEX_RIGHT = 2;

    private static final int DEFAULT_INTERVAL = 300;

    private int mCurrentHighlightIndex = 0;
    private int mAnimationInterval = DEFAULT_INTERVAL;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view, and the dot updates run on that thread.
     */
    private Handler mHandler = new Handler();
    private HighlightSwitchRunnable mSwitchRunnable = new HighlightSwitchRunnable();
    private IAnimationController mAnimationController;

    private CircleView mDotLeft;
    private CircleView mDotMiddle;
    private CircleView mDotRight;

    private int mColorHighlight;
    private int mColorNormal;

    public DynamicLoadingView(Context context) {
        super(context);
        setupContentView(context);
    }

    public DynamicLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContentView(context);
    }

    public DynamicLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContentView(context);
    }

    private void setupContentView(Context context) {
        inflate(context, R.layout.dynamic_loading_view, this);
        mDotLeft = (CircleView) findViewById(R.id.dot_left);
        mDotMiddle = (CircleView) findViewById(R.id.dot_middle);
        mDotRight = (CircleView) findViewById(R.id.dot_right);
    }

    public void setAnimationController(IAnimationController controller) {
        mAnimationController = controller;
    }

    /**
     * Resets every dot to the normal color; the highlight appears only on the next tick.
     */
    public void setLoadingAnimationColor(int colorHighLight, int colorNormal) {
        mColorHighlight = colorHighLight;
        mColorNormal = colorNormal;
        mDotLeft.setColor(mColorNormal);
        mDotMiddle.setColor(mColorNormal);
        mDotRight.setColor(mColorNormal);
    }

    /**
     * Unit: ms
     * @param interval
     */
    public void setAnimationInterval(int interval) {
        mAnimationInterval = interval;
    }

    public void startAnimation() {
        // Removing any pending run first stops repeated calls from starting a second chain of
        // ticks that would move the highlight twice per interval.
        mHandler.removeCallbacks(mSwitchRunnable);
        mHandler.postDelayed(mSwitchRunnable, mAnimationInterval);
    }

    public void stopAnimation() {
        mHandler.removeCallbacks(mSwitchRunnable);
    }

    public interface IAnimationController {
        boolean shouldPauseAnimation();
    }

    private class HighlightSwitchRunnable implements Runnable {
        @Override
        public void run() {
            // The index is incremented before use, so starting from 0 the first tick lights the
            // middle dot; after the right dot (2) it wraps back to 0.
            mCurrentHighlightIndex++;
            if (mCurrentHighlightIndex > DOT_INDEX_RIGHT) {
                mCurrentHighlightIndex = 0;
            }
            switch (mCurrentHighlightIndex) {
                case DOT_INDEX_LEFT:
                    mDotLeft.setColor(mColorHighlight);
                    mDotMiddle.setColor(mColorNormal);
                    mDotRight.setColor(mColorNormal);
                    break;

                case DOT_INDEX_MIDDLE:
                    mDotLeft.setColor(mColorNormal);
                    mDotMiddle.setColor(mColorHighlight);
                    mDotRight.setColor(mColorNormal);
                    break;

                case DOT_INDEX_RIGHT:
                    mDotLeft.setColor(mColorNormal);
                    mDotMiddle.setColor(mColorNormal);
                    mDotRight.setColor(mColorHighlight);
                    break;

                default:
                    break;
            }
            TLog.d(TAG, "animation..." );
            // Once the controller reports a pause, no further run is posted and the chain stays
            // stopped until startAnimation is called again; stopAnimation only removes the pending
            // run.
            if (mAnimationController == null || !mAnimationController.shouldPauseAnimation()) {
                mHandler.postDelayed(mSwitchRunnable, mAnimationInterval);
            }
        }
    }

}
