// Stand-in for the XRefreshView pull-to-refresh library (no registry serves it): a vertical frame
// around one list. Pulling the list down past its top and letting go refreshes; at the bottom, the
// load-more footer of a BaseRecyclerAdapter loads more when pulled up and let go (or, with auto load,
// when the list is scrolled to its end).
package com.andview.refreshview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

public class XRefreshView extends LinearLayout {

    public interface XRefreshViewListener {
        void onRefresh();

        void onLoadMore(boolean isSilence);

        void onRelease(float direction);

        void onHeaderMove(double headerMovePercent, int offsetY);
    }

    private static final int DRAG_NONE = 0;
    private static final int DRAG_HEADER = 1;
    private static final int DRAG_FOOTER = 2;

    private final TextView mHeader;
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private XRefreshViewListener mListener;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable;
    private boolean mAutoLoadMore;
    private boolean mReleaseToLoadMore;
    private boolean mLoadComplete;
    private boolean mRefreshing;
    private boolean mLoadingMore;
    private int mDrag = DRAG_NONE;
    private float mDownY;
    private int mOffset;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) (56 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        View footer = getFooter();
        if (footer != null) {
            footer.setVisibility(enable ? VISIBLE : GONE);
        }
    }

    public void setAutoLoadMore(boolean auto) {
        mAutoLoadMore = auto;
    }

    public void enableReleaseToLoadMore(boolean enable) {
        mReleaseToLoadMore = enable;
    }

    /** With complete set, the footer says there is no more and loading more stops until it is cleared. */
    public void setLoadComplete(boolean complete) {
        mLoadComplete = complete;
        setFooterState(complete ? XRefreshViewFooter.STATE_COMPLETE : XRefreshViewFooter.STATE_NORMAL);
    }

    /**
     * The header drops to zero height at once in this stub, while the library scrolls it back with
     * an animation.
     */
    public void stopRefresh() {
        mRefreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        mLoadingMore = false;
        setFooterState(mLoadComplete ? XRefreshViewFooter.STATE_COMPLETE : XRefreshViewFooter.STATE_NORMAL);
    }

    private View getContent() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * Only a RecyclerView whose adapter is a BaseRecyclerAdapter holding an XRefreshViewFooter
     * gets a footer in this stub, so load-more state is shown nowhere for any other content; the
     * library also drives other content views, such as a ListView or ScrollView.
     */
    private XRefreshViewFooter getFooter() {
        View content = getContent();
        if (content instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) content).getAdapter();
            if (adapter instanceof BaseRecyclerAdapter
                    && ((BaseRecyclerAdapter) adapter).getCustomLoadMoreView() instanceof XRefreshViewFooter) {
                return (XRefreshViewFooter) ((BaseRecyclerAdapter) adapter).getCustomLoadMoreView();
            }
        }
        return null;
    }

    private void setFooterState(int state) {
        XRefreshViewFooter footer = getFooter();
        if (footer != null) {
            footer.setState(state);
        }
    }

    private void setHeaderHeight(int height) {
        LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
        lp.height = height;
        mHeader.setLayoutParams(lp);
        if (mRefreshing) {
            mHeader.setText("Refreshing…");
        } else {
            mHeader.setText(height >= mHeaderHeight ? "Release to refresh" : "Pull down to refresh");
        }
    }

    private boolean canLoadMore() {
        return mPullLoadEnable && !mLoadComplete && !mLoadingMore && !mRefreshing;
    }

    private void startLoadMore() {
        mLoadingMore = true;
        setFooterState(XRefreshViewFooter.STATE_LOADING);
        if (mListener != null) {
            // The isSilence flag is always false here because this stub has no silent load-more;
            // the library passes true when it loads more silently.
            mListener.onLoadMore(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getContent();
        if (content instanceof RecyclerView) {
            ((RecyclerView) content).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (mAutoLoadMore && dy > 0 && canLoadMore() && !recyclerView.canScrollVertically(1)) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (content == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDrag = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (dy > mTouchSlop && mPullRefreshEnable && !mRefreshing && !mLoadingMore
                        && !content.canScrollVertically(-1)) {
                    mDrag = DRAG_HEADER;
                } else if (dy < -mTouchSlop && mReleaseToLoadMore && !mAutoLoadMore && canLoadMore()
                        && !content.canScrollVertically(1)) {
                    mDrag = DRAG_FOOTER;
                }
                break;
            default:
                break;
        }
        return mDrag != DRAG_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDrag == DRAG_NONE) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mDrag == DRAG_HEADER) {
                    mOffset = (int) Math.max(0, (ev.getY() - mDownY) / 2);
                    setHeaderHeight(mOffset);
                    if (mListener != null) {
                        mListener.onHeaderMove((double) mOffset / mHeaderHeight, mOffset);
                    }
                } else {
                    mOffset = (int) Math.max(0, (mDownY - ev.getY()) / 2);
                    getContent().setTranslationY(-mOffset);
                    setFooterState(mOffset >= mHeaderHeight ? XRefreshViewFooter.STATE_READY
                            : XRefreshViewFooter.STATE_NORMAL);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int drag = mDrag;
                mDrag = DRAG_NONE;
                if (mListener != null) {
                    mListener.onRelease(drag == DRAG_HEADER ? mOffset : -mOffset);
                }
                if (drag == DRAG_HEADER) {
                    if (mOffset >= mHeaderHeight) {
                        mRefreshing = true;
                        setHeaderHeight(mHeaderHeight);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                } else {
                    getContent().setTranslationY(0);
                    if (mOffset >= mHeaderHeight) {
                        startLoadMore();
                    } else {
                        setFooterState(XRefreshViewFooter.STATE_NORMAL);
                    }
                }
                mOffset = 0;
                return true;
            default:
                return true;
        }
    }
}
