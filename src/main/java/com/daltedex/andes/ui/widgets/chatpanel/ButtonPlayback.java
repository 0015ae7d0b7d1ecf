/*
 * Chat-panel button that opens the message history for the current peer. A click is ignored unless
 * a delegate is set and the speaker button is free. Otherwise it flips the selected state, checks
 * the database for at least one stored message with this peer's id, and either launches the
 * message activity or shows an empty-history toast, then dismisses all panel hints and records a
 * usage event.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.chatmessage.ChatMessageActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.sql.language.SQLite;

public class ButtonPlayback extends ChatPanelButtonBase {
    private static final String TAG = "ButtonPlayback";

    private IChatPanelActionDelegate mChatPanelActionDelegate;

    public ButtonPlayback(final Context context) {
        super(context);
    }

    public ButtonPlayback(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPlayback(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getDisplayIcon() {
        return "i";
    }

    @Override
    public String getDisplayText() {
        return getResources().getString(R.string.chat_panel_play_back);
    }

    @Override
    public void onClick() {
        // Guard order matters: a missing delegate is logged as an error and a busy speaker button
        // as a warning, and in both cases selection is not toggled and no usage is recorded.
        if (mChatPanelActionDelegate == null) {
            TLog.e(TAG, "onClick: mChatPanelActioDelegate is null");
        } else if (mChatPanelActionDelegate.isSpeakerButtonOccupied()) {
            TLog.w(TAG, "onClick: speaker button is occupied, return");
        } else {
            // Selection flips on every accepted click, whether or not any history exists.
            setSelected(!isSelected());

            if (existChatMessageRecord()) {
                startChatMessageActivity();
            } else {
                showEmptyChatMessageToast();
            }

            mChatPanelActionDelegate.dismissChatPanelHint(IChatPanelActionDelegate.HINT_TYPE_ALL);
            UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_PLAY_BACK", "CLICK");
        }
    }

    @Override
    public void setChatPanelActionDelegate(final IChatPanelActionDelegate chatPanelActionDelegate) {
        mChatPanelActionDelegate = chatPanelActionDelegate;
    }

    private boolean existChatMessageRecord() {
        // One row is enough to prove history exists, so the query stops at the first match; a null
        // result means no message is stored for this peer.
        ChatMessageMetaInfo messageMetaInfo = SQLite.select()
                .from(ChatMessageMetaInfo.class)
                .where(ChatMessageMetaInfo_Table.peerId.eq(mPeerInfo.peerId))
                .limit(1)
                .querySingle();
        return messageMetaInfo != null;
    }

    private void startChatMessageActivity() {
        Context applicationContext = TPApplication.getAppContext();
        Intent chatMessageActIntent = new Intent(applicationContext, ChatMessageActivity.class);
        chatMessageActIntent.putExtra("peer_id", mPeerInfo.peerId);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        chatMessageActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(chatMessageActIntent);
    }

    private void showEmptyChatMessageToast() {
        ToastUtil.forceToShowToast(getResources().getString(R.string.chat_record_empty_hint), 60);
    }
}
