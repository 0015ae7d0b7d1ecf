/*
 * Shows contact search results in a ListView for a picker and reports taps back to the caller.
 * setSearchText queues a PickerSearchTask on mExecutor, handing it the shared number map. When the
 * task finishes it calls mCompleteListener, which replaces mDatas and redraws the adapter. A
 * tapped row sends its alt title and main title to the PickerSelectChangeInterface.
 * setSelectNumberList supplies the item keys that the adapter draws with a highlighted icon
 * instead of the contact photo. The constructor runs prepareData before prepareView, so the
 * adapter always has a list to count.
 */
package com.daltedex.andes.contactpicker;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.search.SearchResultDisplayInfo;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.thread.TAsyncQueueExecutor;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.utils.TimeUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class PickerSearchViewManager
{
    private static final String TAG = "PickerSearchViewManager";

    private ListView mListView;
    /**
     * Maps an item key to its ContactItem. The same map is given to every search task and is read
     * again here to fill the photo of rows that are not selected.
     */
    private ConcurrentHashMap<String, ContactItem> mNumberMap;

    /**
     * Holds the keys of selected rows and starts empty, so every row draws unselected until
     * setSelectNumberList is called. Each row does a linear contains() check on it.
     */
    private ArrayList<String> mSelectNumberList = new ArrayList<String>();

    private ArrayList<SearchResultDisplayInfo> mDatas;

    private SearchAdapter mAdapter;

    private PickerSearchTask.QueryCompleteListener mCompleteListener = new PickerSearchTask.QueryCompleteListener()
    {

        @Override
        public void onQueryComplete(ArrayList<SearchResultDisplayInfo> result)
        {
            // The whole result list replaces the old one rather than merging with it, so the
            // latest completed query decides what is shown.
            mDatas = result;
            mAdapter.notifyDataSetChanged();
        }
    };

    private PickerSelectChangeInterface mInterface;

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            VdsAgent.onItemClick(this, parent, view, position, id);
            if (mInterface != null)
            {
                // The ListView has no header rows, so the click position indexes mDatas directly.
                SearchResultDisplayInfo info = mDatas.get(position);
                // The alt title goes in as the first argument and the main title as the second.
                mInterface.onSelectedNumberChange(info.getAltTitle(), info.getMainTitle());
                // The rows redraw after the callback, which may have changed the selected keys.
                mAdapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Every search task goes through this one executor.
     */
    private TAsyncQueueExecutor mExecutor = new TAsyncQueueExecutor("PickerSearch");

    public PickerSearchViewManager(ConcurrentHashMap<String, ContactItem> numberMap , PickerSelectChangeInterface inter)
    {
        mNumberMap = numberMap;
        mInterface = inter;
        prepareData();
        prepareView();
    }

    public View getView()
    {
        return mListView;
    }

    private void prepareData()
    {
        mDatas = new ArrayList<SearchResultDisplayInfo>();
    }

    private void prepareView()
    {
        // The list is built with the application context rather than an activity context.
        mListView = new ListView(TPApplication.getAppContext());
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        mListView.setFastScrollEnabled(false);
        mListView.setCacheColorHint(SkinManager.getInst().getColor(R.color.transparent));
        mAdapter = new SearchAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
    }

    private class SearchAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused, so every view in it must be set on each call, including
            // the photo and both titles.
            if (convertView == null)
            {
                convertView = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.search_list_item);
            }

            SearchResultDisplayInfo searchResultDisplayInfo = mDatas.get(position);

            ContactPhotoView photoView = (ContactPhotoView) convertView.findViewById(R.id.photo_layout);
            View contentLayout = convertView.findViewById(R.id.content_layout);
            TextView main = (TextView) convertView.findViewById(R.id.content_main);
            TextView alt = (TextView) convertView.findViewById(R.id.content_alt);
            TextView mainView = (TextView) convertView.findViewById(R.id.main);

            // The selection check and the mNumberMap lookup both use the same item key.
            if (mSelectNumberList.contains(searchResultDisplayInfo.getItemKey()))
            {
                photoView.setTextIcon("3", SkinManager.getInst().getColor(R.color.andes_highlight));
            }
            else
            {
                photoView.setUnFriendContactItem(mNumberMap.get(searchResultDisplayInfo.getItemKey()));
            }

            // hint type 1: highlight ranges refer to the main title
            if (searchResultDisplayInfo.getHintType() == SearchResultDisplayInfo.HINT_MASK_MAIN)
            {
                SpannableStringBuilder style = new SpannableStringBuilder(searchResultDisplayInfo.getMainTitle());
                // Hint info is a flat array of (start, length) pairs. For example, {2, 3}
                // highlights characters 2 to 4 of the title, because end = 2 + 3 = 5 and spans are
                // end-exclusive.
                for (int i = 0; i < searchResultDisplayInfo.getHintInfo().length; i += 2)
                {
                    ForegroundColorSpan span =
                            new ForegroundColorSpan(SkinManager.getInst().getColor(R.color.search_list_item_highlight));
                    int start = searchResultDisplayInfo.getHintInfo()[i];
                    int end = start + searchResultDisplayInfo.getHintInfo()[i + 1];

                    // A pair with a negative start or a negative length is logged and skipped, so
                    // one bad range does not stop the other highlights.
                    if (start < 0 || end < start)
                    {
                        TLog.e(TAG, "start = " + start + ", end = " + end + ", searchResultDisplayInfo = " + searchResultDisplayInfo);
                    }
                    else
                    {
                        style.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                main.setText(style);
                alt.setText(searchResultDisplayInfo.getAltTitle());
            }
            else
            {
                // For other hint types the ranges apply to the alt title, and spans are added only
                // when hint info is non-null and non-empty.
                main.setText(searchResultDisplayInfo.getMainTitle());
                SpannableStringBuilder style = new SpannableStringBuilder(searchResultDisplayInfo.getAltTitle());
                if (searchResultDisplayInfo.getHintInfo() != null && searchResultDisplayInfo.getHintInfo().length > 0)
                {

                    for (int i = 0; i < searchResultDisplayInfo.getHintInfo().length; i += 2)
                    {
                        ForegroundColorSpan span =
                                new ForegroundColorSpan(SkinManager.getInst().getColor(R.color.search_list_item_highlight));
                        style.setSpan(span, searchResultDisplayInfo.getHintInfo()[i],
                                searchResultDisplayInfo.getHintInfo()[i] + searchResultDisplayInfo.getHintInfo()[i + 1],
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                alt.setText(style);
            }

            return convertView;
        }

        /**
         * Returns "" for 0, "HH:mm" for a time today, the localized "yesterday" string for
         * yesterday, and "MM-dd" for any other day.
         */
        private String getDateDisplay(long timeInMillis)
        {
            if (timeInMillis == 0)
            {
                return "";
            }
            else
            {
                Date date = new Date(timeInMillis);
                String time = TimeUtils.isToday(date) ? TimeUtils.formatTimeInMillisToDate(timeInMillis, "HH:mm")
                        : (TimeUtils.isYesterday(date)
                        ? TPApplication
                        .getAppContext().getString(R.string.call_log_time_status_yesterday)
                        : TimeUtils
                                .formatTimeInMillisToDate(timeInMillis, "MM-dd"));
                return time;
            }
        }

    }

    public void setSelectNumberList(ArrayList<String> selectNumberList)
    {
        // Stores the caller's list reference as given, so later changes the caller makes to that
        // list show up on the next redraw.
        mSelectNumberList = selectNumberList;
        mAdapter.notifyDataSetChanged();
    }

    public void setSearchText(String query)
    {
        // Results arrive later through mCompleteListener, not as a return value.
        mExecutor.queueTask(new PickerSearchTask(0, query, mNumberMap, mCompleteListener));
    }
}
