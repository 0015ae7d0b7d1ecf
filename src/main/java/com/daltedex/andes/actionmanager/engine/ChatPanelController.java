/*
 * Forwards call, chat and emoji events to the ChatAssembleView currently attached, and does
 * nothing to the view when none is attached. Entering talk, listen and talk idle also notify the
 * AudioVideoPeacemaker singleton whether or not a view is attached. setChatAssembleView attaches,
 * replaces or, given null, detaches the view, and getPeerInfo reads from whichever view is
 * attached.
 */
package com.daltedex.andes.actionmanager.engine;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.chatpanel.ChatAssembleView;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.video.engine.AudioVideoPeacemaker;
import com.daltedex.andes.voip.MicroCallState;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * Controlling cross-layer events between chat panel components
 */

public class ChatPanelController {
    private static final String TAG = "ChatPanelController";
    /**
     * Null until set and whenever detached; every view call below checks it first.
     */
    private ChatAssembleView mChatAssembleView;

    public PeerInfo getPeerInfo() {
        // Returns null when no view is attached.
        return mChatAssembleView != null ? mChatAssembleView.getPeerInfo() : null;
    }

    public void setChatAssembleView(ChatAssembleView chatAssembleView) {
        mChatAssembleView = chatAssembleView;
    }

    /** Triggering ChatPanel transitions when call is initiated */
    public void triggerStartTalk(PeerInfo peerInfo) {
        TLog.d(TAG, "triggerStartTalk, peerInfo = " + peerInfo);
        if (mChatAssembleView != null) {
            mChatAssembleView.eventEnterTalk(peerInfo);
        }
        // Runs even without a view, so audio and video state changes while no panel is shown.
        AudioVideoPeacemaker.getInst().onEventEnterTalk();
    }

    /** Triggering ChatPanel transitions when call is being responded */
    public void triggerStartListen(PeerInfo peerInfo) {
        TLog.d(TAG, "triggerStartListen, peerInfo = " + peerInfo);
        if (mChatAssembleView != null) {
            mChatAssembleView.eventEnterListen(peerInfo);
        }
        AudioVideoPeacemaker.getInst().onEventEnterListen();
    }

    /** Triggering ChatPanel transitions when user picks up incoming call */
    public void triggerUserPickupIncoming(PeerInfo peerInfo) {
        // Unlike the other transitions, this one neither logs nor notifies AudioVideoPeacemaker.
        if (mChatAssembleView != null) {
            mChatAssembleView.eventEnterUserPickupIncoming(peerInfo);
        }
    }

    /** Triggering ChatPanel transitions when call enters idle */
    public void triggerEnterTalkIdle(PeerInfo peerInfo, MicroCallState oldState) {
        TLog.d(TAG, "triggerEnterTalkIdle, peerInfo = " + peerInfo);
        if (mChatAssembleView != null) {
            mChatAssembleView.eventEnterTalkIdle(peerInfo, oldState);
        }
        // Like entering talk, this runs even without a view attached.
        AudioVideoPeacemaker.getInst().onEventEnterTalkIdle();
    }

    /** Triggering ChatPanel transitions when call is disconnected */
    public void triggerEnterCallDisconnect(PeerInfo peerInfo) {
        TLog.d(TAG, "triggerEnterCallDisconnect, peerInfo = " + peerInfo);
        if (mChatAssembleView != null) {
            // Only the view is told; AudioVideoPeacemaker is not notified on disconnect.
            mChatAssembleView.eventEnterDisconnect(peerInfo);
        }
    }

    public void triggerLocalAudioRecorded(PeerInfo peerInfo) {
        if (mChatAssembleView != null) {
            mChatAssembleView.eventLocalAudioRecorded(peerInfo);
        }
    }

    public void triggerInviteToChat(PeerInfo peerInfo) {
        if (mChatAssembleView != null) {
            mChatAssembleView.eventInviteToChat(peerInfo);
        }
    }

    public void triggerGroupStatusChange(GroupStatusChangeType changeType, GroupStatusChangeInfo changeInfo) {
        if (mChatAssembleView != null) {
            mChatAssembleView.eventGroupStatusChange(changeType, changeInfo);
        }
    }

    public void triggerAsyncRecordStatusChange(PeerInfo peerInfo, int status) {
        if (mChatAssembleView != null) {
            mChatAssembleView.eventAsyncVoiceRecordStatusChanged(peerInfo, status);
        }
    }

    public void triggerChatPanelDismiss() {
        if (mChatAssembleView != null) {
            mChatAssembleView.dismiss();
        }
    }

    public boolean externalTriggerTalkStart() {
        // Returns true only when a view was attached to receive the event, so false tells the
        // caller no panel handled it.
        boolean triggerStartTalk = false;
        if (mChatAssembleView != null) {
            mChatAssembleView.externalEventTriggerTalkStart();
            triggerStartTalk = true;
        }
        return triggerStartTalk;
    }

    public boolean externalTriggerEnterTalkIdle() {
        // Same contract as externalTriggerTalkStart: true only when a view was attached to receive
        // the event.
        boolean triggerEnterTalkIdle = false;
        if (mChatAssembleView != null) {
            mChatAssembleView.externalEventTriggerTalkIdle();
            triggerEnterTalkIdle = true;
        }
        return triggerEnterTalkIdle;
    }

    public void eventReportAudioError(PeerInfo peerInfo, ErrorCategory errorCategory) {
        // Passes the pjsua2 error category through unchanged for the view to report.
        if (mChatAssembleView != null) {
            mChatAssembleView.eventReportAudioError(peerInfo, errorCategory);
        }
    }

    public void eventOfflineVoiceSent(){
        if(mChatAssembleView != null){
            mChatAssembleView.eventOfflineVoiceSent();
        }
    }

    public void eventOfflineEmojiSent(){
        if(mChatAssembleView != null){
            mChatAssembleView.eventOfflineEmojiSent();
        }
    }

    /**
     * Starts the named emoji animation on the view via onEmojiFloat, and does nothing when no view
     * is attached.
     */
    public void triggerEmojiDataPlay(String emojiTitle, EmojiData.AnimationType animationType) {
        if (mChatAssembleView != null) {
            mChatAssembleView.onEmojiFloat(emojiTitle, animationType);
        }
    }
}
