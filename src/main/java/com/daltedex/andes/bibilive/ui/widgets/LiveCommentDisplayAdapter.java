/*
 * Backs a comment list with an in-memory list capped at 300 entries. New batches are appended at
 * the end, and each row is shown as a LiveCommentItemView bound to its comment.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daltedex.andes.bibilive.model.BiBiCommentItem;

import java.util.ArrayList;

public class LiveCommentDisplayAdapter extends BaseAdapter {
    private static final String TAG = "LiveCommentDisplayAdapter";
    private static final int COMMENT_LIMITATION = 300;

    private Context mContext;
    private ArrayList<BiBiCommentItem> mCommentList;

    public LiveCommentDisplayAdapter(Context inContext) {
        mContext = inContext;
        mCommentList = new ArrayList<>();
    }

    public void insertComment(ArrayList<BiBiCommentItem> inList) {
        // A null or empty batch changes nothing and triggers no refresh.
        if (null != inList && !inList.isEmpty()) {
            mCommentList.addAll(inList);
            // limit the item count
            while (mCommentList.size() > COMMENT_LIMITATION) {
                mCommentList.remove(0);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mCommentList.size();
    }

    @Override
    public BiBiCommentItem getItem(int position) {
        return mCommentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are cast to LiveCommentItemView because that is the only row type this
        // adapter creates; each reused row is rebound to the item at its position.
        LiveCommentItemView liveCommentItemView = (LiveCommentItemView) convertView;
        if (null == liveCommentItemView) {
            liveCommentItemView = new LiveCommentItemView(mContext);
        }
        liveCommentItemView.updateCommentItem(getItem(position));
        return liveCommentItemView;
    }
}
