/*
 * Feeds live-broadcast items into a list view, using one BiBiLiveItemView per row. The list starts
 * empty and is replaced as a whole by notifyLiveListChanged, which then refreshes the view.
 * getView reuses a recycled row when one is given and fills it with the item, a fixed cover
 * drawable and a fixed audience-count color.
 */
package com.daltedex.andes.bibilive.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daltedex.andes.bibilive.model.BiBiLiveItem;
import com.daltedex.andes.bibilive.ui.widgets.BiBiLiveItemView;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class LiveItemDisplayAdapter extends BaseAdapter {

    private static final String TAG = "LiveItemDisplayAdapter";

    private Context mContext;

    private ArrayList<BiBiLiveItem> mBiBiLiveList;

    public LiveItemDisplayAdapter(Context context) {
        this.mContext = context;
        mBiBiLiveList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mBiBiLiveList.size();
    }

    @Override
    public BiBiLiveItem getItem(int position) {
        return mBiBiLiveList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not follow an item when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes that every recycled view was created by this adapter.
        BiBiLiveItemView itemView = (BiBiLiveItemView) convertView;
        if (itemView == null) {
            itemView = new BiBiLiveItemView(mContext);
        }

        BiBiLiveItem item = getItem(position);
        int coverResId = R.drawable.live_cover_letusbibi;
        int audienceCountResId = R.color.bibi_live_comment_content_color;
        itemView.updateLiveItemView(item, coverResId,
                audienceCountResId);
        return itemView;
    }

    public void notifyLiveListChanged(ArrayList<BiBiLiveItem> liveList) {
        // The caller's list is kept by reference; it must not be null, because getCount calls
        // size() on it.
        mBiBiLiveList = liveList;
        notifyDataSetChanged();
    }
}
