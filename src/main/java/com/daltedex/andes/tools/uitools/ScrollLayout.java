/*
 * A horizontal pager. onMeasure and onLayout place visible children side by side, recording each
 * one's start and width, and the layout moves between them by scrolling its own content.
 * onInterceptTouchEvent first decides whether a mostly horizontal drag belongs to the pager,
 * asking the subclass through isSlidingEnabled. onTouchEvent then drags the content and, on
 * release, snaps to a neighbouring or nearest page with a Scroller that computeScroll drives frame
 * by frame. After the first touch with a current page, passes handle only that page until
 * setLayoutAllChild forces one full pass.
 */
package com.daltedex.andes.tools.uitools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public abstract class ScrollLayout extends ViewGroup {
    public static final int ANIMATE_DURATION = 400;

    private Scroller mScroller;
    private int mTotalWidth = 0;
    /**
     * mOriginalScreen is the page reset returns to, and the fallback after a full layout when
     * mCurScreen is -1 (its value until a page is chosen) or out of range.
     */
    private int mOriginalScreen = 0;
    private int mCurScreen = -1;

    private VelocityTracker mVelocityTracker;
    /**
     * Last touch position, updated by both onInterceptTouchEvent and onTouchEvent, so each delta
     * is taken from the previous event either method saw.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * X where the current gesture went down; the drag distances passed to isSlidingEnabled and to
     * the listener are measured from it.
     */
    private float mBeginX;
    protected OnItemEventListener mOnItemEventListener;
    private OnPageSlideListener mPageSlideListener;

    private final static int TOUCH_STATE_REST = 0;
    private final static int TOUCH_STATE_SCROLLING = 1;

    private final static int SNAP_VELOCITY = 600;

    private int mTouchState = TOUCH_STATE_REST;

    private ArrayList<FrameInfo> mFrameInfos = new ArrayList<>();

    /**
     * mIsSnapping lets computeScroll report onPageSlided once when an animated snap settles;
     * mForceToLayout requests one full measure and layout pass; mLayoutAllChild stays true until
     * the first touch with a current page.
     */
    private boolean mIsSnapping = false;
    private boolean mForceToLayout = false;
    private boolean mIsMoving = false;
    private boolean mLayoutAllChild;

    public ScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        mLayoutAllChild = true;
    }


    public void setOnItemEventListener(OnItemEventListener l) {
        mOnItemEventListener = l;
    }

    public void setOnPageSlideListener(OnPageSlideListener l) {
        mPageSlideListener = l;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int childLeft = 0;
        // A full pass rebuilds mFrameInfos from scratch, so frame indices count only visible
        // children, in child order.
        if (mLayoutAllChild || mForceToLayout) {
            mTotalWidth = 0;
            mForceToLayout = false;
            mFrameInfos.clear();

            for (int i = 0; i < childCount; i++) {
                View childView = getChildAt(i);
                if (childView.getVisibility() != View.GONE) {
                    try{
                        int childWidth = childView.getMeasuredWidth();
                        childView.layout(childLeft, 0, childLeft + childWidth,
                                childView.getMeasuredHeight());
                        mFrameInfos.add(new FrameInfo(childWidth, childLeft));
                        childLeft += childWidth;
                        mTotalWidth += childWidth;
                    }catch(Exception e){
                    }
                }
            }

            // After a full pass, restores the current page, or falls back to the start page when
            // no page is set yet or the old one no longer exists.
            int toScreen = mCurScreen;
            if(toScreen >= mFrameInfos.size() || toScreen == -1) {
                toScreen = mOriginalScreen;
            }

            scrollToFrame(toScreen);
        } else {
            // layout current screen only
            if (mCurScreen >= 0 && mCurScreen < mFrameInfos.size()) {
                View childView = getFrameChild(mCurScreen);
                if (childView != null) {
                    int childWidth = childView.getMeasuredWidth();
                    // The partial pass reuses the start recorded by the last full pass, together
                    // with the child's newly measured width.
                    childLeft = mFrameInfos.get(mCurScreen).getStartPoint();
                    childView.layout(childLeft, 0, childLeft + childWidth,
                            childView.getMeasuredHeight());
                }
            }
        }
    }

    /**
     * Maps a frame index to the child at that position among visible children: for A visible, B
     * gone, C visible and frame 1, A decrements frame to 0, B is skipped without decrementing, and
     * C is returned.
     */
    private View getFrameChild(int frame) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE && frame-- == 0) {
                return child;
            }
        }
        return null;
    }

    public void scrollToFrame(int whichFrame) {
        if (whichFrame < mFrameInfos.size()) {
            FrameInfo currFrame = mFrameInfos.get(whichFrame);
            int destination;
            // Clamps so the last frames do not scroll past the end of the content: total 3000,
            // width 1080 and a frame starting at 2400 give 1920, and the max with 0 keeps content
            // narrower than the view at 0.
            if (currFrame.getStartPoint() + getWidth() > mTotalWidth) {
                destination = Math.max(0, mTotalWidth - getWidth());
            } else {
                destination = currFrame.getStartPoint();
            }
            scrollTo(destination, 0);
            // This is an immediate jump, so when the page actually changes the listener hears both
            // the slide and the settle at once.
            if (mCurScreen != whichFrame) {
                if (mPageSlideListener != null) {
                    mPageSlideListener.onPageSliding(this, mCurScreen, whichFrame,0);
                    mPageSlideListener.onPageSlided(this, whichFrame, getChildCount());
                }
                mCurScreen = whichFrame;
            }
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame copies its position and posts another redraw to keep
        // the animation going; the first call after it finishes reports the settled page once if a
        // snap started it.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mIsSnapping) {
            if (mPageSlideListener != null) {
                mPageSlideListener.onPageSlided(this, mCurScreen, getChildCount());
            }
            mIsSnapping = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ScrollLayout only canmCurScreen run at EXACTLY mode!");
        }

        int count = getChildCount();
        if (mLayoutAllChild || mForceToLayout) {
            for (int i = 0; i < count; i++) {
                // A positive layout width gives the child that exact width; MATCH_PARENT and
                // WRAP_CONTENT are negative, so those children reuse the parent's exact spec.
                int wide = getChildAt(i).getLayoutParams().width;
                if (wide > 0) {
                    getChildAt(i).measure(
                            MeasureSpec.makeMeasureSpec(wide, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    getChildAt(i).measure(
                            widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            // measure current screen only
            if (mCurScreen >= 0) {
                int wide = getChildAt(mCurScreen).getLayoutParams().width;
                if (wide > 0) {
                    getChildAt(mCurScreen).measure(
                            MeasureSpec.makeMeasureSpec(wide, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    getChildAt(mCurScreen).measure(
                            widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    public void snapToDestination() {
        final int screenWidth = getWidth();
        // Rounds to the nearest multiple of the view width: width 1080 and scrollX 600 give (600 +
        // 540) / 1080 = 1, while scrollX 500 gives 0.
        final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth;
        snapToScreen(destScreen);
    }

    public void snapToScreen(int whichScreen) {
        // get the valid layout page
        mIsSnapping = true;
        // Only the upper bound is clamped, and the target offset here is whichScreen times the
        // view width rather than the recorded frame start.
        whichScreen = Math.min(whichScreen, getChildCount() - 1);
        if (getScrollX() != (getWidth() * whichScreen)) {
            final int delta = getWidth() * whichScreen - getScrollX();
            // mCurScreen changes now, before the 400 ms scroll ends; computeScroll reports the
            // settle later.
            mScroller.startScroll(getScrollX(), 0, delta, 0, ANIMATE_DURATION);

            invalidate();
            if (mPageSlideListener != null) {
                mPageSlideListener.onPageSliding(this, mCurScreen, whichScreen,0);
            }
            mCurScreen = whichScreen;
        }

    }
    public void reset() {
        final int whichScreen = mOriginalScreen;
        if (mCurScreen != whichScreen && getScrollX() != (getWidth() * whichScreen)) {
            final int delta = getWidth() * whichScreen - getScrollX();
            // A zero duration makes the next computeScroll jump straight to the start page with no
            // visible slide.
            mScroller.startScroll(getScrollX(), 0, delta, 0, 0);
            invalidate();
            if (mPageSlideListener != null) {
                mPageSlideListener.onPageSliding(this, mCurScreen, whichScreen, 0);
            }
            mCurScreen = whichScreen;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event, including the first DOWN, feeds the tracker, so the release velocity covers
        // the whole gesture.
        mVelocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    // Stops a running snap so the finger catches the content where it is.
                    mScroller.abortAnimation();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // deltaX is positive when the finger moves left, which scrolls the content further
                // right.
                int deltaX = (int) (mLastMotionX - x);
                int deltaY = (int) (mLastMotionY - y);
                int scrollX = getScrollX();
                // At either end, a push further outward pins the content to that edge instead of
                // overscrolling, and the listener gets dx 0.
                if (getWidth()+scrollX >= mTotalWidth && deltaX>=0){
                    scrollTo(mTotalWidth-getWidth(), 0);
                    if (mPageSlideListener != null) {
                        mPageSlideListener.onPageSliding(this, mCurScreen, mCurScreen, 0);
                    }
                } else if (scrollX <= 0 && deltaX <= 0){
                    scrollTo(0, 0);
                    if (mPageSlideListener != null) {
                        mPageSlideListener.onPageSliding(this, mCurScreen, mCurScreen, 0);
                    }
                } else if (Math.abs(deltaX) > Math.abs(deltaY) * 2) {
                    // Scrolls only when horizontal travel is more than twice the vertical; the
                    // listener receives the distance from touch down, positive to the right.
                    scrollBy(deltaX, 0);
                    if (mPageSlideListener != null) {
                        mPageSlideListener.onPageSliding(this, mCurScreen, mCurScreen, (int) (x - mBeginX));
                    }
                }
                // Only a single leftward step of more than 20 px marks the gesture as moving.
                if (deltaX > 20) {
                    mIsMoving = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                VelocityTracker velocityTracker = mVelocityTracker;
                int totalPage = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    View childView = getChildAt(i);
                    if (childView.getVisibility() != View.GONE) {
                        totalPage++;
                    }
                }
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                int halfVeloY = (int) Math.abs(0.5*velocityTracker.getYVelocity());

                // Velocity is in px/s; a fling needs over 600 px/s and more than half the vertical
                // speed, and it stops at the first and last visible pages. For example, 900 px/s
                // right with 1000 px/s vertical (half 500) on page 2 goes to page 1; otherwise the
                // nearest page wins.
                if (velocityX > SNAP_VELOCITY && velocityX > halfVeloY
                        && mCurScreen > 0) {
                    // Fling enough to move left
                    snapToScreen(mCurScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && velocityX < -halfVeloY
                        && mCurScreen < totalPage - 1) {
                    // Fling enough to move right
                    snapToScreen(mCurScreen + 1);
                } else {
                    snapToDestination();
                }

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                mTouchState = TOUCH_STATE_REST;
                mIsMoving = false;
                break;
        }
        mLastMotionX = x;
        mLastMotionY = y;

        // Consuming every event keeps the rest of the gesture here once it reaches this method.
        return true;
    }

    /**
     * Subclasses decide from the drag distance since touch down, positive to the right, whether
     * the pager may take the gesture.
     */
    abstract protected boolean isSlidingEnabled(int deltaX);


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
        * Shortcut the most recurring case: the user is in the dragging state
        * and he is moving his finger.We want to intercept this motion.
        */
        final int action = ev.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
            if (isSlidingEnabled((int) (ev.getX() - mBeginX)))
                return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();
        final int xDiff = (int) Math.abs(mLastMotionX - x);
        final int yDiff = (int) Math.abs(mLastMotionY - y);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mBeginX = x;
                // A DOWN during a running snap is claimed at once, so the pager keeps control of
                // the moving content.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
                        : TOUCH_STATE_SCROLLING;
                if(mCurScreen >= 0) {
                    // From the first touch with a current page onward, passes measure and lay out
                    // only that page.
                    mLayoutAllChild = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final int touchSlop = 30; // 横向滑动判定阈值，可以调节此参数
            /*
             * Scroll if the user moved far enough along the X axis
             */
                if (xDiff > (yDiff * 2) && xDiff > touchSlop) {
                    // Claims the gesture once horizontal travel since the last event exceeds 30 px
                    // and is more than twice the vertical travel.
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTouchState = TOUCH_STATE_REST;
                mForceToLayout = false;
                break;
        }
        mLastMotionX = x;
        mLastMotionY = y;
        // A claimed gesture still goes to the children when the subclass refuses this drag
        // distance.
        if (mTouchState == TOUCH_STATE_SCROLLING && !isSlidingEnabled((int) (x - mBeginX))) {
            return false;
        }
        return mTouchState != TOUCH_STATE_REST;
    }

    protected void setStartPage(int index) {
        mOriginalScreen = index;
    }

    protected void setLayoutAllChild() {
        // The next onLayout clears this after one full pass; UP or CANCEL in onInterceptTouchEvent
        // also clears it.
        mForceToLayout = true;
    }

    private class FrameInfo {
        private int mFrameWidth;
        private int mStartPoint;

        FrameInfo(int width, int horizotalStart) {
            mFrameWidth = width;
            mStartPoint = horizotalStart;
        }

        int getFrameWidth() {
            return mFrameWidth;
        }

        int getStartPoint() {
            return mStartPoint;
        }
    }

    public interface OnItemEventListener {
        void onItemClicked(View item, int position);
    }

    public interface OnPageSlideListener {
        /**
         * from and to are page indices and are equal while dragging; dx is the distance from touch
         * down, and 0 for jumps, edge pins and snaps.
         */
        void onPageSliding(View view, int from, int to, int dx);

        /**
         * count is getChildCount, which includes GONE children.
         */
        void onPageSlided(View view, int screen, int count);
    }

    public boolean isScrolling(){
        // True while a drag step has been flagged, or while the offset differs from mCurScreen
        // times the view width, as it does during a snap.
        return mIsMoving || (getScrollX() != mCurScreen * getWidth());
    }
}
