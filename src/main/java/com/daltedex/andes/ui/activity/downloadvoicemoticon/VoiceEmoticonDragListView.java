/*
 * Lets the user reorder list rows by dragging. A press at or to the right of a row's
 * voice_emoticon_status view is caught in onInterceptTouchEvent, which snapshots the row as a
 * bitmap and shows it in a floating window through startDrag. While that image exists,
 * onTouchEvent routes MOVE events to onDrag. onDrag moves the window, tracks the row under the
 * finger, swaps adapter entries through onChange and shifts the list in doScroller. UP or CANCEL
 * removes the image through stopDrag, and UP also refreshes the adapter in onDrop. The adapter is
 * cast to DownloadVoiceEmoticonAdapter, and setLock turns dragging off.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

public class VoiceEmoticonDragListView extends ListView
{
    private static final String TAG = "VoiceEmoticonDragListView";
    private static final int STEP   = 1;

    private WindowManager.LayoutParams mWindowParams;    //用于控制拖拽项的显示的参数
    private WindowManager              mWindowManger;
    private ImageView                  mDragImageView;   //被拖拽项的影像,其实是一个ImageView

    private int mDragPoint;             //在当前数据项中的位置
    private int mDragOffset;            //当前视图和屏幕的距离(这里只使用了y方向上)
    private int mDragPosition;          //正在被拖拽的item的position
    private int mDragScrPosition;       //在 MotionEvent.ACTION_DOWN被拖拽的item的position
    private int mScaledTouchSlop;
    /**
     * Scroll thresholds, recomputed at each drag start as one third and two thirds of the list
     * height; for example, a 900 px list gives 300 and 600.
     */
    private int mUpScrollBounce;
    private int mDownScrollBounce;
    /**
     * Adapter position where the dragged entry currently sits; onChange swaps from it to
     * mDragPosition and then moves it along, so the entry travels one swap at a time.
     */
    private int mTempChangeId;
    /**
     * Pixel shift doScroller adds to the dragged row's top: positive above the upper threshold,
     * negative below the lower one, zero in between.
     */
    private int mCurrentStep;

    /**
     * Row parts shown during a drag: mDragLayout is hidden and mDrayAniLayout shown at drag start,
     * and stopDrag reverses both.
     */
    private View mDragLayout;
    private View mDrayAniLayout;

    /**
     * When true, no drag starts and onTouchEvent passes everything to ListView.
     */
    private boolean mIsLock = false;

    /**
     * This constructor leaves mScaledTouchSlop at 0.
     */
    public VoiceEmoticonDragListView(Context context)
    {
        super(context);
    }

    public VoiceEmoticonDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        boolean flag = false;
        if(action == MotionEvent.ACTION_DOWN && !mIsLock)
        {
            int x = (int)ev.getX();
            int y = (int)ev.getY();
            TLog.i(TAG, "onInterceptTouchEvent, x:" + x + ", y:" + y);
            // pointToPosition gives -1 when the touch is not on a row, and the event is then left
            // to ListView.
            int touchPosition = pointToPosition(x, y);
            this.mDragScrPosition = touchPosition;
            this.mDragPosition = touchPosition;
            mTempChangeId = touchPosition;
            if(this.mDragPosition == -1)
                flag = super.onInterceptTouchEvent(ev);   //放弃处理事件， 调用父类的方法处理
            else {
                // Children are indexed from the first visible position; touch position 12 with
                // first visible 10 gives child 2.
                ViewGroup itemView = (ViewGroup)getChildAt(touchPosition - getFirstVisiblePosition());
                // mDragPoint is the finger's offset inside the row, and mDragOffset converts list
                // y to screen y, so y - mDragPoint + mDragOffset is the row's top on screen.
                mDragPoint = y - itemView.getTop();
                mDragOffset = (int)(ev.getRawY() - y);

                mDragLayout = itemView.findViewById(R.id.drag_item_layout);
                mDrayAniLayout = itemView.findViewById(R.id.drag_item_ani_layout);
                View dragger = itemView.findViewById(R.id.voice_emoticon_status);

                // A drag starts only when the press is right of the dragger's left edge; other
                // presses still set the positions above but start no drag.
                if (dragger != null && x > dragger.getLeft()) {
                    mUpScrollBounce = getHeight() / 3;
                    mDownScrollBounce = getHeight() * 2 / 3;
                    // The drag background is applied only while the drawing cache is copied, so
                    // the bitmap carries the drag look and the row in the list returns to its
                    // normal background.
                    itemView.setBackgroundResource(R.drawable.drag_list_background);
                    itemView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(itemView.getDrawingCache());

                    itemView.setBackgroundResource(R.drawable.list_item_bg);
                    mDragLayout.setVisibility(View.GONE);
                    mDrayAniLayout.setVisibility(View.VISIBLE);
                    // Once startDrag sets mDragImageView, later events of this gesture are handled
                    // by onTouchEvent.
                    startDrag(bitmap, y);
                }
            }
        } else
        {
            flag = super.onInterceptTouchEvent(ev);
        }
        return flag;
    }

    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean flag = false;
        // Events are consumed only while a floating image exists and the drag position is valid.
        if(mDragImageView != null && mDragPosition != -1 && !mIsLock)
        {
            int y;
            int action = ev.getAction();
            switch(action)
            {
                case MotionEvent.ACTION_UP:
                    y = (int)ev.getY();
                    TLog.i(TAG, "onTouchEvent ACTION_UP upY:" + y);
                    // stopDrag runs first so the window is removed and the row views are restored
                    // before the adapter refreshes.
                    stopDrag();
                    onDrop(y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    y = (int)ev.getY();
                    TLog.i(TAG, "onTouchEvent ACTION_MOVE moveY:" + y);
                    onDrag(y);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    break;

                default:
                    break;
            }
            flag = true;
        } else
        {
            flag = super.onTouchEvent(ev);
        }
        return flag;
    }

    public void setLock(boolean lock)
    {
        mIsLock = lock;
    }

    private void startDrag(Bitmap bitmap, int y)
    {
        mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.gravity = Gravity.TOP;
        mWindowParams.x = 0;
        // With Gravity.TOP and x 0, the window sits at the screen top, so y is given in screen
        // coordinates.
        mWindowParams.y = (y - mDragPoint) + mDragOffset;

        TLog.i(TAG, "stratDrag mDragPoint:" + mDragPoint);
        TLog.i(TAG, "startDrag mDragOffset:" + mDragOffset);
        TLog.i(TAG, "startDrag y:" + y);

        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE lets touches pass through the floating image, so the list keeps
        // receiving MOVE and UP.
        mWindowParams.flags =
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.windowAnimations = 0;
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);
        // "window" is the WINDOW_SERVICE name.
        mWindowManger = (WindowManager)getContext().getSystemService("window");
        mWindowManger.addView(imageView, mWindowParams);
        mDragImageView = imageView;
    }


    private void stopDrag() {
        // The null check makes a second call a no-op.
        if (mDragImageView != null) {
            mWindowManger.removeView(mDragImageView);
            mDragImageView = null;

            if (mDragLayout != null) mDragLayout.setVisibility(View.VISIBLE);
            if (mDrayAniLayout != null) mDrayAniLayout.setVisibility(View.GONE);

            DownloadVoiceEmoticonAdapter adapter = (DownloadVoiceEmoticonAdapter)getAdapter();
            adapter.stopDrag();
        }
    }

    private void onDrag(int y) {
        int dragTop = y - mDragPoint;

        // The image follows the finger only while its top stays at or below the list's top, and it
        // turns half transparent on the first move.
        if (mDragImageView != null && dragTop >= 0) {
            mWindowParams.alpha = 0.5f;
            mWindowParams.y = (y - mDragPoint) + mDragOffset;
            mWindowManger.updateViewLayout(mDragImageView, mWindowParams);
        }

        // x 0 samples the row at the left edge; -1, a gap between rows, keeps the previous
        // position.
        int tmepPositon = pointToPosition(0, y);
        if(tmepPositon != -1)
        {
            mDragPosition = tmepPositon;
        }

        onChange(y);

        doScroller(y);
    }

    private void onDrop(int y)
    {
        // y is not used; the adapter is refreshed only when the position is within its count.
        if (mDragPosition < getAdapter().getCount()) {
            DownloadVoiceEmoticonAdapter adapter = (DownloadVoiceEmoticonAdapter) getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    private void doScroller(int y) {
        if (y < mUpScrollBounce) {
            // Near the top, y 100 with threshold 300 gives 200/10 + 1 = 21. Near the bottom, y 800
            // with threshold 600 gives -(201)/10 = -20, because integer division truncates.
            mCurrentStep = (mUpScrollBounce - y) / 10 + STEP;
        } else if (y > mDownScrollBounce) {
            mCurrentStep = -(y - mDownScrollBounce + STEP) / 10;
        } else {
            mCurrentStep = 0;
        }

        // The shift applies only while the dragged row is visible.
        View view = getChildAt(mDragPosition - getFirstVisiblePosition());
        if (view != null) {
            setSelectionFromTop(mDragPosition, view.getTop() + mCurrentStep);
        }
    }

    private void onChange(int y)
    {
        if (mDragPosition < getAdapter().getCount()) {
            DownloadVoiceEmoticonAdapter adapter = (DownloadVoiceEmoticonAdapter) getAdapter();
            if((mDragPosition != mTempChangeId))
            {
                // For example, if the entry sits at 3 and the finger reaches row 4, positions 3
                // and 4 are switched and mTempChangeId becomes 4.
                adapter.switchPosition(mTempChangeId, mDragPosition);
                mTempChangeId = mDragPosition;
            }

        }

        int tmepPositon = pointToPosition(0, y);
        if(tmepPositon != -1)
        {
            mDragPosition = tmepPositon;
        }

        // Above the first child or below the last one, the target is clamped to the first or last
        // visible position.
        if(y < getChildAt(0).getTop())
        {
            mDragPosition = getFirstVisiblePosition();
        } else if(y > getChildAt(getChildCount() - 1).getBottom())
        {
            mDragPosition = getLastVisiblePosition();
        }
    }
}
