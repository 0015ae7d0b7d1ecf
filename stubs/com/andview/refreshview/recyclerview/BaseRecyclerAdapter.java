// Stand-in for the XRefreshView pull-to-refresh library's list adapter (no registry serves the
// library): the subclass's items, followed by the load-more footer once one is set.
package com.andview.refreshview.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = -1;

    private View mLoadMoreView;

    public abstract VH getViewHolder(View view);

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    public abstract void onBindViewHolder(VH holder, int position, boolean isItem);

    public abstract int getAdapterItemCount();

    public void setCustomLoadMoreView(View footer) {
        mLoadMoreView = footer;
        notifyDataSetChanged();
    }

    /** The footer the refresh view shows its load-more state in, or null. */
    public View getCustomLoadMoreView() {
        return mLoadMoreView;
    }

    private boolean isFooter(int position) {
        return mLoadMoreView != null && position == getAdapterItemCount();
    }

    @Override
    public int getItemCount() {
        // The count is only the items plus the footer; the library's adapter can also hold a
        // header view, which this stub has no place for.
        return getAdapterItemCount() + (mLoadMoreView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            if (mLoadMoreView.getParent() != null) {
                ((ViewGroup) mLoadMoreView.getParent()).removeView(mLoadMoreView);
            }
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return getViewHolder(mLoadMoreView);
        }
        return onCreateViewHolder(parent, viewType, true);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, !isFooter(position));
    }
}
