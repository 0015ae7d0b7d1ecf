/*
 * Backs a call log list with a DBFlow cursor list of CallLogMetaInfo rows, newest
 * lastTalkTimestamp first. Rows of peer type 0 or 2 are all shown, and rows of peer type 1 only
 * when callLogStatus is not 6. Each item read from the cursor has its callLogStatus replaced by
 * any in-progress status the UI responder holds for that peer. notifyDataSetChanged re-runs the
 * query before the list redraws.
 */
package com.daltedex.andes.baseframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daltedex.andes.actionmanager.engine.MainProcessUIResponder;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.calllog.CallLogItemView;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.list.FlowCursorList;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

public class CallLogDisplayAdapter extends BaseAdapter {
    private static final String TAG = "CallLogDisplayAdapter";

    private Context mContext;
    private FlowCursorList<CallLogMetaInfo> mCallLogCursorList;

    public CallLogDisplayAdapter(Context context) {
        mContext = context;
        // The query is built twice; this copy only feeds the log line.
        TLog.d(TAG, "whereClause = " + getSelectClause().getQuery().trim());
        mCallLogCursorList = new FlowCursorList<>(true, getSelectClause());
    }

    /**
     * Builds peerType=0 OR (peerType=1 AND callLogStatus<>6) OR peerType=2, sorted descending. For
     * example, a type-1 row with status 6 is left out, while a type-1 row with status 3 is kept.
     */
    private Where<CallLogMetaInfo> getSelectClause() {
        return new Select().from(CallLogMetaInfo.class)
            .where(CallLogMetaInfo_Table.peerType.is(0))
            .or(
                ConditionGroup.clause()
                    .and(CallLogMetaInfo_Table.peerType.is(1))
                    .and(CallLogMetaInfo_Table.callLogStatus.isNot(6))
            ).or(CallLogMetaInfo_Table.peerType.is(2))
            .orderBy(CallLogMetaInfo_Table.lastTalkTimestamp, false);
    }

    @Override
    public int getCount() {
        return mCallLogCursorList.getCount();
    }

    @Override
    public CallLogMetaInfo getItem(int position) {
        CallLogMetaInfo metaInfo = mCallLogCursorList.getItem(position);
        int transitCallLogStatus = MainProcessUIResponder.getInst().getCallLogStatusUIResponder()
            .getTransitCallLogStatus(metaInfo.peerId);
        // -1 means the responder has no in-progress status for this peer, so the stored status
        // stands.
        if (transitCallLogStatus != -1) {
            metaInfo.callLogStatus = transitCallLogStatus;
        }
        return metaInfo;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow row order and shift when a refresh reorders
        // rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallLogItemView itemView = (CallLogItemView) convertView;

        // Only newly inflated rows get setup(); recycled rows are just refilled with the item at
        // the new position.
        if (itemView == null) {
            itemView = (CallLogItemView) LayoutInflater.from(mContext).inflate(R.layout.call_log_item, parent, false);
            itemView.setup();
        }

        CallLogMetaInfo callLogMetaInfo = getItem(position);
        itemView.updateItemView(callLogMetaInfo);
        return itemView;
    }

    @Override
    public void notifyDataSetChanged() {
        TLog.d(TAG, "notifyDataSetChanged");
        // Refreshing before super makes the list's next getCount and getItem calls read the re-run
        // query.
        mCallLogCursorList.refresh();
        super.notifyDataSetChanged();
    }
}
