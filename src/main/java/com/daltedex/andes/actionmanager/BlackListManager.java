/*
 * Puts a peer on the block list or takes it off by changing the identifier bits on that peer's
 * stored user record. Blocking also deletes the peer's stored call log, chat messages and message
 * reminders. After each change the record is saved, UserMetaInfoManager is told to refresh and to
 * notify the peer process, and a usage event is recorded. showAddBlackListDialog wraps the add
 * path in a confirmation dialog that also hangs up any call with that user. The database queries
 * run on the calling thread.
 */
package com.daltedex.andes.actionmanager;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.microcall.IAppStateChangeListener;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo;
import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo_Table;
import com.daltedex.andes.model.metainfo.UserIdentifier;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页面的黑名单管理器 （会话列表，通话记录，聊天记录）
 */
public class BlackListManager {

    private static final String TAG = "BlackListManager";
    private static BlackListManager mInstance;
    private ArrayList<IAppStateChangeListener> mListenerList = new ArrayList<>();

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized BlackListManager getInst() {
        if (mInstance == null) {
            mInstance = new BlackListManager();
        }
        return mInstance;
    }

    private BlackListManager() {

    }

    public void addBlackList(String peerId) {
        UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(peerId);
        // XOR sets the block bit only when isInBlackList reports it unset. The guard keeps a
        // second add from toggling the bit back off.
        if (!UserMetaInfoManager.getInst().isInBlackList(peerId)) {
            userMetaInfo.userIdentifier ^= UserIdentifier.IDENTIFIER_BLACK_LIST;
        }
        // Saved whether or not the bit changed.
        userMetaInfo.save();

        // Blocking wipes the peer's call log, messages and reminders. removeBlackList does not
        // restore them.
        getInst().clearCallLog(peerId);
        UserMetaInfoManager.getInst().onNotifiedDataChange();
        UserMetaInfoManager.getInst().notifyPeerProcessDataChange();
        UsageUtils.record("/UI/ADD_BLACK_LIST/", "ADD_BLACK_LIST/", peerId);
        Log.d(TAG, "after added to black list type: " + UserMetaInfoManager.getInst().getUserMetaInfoByUserId(peerId).userType);
    }

    public void removeBlackList(String peerId) {
        UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(peerId);
        if (UserMetaInfoManager.getInst().isInBlackList(peerId)) {
            // The AND with IDENTIFIER_NONE is applied only while the user is blocked. Its effect
            // on the other identifier bits depends on that constant's value.
            userMetaInfo.userIdentifier &= UserIdentifier.IDENTIFIER_NONE;
        }
        userMetaInfo.save();
        UsageUtils.record("/UI/ADD_BLACK_LIST/", "REMOVE_BLACK_LIST/", peerId);
        Log.d(TAG, "after removed type: " + UserMetaInfoManager.getInst().getUserMetaInfoByUserId(peerId).userType);
        // Local listeners are refreshed before the peer process is notified, the same order
        // addBlackList uses.
        UserMetaInfoManager.getInst().onNotifiedDataChange();
        UserMetaInfoManager.getInst().notifyPeerProcessDataChange();
    }

    public void showAddBlackListDialog(final Context activity, final String userID) {
        final TDialog dialog = TDialog.getDefaultDialog(activity,
                2, null,
                activity.getResources().getString(R.string.group_add_black_list_confirm));
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first. Then the add runs, the call with this user is hung up
                // and a toast confirms.
                dialog.dismiss();
                getInst().addBlackList(userID);
                MicroCallActionManager.getInst().hangup(userID, null);

                Toast.makeText(activity, R.string.group_add_black_list_confirmed, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setTitle(R.string.group_add_black_list_confirm_title);
        dialog.setTitleVisible(true);
        dialog.show();
    }

    public void clearCallLog(String peerId) {
        clearCallLogRecord(peerId);
        clearChatMessageRecord(peerId);
        clearMessageReminderRecord(peerId);
        TLog.d(TAG, "clear callLogItem: peerId = " + peerId);
    }

    private void clearCallLogRecord(String peerId) {
        CallLogMetaInfo callLogMetaInfo = SQLite.select().from(CallLogMetaInfo.class)
                .where(CallLogMetaInfo_Table.peerId.eq(peerId)).querySingle();
        if (callLogMetaInfo != null) {
            callLogMetaInfo.delete();
        }
    }

    private void clearChatMessageRecord(String peerId) {
        List<ChatMessageMetaInfo> messageMetaInfoList = SQLite.select().from(ChatMessageMetaInfo.class)
                .where(ChatMessageMetaInfo_Table.peerId.eq(peerId)).queryList();
        if (messageMetaInfoList != null) {
            for (ChatMessageMetaInfo messageMetaInfo : messageMetaInfoList) {
                // Rows are deleted one at a time, one delete per matching message.
                messageMetaInfo.delete();
            }
        }
    }

    private void clearMessageReminderRecord(String peerId) {
        List<MessageReminderMetaInfo> messageReminderMetaInfoList = SQLite.select().from(MessageReminderMetaInfo.class)
                .where(MessageReminderMetaInfo_Table.reminderKey.eq(peerId)).queryList();
        if (messageReminderMetaInfoList != null) {
            for (MessageReminderMetaInfo metaInfo : messageReminderMetaInfoList) {
                metaInfo.delete();
            }
        }
    }
}
