/*
 * Fans out call, talk and group events to a speaker button controller, a chat panel controller and
 * a call-log status notifier, and keeps stored meta info in step. One lazily built singleton owns
 * one instance of each controller plus a MetaInfoUpdater, all created in the private constructor.
 * Most trigger methods tell the UI controllers first and then push a CallLogStatus value to the
 * notifier. Several events reach the chat panel only when their peer matches the peer the panel
 * currently holds, checked with isEqualTo against getPeerInfo.
 */
package com.daltedex.andes.actionmanager.engine;

import android.content.Context;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.calllog.PeerInfoMissedGroupCall;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.MetaInfoUpdater;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.integration.glide.imageloader.GlideImageLoader;
import com.daltedex.andes.integration.glide.imageloader.IRequestInfo;
import com.daltedex.andes.model.basic.UserBasicInfo;
import com.daltedex.andes.model.calllog.CallLogStatus;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButtonController;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.MicroCallState;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.HashMap;

import org.pjsip.pjsua2.ErrorCategory;

public class StateDriver {
    private static final String TAG = "StateDriver";

    private ChatPanelController mChatPanelController;
    private MetaInfoUpdater mMetaInfoUpdater;
    private SpeakerButtonController mSpeakerButtonController;
    private CallLogStatusChangeNotifier mCallLogStatusChangeNotifier;

    /**
     * Shared driver, built on the first getInst call; the synchronized getter keeps two threads
     * from each building one.
     */
    private static StateDriver sInstance;

    public static synchronized StateDriver getInst() {
        if (sInstance == null) {
            sInstance = new StateDriver();
        }
        return sInstance;
    }

    /**
     * Private, so getInst is the only way to get a driver; the notifier is given the application
     * context from TPApplication.
     */
    private StateDriver() {
        Context appContext = TPApplication.getAppContext();
        mChatPanelController = new ChatPanelController();
        mMetaInfoUpdater = new MetaInfoUpdater();
        mSpeakerButtonController = new SpeakerButtonController();
        mCallLogStatusChangeNotifier = new CallLogStatusChangeNotifier(appContext);
    }

    public ChatPanelController getChatPanelController() {
        return mChatPanelController;
    }

    public CallLogStatusChangeNotifier getCallLogStatusChangeNotifier() {
        return mCallLogStatusChangeNotifier;
    }

    public SpeakerButtonController getSpeakerButtonController() {
        return mSpeakerButtonController;
    }

