/*
 * Adapts a live DBFlow cursor over missed group-call logs, newest first, into rows drawn as
 * IncomingCallTopBar views. Each row shows the group together with the user who invited you, taken
 * from the group's stored inviter id. The row's answer button joins the group call and its hangup
 * button declines it. notifyDataSetChanged re-runs the query before redrawing, so the counts and
 * items always come from the latest table contents.
 */
package com.daltedex.andes.ui.activity.calllog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.basic.UserBasicInfo;
import com.daltedex.andes.model.calllog.CallLogStatus;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.incomingcall.IncomingBarButtonConfig;
import com.daltedex.andes.ui.widgets.incomingcall.IncomingCallTopBar;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.list.FlowCursorList;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

public class GroupMessageCenterDisplayAdapter extends BaseAdapter {
    private static final String TAG = "GroupMessageCenterDisplayAdapter";
    private Context mContext;
    private FlowCursorList<CallLogMetaInfo> mGroupMesssageCursorList;

    public GroupMessageCenterDisplayAdapter(Context context) {
        mContext = context;
        // The cursor list is built once from the query, and later reads go through it until
        // refresh is called.
        mGroupMesssageCursorList = new FlowCursorList<>(true, getSelectClause());
    }

    // group call logs with status 6, newest first
    private Where<CallLogMetaInfo> getSelectClause() {
        // The two conditions are joined with AND, so a row must be a group peer and also be a
        // missed call.
        return new Select().from(CallLogMetaInfo.class).where(ConditionGroup.clause()
                .and(CallLogMetaInfo_Table.peerType.is(PeerInfo.PEER_TYPE_GROUP))
                .and(CallLogMetaInfo_Table.callLogStatus.is(CallLogStatus.MISS_CALL))
        ).orderBy(CallLogMetaInfo_Table.lastTalkTimestamp, false);
    }

    @Override
    public int getCount() {
        return mGroupMesssageCursorList.getCount();
    }

    @Override
    public CallLogMetaInfo getItem(int position) {
        return mGroupMesssageCursorList.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows shift after a refresh.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast works because this adapter only ever creates IncomingCallTopBar views for
        // recycling.
        IncomingCallTopBar incomingCallTopBar = (IncomingCallTopBar)convertView;
        if (incomingCallTopBar == null) {
            incomingCallTopBar = new IncomingCallTopBar(mContext);
        }
        CallLogMetaInfo callLogInfo = getItem(position);
        // When no log is found at the position, the bar is returned without being bound.
        if (callLogInfo != null) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, callLogInfo.peerId);
            GroupMetaInfo groupMetaInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(callLogInfo.peerId);
            // The inviter shown is found through the group's stored inviter id, not through the
            // call log itself.
            UserMetaInfo inviterMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(groupMetaInfo.inviterUserId);
            TLog.d(TAG, "groupMetaInfo = " + groupMetaInfo + ", inviterMetaInfo = " + inviterMetaInfo);
            UserBasicInfo inviterInfo = new UserBasicInfo(inviterMetaInfo.userId, inviterMetaInfo.contactPhoneNumber);
            incomingCallTopBar.setPeerInfo(peerInfo, inviterInfo);
            // New button configs are made on each bind, so a recycled bar always acts on the peer
            // of its current row.
            incomingCallTopBar.setupButton(IncomingCallTopBar.ButtonType.ANSWER, new MessageButtonConfigAnswer(peerInfo));
            incomingCallTopBar.setupButton(IncomingCallTopBar.ButtonType.HANGUP, new MessageButtonConfigHangup(peerInfo));
        }
        return incomingCallTopBar;
    }

    @Override
    public void notifyDataSetChanged() {
        // The cursor is refreshed first, so the redraw triggered by super reads the re-run query.
        mGroupMesssageCursorList.refresh();
        super.notifyDataSetChanged();
    }

    /**
     * Answer button: on click, it joins the group call whose id is carried in the row's peer info.
     */
    private class MessageButtonConfigAnswer extends IncomingBarButtonConfig {
        public MessageButtonConfigAnswer(PeerInfo peerInfo) {
            super(peerInfo);
        }

        @Override
        public void setupActionItem(TextView iconView, TextView textView) {
            Context context = TPApplication.getAppContext();
            iconView.setTypeface(TouchPalTypeface.ICON1);
            iconView.setText("u");
            iconView.setTextColor(context.getResources().getColorStateList(R.color.accept_call_bg));
            textView.setText(context.getResources().getString(R.string.incoming_call_topbar_text_accept));
        }

        @Override
        public void onClick() {
            TLog.d(TAG, "MessageButtonConfigAnswer click: mPeerInfo = " + mPeerInfo);
            MicroCallActionManager.getInst().joinGroup(mPeerInfo.peerId, null);
        }
    }

    /**
     * Hangup button: on click, it declines the group call identified by the row's peer info.
     */
    private class MessageButtonConfigHangup extends IncomingBarButtonConfig {
        public MessageButtonConfigHangup(PeerInfo peerInfo) {
            super(peerInfo);
        }

        @Override
        public void setupActionItem(TextView iconView, TextView textView) {
            Context context = TPApplication.getAppContext();
            iconView.setTypeface(TouchPalTypeface.ICON1);
            iconView.setText("l");
            iconView.setTextColor(context.getResources().getColorStateList(R.color.hangup_bg));
            textView.setText(context.getResources().getString(R.string.incoming_call_topbar_text_hangup));
        }

        @Override
        public void onClick() {
            TLog.d(TAG, "MessageButtonConfigHangup click: mPeerInfo = " + mPeerInfo);
            MicroCallActionManager.getInst().declineGroup(mPeerInfo.peerId, null);
        }
    }
}
