/*
 * A vertical LinearLayout whose children can be reordered by long-press dragging. addView attaches
 * the shared touch, long-click and drag listeners to each child. The touch listener records where
 * the finger pressed inside the row. The long-click listener starts a platform drag carrying a
 * DragState for that row. The drag listener then swaps the dragged row with the row under the
 * finger and animates the displaced row from its old position. DragState tracks the dragged view
 * and its current index and is updated on every swap. The final child order is the result; the
 * layout keeps no separate list.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

import java.lang.ref.WeakReference;

public class DragLinearLayout extends LinearLayout {
    private static final String TAG = "DragLinearLayout";
    /**
     * One instance of each listener is shared by every child.
     */
    private MyDragListener mMyDragListener;
    private MyLongClickListener mMyLongClickListener;
    private MyTouchListener mMyTouchListener;
    private ScrollView mContaierScrollView;
    /**
     * Position of the last ACTION_DOWN inside the touched row; it becomes the drag shadow's touch
     * point.
     */
    private int mTouchPointX;
    private int mTouchPointY;

    /**
     * Set on ACTION_DRAG_STARTED to the state of the drag in progress.
     */
    private DragState mDragState;

    public DragLinearLayout(Context context) {
        super(context);
        init();
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // 初始化
    private void init() {
        // 设置Orientation
        setOrientation(LinearLayout.VERTICAL);

        mMyDragListener = new MyDragListener();
        mMyTouchListener = new MyTouchListener();
        mMyLongClickListener = new MyLongClickListener();
    }

    public void setContaierScrollView(ScrollView contaierScrollView) {
        this.mContaierScrollView = contaierScrollView;
    }

    // 添加View
    @Override
    public void addView(View child) {
        super.addView(child);

        // 添加监听器
        child.setOnLongClickListener(mMyLongClickListener);
        child.setOnDragListener(mMyDragListener);
        child.setOnTouchListener(mMyTouchListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Catches up when the finger has jumped past more than one row. If the target is two or more
     * slots away from the dragged row, the row first swaps with the neighbour one step short of
     * the target. For example, with the row at index 1 and a target of 4, swapViews(child 3, 3)
     * recurses to swap at 2 first, so the row moves 1→2→3 and ends next to the target.
     */
    private void swapViewIfNeed(int targetIndex, DragState state){
        if(targetIndex - state.getIndex() > 1){
            swapViews(getChildAt(targetIndex -1), targetIndex -1, state);
        }
        else if(state.getIndex() - targetIndex > 1){
            swapViews(getChildAt(targetIndex +1), targetIndex +1, state);
        }

    }

    /**
     * Recursion first closes any gap. The neighbour's Y is then recorded before the exchange and
     * the dragged row's index is updated. Just before the next draw, the neighbour animates over
     * 500 ms from its old Y to its new top, so it slides instead of jumping.
     */
    private void swapViews(final View view, int targetIndex, DragState state) {
        swapViewIfNeed(targetIndex, state);
        final float beforeY = view.getY();
        swapViewChildren(view, state.getView());
        state.setIndex(targetIndex);
        postOnPreDraw(view, new Runnable() {
            @Override
            public void run() {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, View.Y, beforeY, view.getTop())
                        .setDuration(500);
                objectAnimator.start();
            }
        });
    }

    /**
     * Removes the higher index first so the lower index still points at the right slot, then
     * inserts in ascending order so each view lands where the other was. For example, with indices
     * 1 and 3: remove 3, remove 1, add view2 at 1, then add view1 at 3.
     */
    public void swapViewChildren(View view1, View view2) {
        int index1 = indexOfChild(view1);
        int index2 = indexOfChild(view2);
        if (index1 < index2) {
            removeViewAt(index2);
            removeViewAt(index1);
            addView(view2, index1);
            addView(view1, index2);
        } else {
            removeViewAt(index1);
            removeViewAt(index2);
            addView(view1, index2);
            addView(view2, index1);
        }
    }

    /**
     * The index is read from the parent when the drag starts and is afterwards kept in step only
     * by swapViews, never read again.
     */
    private class DragState{
        private View mView;
        private int mIndex;

        public DragState(View view){
            this.mView = view;
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            mIndex = viewGroup.indexOfChild(view);
        }

        public View getView() {
            return mView;
        }

        public int getIndex() {
            return mIndex;
        }

        public void setIndex(int index) {
            mIndex = index;
        }
    }

    /**
     * Passes a new DragState as the drag's local state, which every drag event hands back.
     * Returning false reports the long click as not consumed.
     */
    private class MyLongClickListener implements OnLongClickListener{

        @Override
        public boolean onLongClick(View view) {
            MyDragShadowBuilder dragShadowBuilder = new MyDragShadowBuilder(view);
            view.startDrag(null, dragShadowBuilder,
                    new DragState(view), 0);
            return false;
        }
    }

    /**
     * Only records the ACTION_DOWN point. Returning false lets the event continue to the row's
     * normal click and long-click handling.
     */
    private class MyTouchListener implements OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchPointX = (int) motionEvent.getX();
                    mTouchPointY = (int) motionEvent.getY();
                    break;
            }
            return false;
        }
    }

    /**
     * Draws the shadow from a bitmap of the row taken while the drag background is set, then
     * restores list_item_bg. The WeakReference does not keep the row alive, and if the row is gone
     * the default shadow is drawn.
     */
    public class MyDragShadowBuilder extends View.DragShadowBuilder {
        private WeakReference<View> mView;
        private Paint mPaint;

        public MyDragShadowBuilder(View pView) {
            super(pView);
            mView = new WeakReference<View>(pView);
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setFilterBitmap(true);
            mPaint.setDither(true);
        }

        @Override
        public void onDrawShadow(final Canvas canvas) {
            final View lView = mView.get();
            if (lView == null) {
                super.onDrawShadow(canvas);
                return;
            }
            lView.setBackgroundResource(R.drawable.drag_list_background);
            lView.setDrawingCacheEnabled(true);
            Bitmap bm = Bitmap.createBitmap(lView.getDrawingCache());
            lView.setBackgroundResource(R.drawable.list_item_bg);
            // The source and destination rectangles are equal, so the bitmap is drawn at full size
            // with no scaling.
            Rect src = new Rect(0, 0, lView.getWidth(), lView.getHeight());
            Rect des = new Rect(0, 0, lView.getWidth(), lView.getHeight());
            canvas.drawBitmap(bm, src, des, mPaint);
        }

        @Override
        public void onProvideShadowMetrics(Point pShadowSize, Point pShadowTouchPoint) {
            final View lView = mView.get();
            pShadowSize.set(lView.getWidth(), lView.getHeight());
            pShadowTouchPoint.set(mTouchPointX, mTouchPointY);
        }

    }

    /**
     * Every child receives the drag events and reads the shared DragState from the event's local
     * state.
     */
    private class MyDragListener implements OnDragListener{

        // 处理拖拽事件
        @Override
        public boolean onDrag(View view, DragEvent event) {
            final DragState state = (DragState)event.getLocalState();

            int index = 0;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Only the dragged row hides, leaving an empty slot that moves as rows swap
                    // around it; ACTION_DRAG_ENDED shows it again.
                    if (view == state.getView()) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    mDragState = state;
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (view != state.getView()) {
                        TLog.i(TAG, "on location");
                        index = indexOfChild(view);
                        // A swap happens once the finger crosses the middle of a neighbouring row
                        // in the direction of travel. For example, over a 120 px row below the
                        // dragged one, event.getY() (relative to that row) must exceed 60.
                        // Otherwise only the catch-up in swapViewIfNeed runs.
                        if ((index > state.getIndex() && event.getY() > view.getHeight()/2)||
                                (index < state.getIndex() && event.getY() < view.getHeight()/2)) {
                            swapViews(view, index, state);
                        }
                        else {
                            swapViewIfNeed(index, state);
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:

                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    if (view == state.getView()) {
                        view.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }

            // Returning true on ACTION_DRAG_STARTED is what keeps this view receiving the later
            // events of the drag.
            return true;
        }
    }

    /**
     * Scrolls the container by 30 px when the dragged row lies within 100 px of the visible edge.
     * For example, with scrollY 0 and a height of 800, a row whose bottom is past 700 scrolls
     * down, and a row whose top is above 100 scrolls up.
     */
    private void handleScrollView(){
        if(mContaierScrollView != null && mDragState != null){
            View view = mDragState.getView();
            int viewTop = view.getTop();
            int viewBottom = view.getBottom();
            int scrollY = mContaierScrollView.getScrollY();
            int height = mContaierScrollView.getMeasuredHeight();
            int edgeMargin = 100;
            int scrollStep = 30;

            if(viewBottom > scrollY + height - edgeMargin) {
                mContaierScrollView.smoothScrollBy(0, scrollStep);
            }
            if(viewTop < scrollY + edgeMargin){
                mContaierScrollView.smoothScrollBy(0, -scrollStep);
            }
        }
    }

    /**
     * Runs the task once on the next pre-draw pass, after the swap has been laid out, so getTop
     * already gives the new position. The listener removes itself before running, so it fires only
     * once, and returning true lets that frame draw.
     */
    private void postOnPreDraw(final View view, final Runnable runnable) {
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver vto = observer;
                if(vto.isAlive()){
                    vto.removeOnPreDrawListener(this);
                }
                runnable.run();
                return true;
            }
        });
    }

}
