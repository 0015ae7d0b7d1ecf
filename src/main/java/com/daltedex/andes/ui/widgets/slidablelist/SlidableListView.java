/*
 * Lets one row of a ListView be dragged sideways while vertical scrolling and clicks still reach
 * the list. On each press the view either closes a row left open by the last gesture or picks the
 * row under the finger as the target, if that row implements IScrollableListItem. Horizontal drags
 * past the row's minimum threshold are taken from child views and fed to the row as scroll steps.
 * A release past the maximum threshold reports the row as slid away. The press point, last X and
 * target row are state shared across the touch callbacks.
 */
package com.daltedex.andes.ui.widgets.slidablelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SlidableListView extends ListView {

    /**
     * States returned by getCurrentState; only values above zero cause interception, and
     * getCurrentState never returns STATE_ERR.
     */
    public static final int STATE_ERR = -1;
    public static final int STATE_NONE = 0;
    public static final int STATE_SLIDE_LEFT = 1;
    public static final int STATE_SLIDE_LEFT_DONE = 2;
    public static final int STATE_SLIDE_RIGHT = 3;
    public static final int STATE_SLIDE_RIGHT_DONE = 4;
    private IScrollableListItem mTargetListItem;
    private int mTargetListItemIndex = 0;
    private float mBeginX = 0;
    private float mBeginY = 0;
    private float mLastX = 0;
    /**
     * Set when a press lands while the previous target row is still open; that whole gesture then
     * only closes the row and goes to the list.
     */
    private boolean mIsDealingWithUnclosedItem = false;

    public SlidableListView(Context context) {
        super(context);
    }

    public SlidableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs the ListView logic first, so its own interception result stands unless a slide
        // state overrides it.
        boolean ret = super.onInterceptTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mBeginX = ev.getX();
                mBeginY = ev.getY();
                mLastX = mBeginX;

                // A press while a row is open closes that row instead of starting a new slide;
                // otherwise the row under the press becomes the target.
                mIsDealingWithUnclosedItem = mTargetListItem != null && !mTargetListItem.isItemClosed();
                if (mIsDealingWithUnclosedItem) {
                    mTargetListItem.closeItem();
                } else {
                    setTargetListItem();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                int currentState = getCurrentState(ev.getX(), ev.getY());
                // Any slide state above STATE_NONE takes the gesture from child views, so later
                // events arrive in onTouchEvent.
                if (currentState > 0) {
                    ret = true;
                }
                break;
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = true;

        // During a closing gesture every event goes to the list and the target is dropped, so the
        // next press picks a new row.
        if (mIsDealingWithUnclosedItem) {
            ret = dispatchTouchEventToSuperView(ev);
            mTargetListItem = null;
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (mTargetListItem != null) {
                        int upState = getCurrentState(ev.getX(), ev.getY());
                        // Only a release past the maximum threshold counts as slid away; shorter
                        // releases go to the list, and in both cases the row is told the touch
                        // ended.
                        if (upState == SlidableListView.STATE_SLIDE_LEFT_DONE || upState == SlidableListView.STATE_SLIDE_RIGHT_DONE) {
                            boolean isLeft = (upState == SlidableListView.STATE_SLIDE_LEFT_DONE);
                            mTargetListItem.onItemSlideAway(this, mTargetListItemIndex, isLeft);
                        } else {
                            ret = dispatchTouchEventToSuperView(ev);
                        }
                        mTargetListItem.onReleaseTouch();

                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mTargetListItem != null) {
                        // Positive when the finger moved left since the previous event; for
                        // example, last X 200 and current X 180 give 20.
                        float targetX = mLastX - ev.getX();
                        int movingState = getCurrentState(ev.getX(), ev.getY());
                        if (movingState != STATE_NONE) {
                            mTargetListItem.performScroll(targetX, movingState);
                        } else {
                            ret = dispatchTouchEventToSuperView(ev);
                        }
                    }
                    break;
                default:
                    ret = dispatchTouchEventToSuperView(ev);
                    break;
            }
        }
        // Updated after every event so the next move computes its step from this one.
        mLastX = ev.getX();
        return ret;
    }

    private boolean dispatchTouchEventToSuperView(MotionEvent ev) {
        boolean ret = true;
        try {
            ret = super.onTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private int getCurrentState(float currentX, float currentY) {
        int ret = STATE_NONE;
        if (mTargetListItem != null) {
            // Measures travel from the press point: with a press at (100, 50) and a point at (40,
            // 60), dx is -60 and dy is 10, a ratio of 6. With thresholds 20 and 120 that gives
            // STATE_SLIDE_LEFT, and a dx of -150 would give STATE_SLIDE_LEFT_DONE.
            float deltaX = currentX - mBeginX;
            float deltaY = currentY - mBeginY;
            float deltaRatio;
            // With no horizontal travel the ratio falls back to the absolute vertical travel. With
            // no vertical travel but some horizontal travel, float division gives infinity and the
            // drag counts as horizontal.
            if (deltaX == 0) {
                deltaRatio = Math.abs(deltaY);
            } else {
                deltaRatio = Math.abs(deltaX / deltaY);
            }
            // A ratio of at least 1 means the drag is at least as wide as it is tall; otherwise
            // the state stays STATE_NONE.
            boolean isHorizontalSlide = Math.abs(deltaRatio) >= 1;
            if (isHorizontalSlide) {
                if (Math.abs(deltaX) < mTargetListItem.getScrollXThresholdMin()) {
                    ret = STATE_NONE;
                } else if (Math.abs(deltaX) < mTargetListItem.getScrollXThresholdMax()) {
                    if (deltaX < 0) {
                        ret = STATE_SLIDE_LEFT;
                    } else {
                        ret = STATE_SLIDE_RIGHT;
                    }

                } else {
                    if (deltaX < 0) {
                        ret = STATE_SLIDE_LEFT_DONE;
                    } else {
                        ret = STATE_SLIDE_RIGHT_DONE;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Scans visible children from top to bottom and takes the first one that implements the
     * interface and whose bottom lies below the press Y. A child that does not implement it is
     * skipped and the scan continues. If nothing matches, the target stays null. The stored index
     * is the adapter position, which is the child offset plus the first visible position.
     */
    private void setTargetListItem() {
        mTargetListItem = null;
        mTargetListItemIndex = 0;
        int firstVisiblePosition = super.getFirstVisiblePosition();
        int lastVisiblePosition = super.getLastVisiblePosition();
        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            if (mBeginY < super.getChildAt(i - firstVisiblePosition).getBottom()) {
                View targetView = super.getChildAt(i - firstVisiblePosition);
                if (targetView instanceof IScrollableListItem) {
                    mTargetListItem = (IScrollableListItem) targetView;
                    mTargetListItemIndex = i;
                    break;
                }
            }

        }
    }

}