    /**
     * Speaker button, then chat panel, then a TALKING entry for the call log.
     */
    public void triggerStartTalk(PeerInfo peerInfo) {
        mSpeakerButtonController.triggerEnterTalk(peerInfo);
        mChatPanelController.triggerStartTalk(peerInfo);
        mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, CallLogStatus.TALKING);
    }
    
    public void triggerStartListen(PeerInfo peerInfo) {
        mSpeakerButtonController.triggerEnterListen(peerInfo);
        mChatPanelController.triggerStartListen(peerInfo);
        // A single peer gives LISTENING_TO_SINGLE_PEER; any other peer type, groups included,
        // gives LISTENING_TO_GROUP_MEMBER.
        final int callLogType = peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE ? CallLogStatus.LISTENING_TO_SINGLE_PEER : CallLogStatus.LISTENING_TO_GROUP_MEMBER;
        mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, callLogType);
    }

    /**
     * The speaker button is left as it is; only the panel and the call log (CONNECTING) hear of
     * the pickup.
     */
    public void triggerUserPickupIncoming(PeerInfo peerInfo) {
        mChatPanelController.triggerUserPickupIncoming(peerInfo);
        mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, CallLogStatus.CONNECTING);
    }

    /**
     * Null next state and non-caller, so the call log gets IDLE for a single peer and
     * INFO_CHANGE_CHANGED for a group.
     */
    public void triggerEnterTalkIdle(PeerInfo peerInfo) {
        triggerEnterTalkIdle(peerInfo, null, false);
    }

    public void triggerEnterTalkIdle(PeerInfo peerInfo,
                                     MicroCallState nextState, boolean isCaller) {
        mSpeakerButtonController.triggerEnterTalkIdle(peerInfo, nextState);
        mChatPanelController.triggerEnterTalkIdle(peerInfo, nextState);

        // Status choice: RINGING as caller gives CALLER_RINGING, CALLING as caller gives
        // CALLER_CALLING, either of them as callee gives CALLEE_RINGING; any other next state
        // gives INFO_CHANGE_CHANGED for a group and IDLE otherwise. Example: a group peer with a
        // null next state ends as INFO_CHANGE_CHANGED.
        int callLogType = CallLogStatus.IDLE;
        boolean isFromRinging = (nextState == MicroCallState.MICROCALL_STATE_RINGING
                || nextState == MicroCallState.MICROCALL_STATE_CALLING);

        if (isFromRinging) {
            if (isCaller) {
                callLogType = (nextState == MicroCallState.MICROCALL_STATE_RINGING) ? CallLogStatus.CALLER_RINGING : CallLogStatus.CALLER_CALLING;
            } else {
                callLogType = CallLogStatus.CALLEE_RINGING;
            }
        } else {
            if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                callLogType = CallLogStatus.INFO_CHANGE_CHANGED;
            }
        }

        mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, callLogType);
    }

    public void triggerEnterCallDisconnect(PeerInfo peerInfo) {
        mSpeakerButtonController.triggerCallDisconnect(peerInfo);
        mChatPanelController.triggerEnterCallDisconnect(peerInfo);
        mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, CallLogStatus.DISCONNECTED);
    }

    /**
     * The peer's own MISS_CALL goes out first; for a group the stored group status is also set to
     * missed and a second MISS_CALL is sent for a new PeerInfoMissedGroupCall.
     */
    public void triggerMissCall(PeerInfo peerInfo) {
        mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, CallLogStatus.MISS_CALL);
        if(peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupMetaInfoManager.getInst().updateGroupStatus(peerInfo.peerId, GroupMetaInfo.GROUP_STATUS_MISSED);
            mCallLogStatusChangeNotifier.notifyCallLogStatusChange(new PeerInfoMissedGroupCall(), CallLogStatus.MISS_CALL);
        }
    }

    public void triggerLocalAudioRecorded(PeerInfo peerInfo) {
        mChatPanelController.triggerLocalAudioRecorded(peerInfo);
    }

    public void triggerLocalAudioPlayStart(LocalAudioInfo audioInfo) {

    }

    public void triggerLocalAudioPlayStop(LocalAudioInfo audioInfo) {

    }

    public void triggerLocalAudioPlayFailed(LocalAudioInfo audioInfo) {

    }

    public void triggerLocalAudioPlayProgressChange(LocalAudioInfo audioInfo, int read, int duration) {

    }

    /**
     * A single peer is updated with the phone number, a group with the fallback basic info; any
     * other type skips the update, but the avatar refresh still runs.
     */
    public void triggerUpdateMetaInfo(PeerInfo peerInfo,
                                      String callmePhoneNumber,
                                      UserBasicInfo fallbackUserBasicInfo) {
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            mMetaInfoUpdater.addOrUpdateMetaInfo(peerInfo, callmePhoneNumber);
        } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            mMetaInfoUpdater.addOrUpdateMetaInfo(peerInfo, fallbackUserBasicInfo);
        }


        updateAvatarImageTimestamp(peerInfo.peerId);
    }

    /**
     * Meta info is stored before the panel is told and CALLEE_RINGING is logged.
     */
    public void triggerInviteToChat(PeerInfo peerInfo, String callmePhoneNumber, UserBasicInfo fallbackUserBasicInfo) {
        triggerUpdateMetaInfo(peerInfo, callmePhoneNumber, fallbackUserBasicInfo);
        mChatPanelController.triggerInviteToChat(peerInfo);
        mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, CallLogStatus.CALLEE_RINGING);
        updateAvatarImageTimestamp(peerInfo.peerId);
    }

    /**
     * Makes Glide reload a peer's avatar by giving its request a new signature, at most once per
     * 600000 ms. It returns early with no user meta info, an empty pruned URL, or no request info.
     * Example: a signature set 700000 ms ago is replaced with the current time; one set 300000 ms
     * ago is kept.
     */
    private void updateAvatarImageTimestamp(String peerId) {
        // refresh the request signature so the cached avatar image gets reloaded
        UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(peerId);
        if (userMetaInfo == null)
            return;

        // The pruned avatar URL is the key the request info is stored under.
        String requestKey = AvatarLoadUtils.pruneAvatarHttpUrl(userMetaInfo.userAvatarPath);
        if (TextUtils.isEmpty(requestKey))
            return;

        long currentTime = System.currentTimeMillis();
        IRequestInfo requestInfo = GlideImageLoader.getRequestHelper().getRequestInfo(requestKey);
        if (requestInfo != null) {
            if (currentTime - requestInfo.getSignatureUpdateTimestamp() > 600000L)
                requestInfo.updateRequestSignature(System.currentTimeMillis() + "");
        }
    }

    /**
     * A null peer skips the cleanup but still gets a DISCONNECTED call-log notification; group
     * meta info is deleted only for groups, and the panel is dismissed only if it shows this peer.
     */
    public void triggerQuitChat(PeerInfo peerInfo) {
        if (peerInfo != null) {
            if(peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                mMetaInfoUpdater.deleteGroupMetaInfo(peerInfo);
            }
            if (peerInfo.isEqualTo(mChatPanelController.getPeerInfo()))
                mChatPanelController.triggerChatPanelDismiss();
        }
        mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, CallLogStatus.DISCONNECTED);
    }

    /**
     * A null peer is ignored; otherwise meta info is updated first, then the panel, call log,
     * speaker button and status display.
     */
    public void triggerGroupStatusChange(PeerInfo peerInfo, GroupStatusChangeType changeType, GroupStatusChangeInfo changeInfo) {
        if (peerInfo != null) {
            mMetaInfoUpdater.updateGroupMetaInfo(peerInfo, changeType, changeInfo);
            if (peerInfo.isEqualTo(mChatPanelController.getPeerInfo())) {
                mChatPanelController.triggerGroupStatusChange(changeType, changeInfo);
            }

            // Generate something in CallLog.
            if (changeType != GroupStatusChangeType.GROUP_OTHER_MEMBER_STATE &&
                    changeType != GroupStatusChangeType.MEMBER_LEAVE) {
                mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, changeType, changeInfo);
            }

            // Modify call-log status
            CallLogMetaInfo groupCallLog = SQLite.select()
                    .from(CallLogMetaInfo.class)
                    .where(CallLogMetaInfo_Table.peerId.is(peerInfo.peerId))
                    .querySingle();

            if (changeType == GroupStatusChangeType.ENABLE_SILENT) {
                mSpeakerButtonController.triggerGroupSilentStateChange(peerInfo, true);
            } else if (changeType == GroupStatusChangeType.DISABLE_SILENT) {
                mSpeakerButtonController.triggerGroupSilentStateChange(peerInfo, false);
            } else if (changeType == GroupStatusChangeType.MEMBER_JOIN) {
                // Only saves when the display type is not already 0, which avoids a needless
                // write.
                if (groupCallLog != null && groupCallLog.callLogDisplayType != 0) {
                    groupCallLog.callLogDisplayType = 0;
                    groupCallLog.save();
                }
            } else if (changeType == GroupStatusChangeType.MEMBER_LEAVE){
                // When a leave leaves exactly one id in the group's all-users list and a call-log
                // row exists, the display type is set to 2 and saved.
                GroupMetaInfo groupInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(peerInfo.peerId);
                ArrayList<String> list = groupInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_ALL_USERS);
                // 群组只剩一名成员
                if (list.size() == 1 && groupCallLog != null) {
                    groupCallLog.callLogDisplayType = 2;
                    groupCallLog.save();
                }
            }


            // The chat status display manager hears of every change type, after the call-log and
            // speaker updates.
            StateEngine.getInst().getChatStatusDisplayManager().onGroupStatusChange(peerInfo, changeType, changeInfo);
        }
    }

    /**
     * Speaker button and status display are told even for a null peer; the panel only when it
     * shows this peer.
     */
    public void triggerAsyncRecordStatusChange(PeerInfo peerInfo, int changeType) {
        mSpeakerButtonController.triggerAsyncVoiceRecordStatusChange(peerInfo, changeType);
        StateEngine.getInst().getChatStatusDisplayManager().eventAsyncVoiceRecordStatusChange(peerInfo, changeType);
        if (peerInfo != null && peerInfo.isEqualTo(mChatPanelController.getPeerInfo())) {
            mChatPanelController.triggerAsyncRecordStatusChange(peerInfo, changeType);
        }
    }

    /**
     * Re-sends the status the notifier holds for this peer, or INFO_CHANGE_CHANGED when there is
     * none; example: a map holding TALKING for the peer re-sends TALKING with the extra flag true.
     */
    public void triggerAsyncRecordUpdated(PeerInfo peerInfo, boolean needUpdateTimestamp) {
        int callLogType = CallLogStatus.INFO_CHANGE_CHANGED;
        HashMap<String, Integer> lastWillTable = mCallLogStatusChangeNotifier.getCurrentCallLogStatusMap();
        if (lastWillTable != null && peerInfo != null && lastWillTable.containsKey(peerInfo.peerId)) {
            callLogType = lastWillTable.get(peerInfo.peerId);
        }
        mCallLogStatusChangeNotifier.notifyCallLogStatusChange(peerInfo, callLogType, true);
    }

    /**
     * A null peer is ignored; otherwise both the chat panel and the flow window model get the
     * error.
     */
    public void onAudioErrorReport(PeerInfo peerInfo, ErrorCategory category) {
        if(peerInfo != null) {
            mChatPanelController.eventReportAudioError(peerInfo, category);
            FlowWindowModelManager.getInst().onAudioErrorReport(peerInfo, category);
        }
    }

    /**
     * Dismisses the chat panel whatever peer it shows.
     */
    public void onIncomingTraditionalCall() {
        mChatPanelController.triggerChatPanelDismiss();
    }

    /**
     * The emoji plays only on a panel that shows this peer.
     */
    public void triggerEmojiDataPlay(PeerInfo peerInfo, String resourceTitle, EmojiData.AnimationType type) {
        if(peerInfo != null && peerInfo.isEqualTo(mChatPanelController.getPeerInfo())) {
            mChatPanelController.triggerEmojiDataPlay(resourceTitle, type);
        }
    }
}
