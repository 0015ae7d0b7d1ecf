/*
 * Adapts call-log cursor rows into list items. newView inflates the call_log_item layout as a
 * CallLogItemView and runs its setup once per created view. bindView can run many times on a
 * recycled view; it reads the current row into a CallLogMetaInfo and hands it to that view.
 */
package com.daltedex.andes.ui.activity.calllog;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.walkietalkie.R;

public class CallLogCursorAdapter extends CursorAdapter {
    private static final String TAG = "CallLogCursorAdapter";

    public CallLogCursorAdapter(Context context, Cursor c) {
        super(context, c, 0 /* flags */);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        CallLogItemView itemView = (CallLogItemView) LayoutInflater.from(context).
                inflate(R.layout.call_log_item, parent, false /** attachToRoot */);
        itemView.setup();

        return itemView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CallLogItemView itemView = (CallLogItemView) view;
        itemView.updateItemView(getCallLogInfo(cursor));
    }

    /**
     * Reads the row the cursor is currently positioned on. getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the four columns is absent from the cursor's projection,
     * so the query feeding this adapter must select all of them.
     */
    private CallLogMetaInfo getCallLogInfo(Cursor cursor) {
        CallLogMetaInfo callLogInfo = new CallLogMetaInfo();
        callLogInfo.lastTalkTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("last_talk_timestamp"));
        callLogInfo.callLogStatus = cursor.getInt(cursor.getColumnIndexOrThrow("call_log_status"));
        callLogInfo.peerId = cursor.getString(cursor.getColumnIndexOrThrow("call_log_identifier"));
        callLogInfo.peerType = cursor.getInt(cursor.getColumnIndexOrThrow("call_type"));

        return callLogInfo;
    }
}
