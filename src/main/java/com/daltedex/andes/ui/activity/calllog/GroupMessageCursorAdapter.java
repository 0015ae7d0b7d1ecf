/*
 * Shows each row of a group call-log cursor as an incoming-call top bar with accept and hang-up
 * buttons. newView builds a bare IncomingCallTopBar in code. bindView reads the row, wraps its
 * identifier in a group PeerInfo, and installs fresh button configs carrying that peer. Accept
 * asks MicroCallActionManager to join the group. Hang-up declines it and tells
 * CallLogChangeResponder the user quit. Both then refresh the missed-call message record.
 */
package com.daltedex.andes.ui.activity.calllog;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.calllog.CallLogChangeResponder;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.calllog.CallLogInfo;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.incomingcall.IncomingBarButtonConfig;
import com.daltedex.andes.ui.widgets.incomingcall.IncomingCallTopBar;
import com.daltedex.walkietalkie.R;

public class GroupMessageCursorAdapter extends CursorAdapter {
    private static final String TAG = "GroupMessageCursorAdapter";

    public GroupMessageCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new IncomingCallTopBar(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        IncomingCallTopBar incomingCallTopBar = ((IncomingCallTopBar)view);
        CallLogInfo callLogInfo = getCallLogInfo(cursor);

        // peer type 1: group peer
        PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, callLogInfo.callLogIdentifier);
        // The same peer goes to the bar and to both button configs. A recycled bar therefore gets
        // its shown peer and its click targets replaced together on every bind.
        incomingCallTopBar.setPeerInfo(peerInfo);
        incomingCallTopBar.setupButton(IncomingCallTopBar.ButtonType.ANSWER, new MessageButtonConfigAnswer(peerInfo));
        incomingCallTopBar.setupButton(IncomingCallTopBar.ButtonType.HANGUP, new MessageButtonConfigHangup(peerInfo));
    }

    /**
     * Accept button: it styles the icon and label with the accept colour and text, and on click
     * joins the group bound for this row.
     */
    private class MessageButtonConfigAnswer extends IncomingBarButtonConfig {
        public MessageButtonConfigAnswer(PeerInfo peerInfo) {
            super(peerInfo);
        }

        @Override
        public void setupActionItem(TextView actionIcon, TextView actionText) {
            Context context = TPApplication.getAppContext();
            actionIcon.setTypeface(TouchPalTypeface.ICON1);
            actionIcon.setText("l");
            actionIcon.setTextColor(context.getResources().getColorStateList(R.color.accept_call_bg));
            actionText.setText(context.getResources().getString(R.string.incoming_call_topbar_text_accept));
        }

        @Override
        public void onClick() {
            TLog.d(TAG, "MessageButtonConfigAnswer click: mPeerInfo = " + mPeerInfo);
            // Only the peer's id is passed on; the join call is issued before the missed-call
            // record is refreshed.
            MicroCallActionManager.getInst().joinGroup(mPeerInfo.peerId, null);
            CallLogChangeResponder.getInst().updateMissCallMessageRecord();
        }
    }

    /**
     * Hang-up button: it styles the icon and label with the hang-up colour and text, and on click
     * declines the row's group.
     */
    private class MessageButtonConfigHangup extends IncomingBarButtonConfig {
        public MessageButtonConfigHangup(PeerInfo peerInfo) {
            super(peerInfo);
        }

        @Override
        public void setupActionItem(TextView actionIcon, TextView actionText) {
            Context context = TPApplication.getAppContext();
            actionIcon.setTypeface(TouchPalTypeface.ICON1);
            actionIcon.setText("4");
            actionIcon.setTextColor(context.getResources().getColorStateList(R.color.hangup_bg));
            actionText.setText(context.getResources().getString(R.string.incoming_call_topbar_text_hangup));
        }

        @Override
        public void onClick() {
            TLog.d(TAG, "MessageButtonConfigHangup click: mPeerInfo = " + mPeerInfo);
            // Runs three steps in order: decline the group, report the user's quit for that group
            // id, then refresh the missed-call message record.
            MicroCallActionManager.getInst().declineGroup(mPeerInfo.peerId, null);
            CallLogChangeResponder.getInst().onUserQuitGroup(mPeerInfo.peerId);
            CallLogChangeResponder.getInst().updateMissCallMessageRecord();
        }
    }

    /**
     * Copies five columns of the current row into a new CallLogInfo; timestamps are read as long,
     * role, status and type as int. getColumnIndexOrThrow throws IllegalArgumentException if any
     * column is missing from the cursor.
     */
    private CallLogInfo getCallLogInfo(Cursor cursor) {
        CallLogInfo callLogInfo = new CallLogInfo();
        callLogInfo.hostRole = cursor.getInt(cursor.getColumnIndexOrThrow("host_role"));
        callLogInfo.lastTalkTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("last_talk_timestamp"));
        callLogInfo.callLogStatus = cursor.getInt(cursor.getColumnIndexOrThrow("call_log_status"));
        callLogInfo.callLogIdentifier = cursor.getString(cursor.getColumnIndexOrThrow("call_log_identifier"));
        callLogInfo.callType = cursor.getInt(cursor.getColumnIndexOrThrow("call_type"));

        return callLogInfo;
    }
}
