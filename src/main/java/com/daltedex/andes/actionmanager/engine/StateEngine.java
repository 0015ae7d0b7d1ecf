/*
 * Acts as the single hub for call-core callbacks (one-to-one calls, groups, raw and arbitrary
 * messages, recordings, offline voice) and for local playback events. It turns them into a small
 * per-device audio state machine. Each callback builds a PeerInfo for the single or group peer,
 * filters blacklisted or stale input, then fans out to StateDriver triggers, the chat message,
 * playback and async voice managers, the invite responder and dialog activities. The kernelEvent
 * and eventPlayLocalAudio methods feed changeToState, which moves mCurrentState between VACANT,
 * PLAYING_RINGTONE, PLAYING_LOCAL_AUDIO, LISTENING and TALKING. Its leave and enter hooks take or
 * release audio focus and start or stop sounds. CurrentStateTrigger remembers which peer drove the
 * current state, so end events from other peers do not end it.
 */
package com.daltedex.andes.actionmanager.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.asyncmessage.AsyncVoiceManager;
import com.daltedex.andes.actionmanager.beepsound.BeepSoundPlayer;
import com.daltedex.andes.actionmanager.beepsound.KernelBeepSoundType;
import com.daltedex.andes.actionmanager.chatmessage.ChatMessageManager;
import com.daltedex.andes.actionmanager.chatmessage.ChatMessageType;
import com.daltedex.andes.actionmanager.chatmessage.MessageContentPlayback;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.actionmanager.playback.PlaybackAudioManager;
import com.daltedex.andes.bibilive.control.BiBiLiveEngine;
import com.daltedex.andes.echoseeking.EchoSeekManager;
import com.daltedex.andes.echoseeking.EchoSeeker;
import com.daltedex.andes.emoticon.EmoticonManager;
import com.daltedex.andes.model.basic.UserBasicInfo;
import com.daltedex.andes.model.message.CustomEmojiMessage;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tempFeature.floatEmoji.TempEmojiUtil;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.ui.activity.HappyDialogActivity;
import com.daltedex.andes.ui.activity.ShowDialogActivity;
import com.daltedex.andes.ui.widgets.chatpanel.ChatStatusDisplayManager;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.utils.InviteUtil;
import com.daltedex.andes.utils.LogDetailUtils;
import com.daltedex.andes.utils.LoginUtil;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.PushMessageUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.andes.video.engine.VideoEngine;
import com.daltedex.andes.video.engine.VideoLiveSession;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.IGroupNotifyCallback;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.MicroCoreNotifyCallback;
import com.daltedex.andes.voip.RawRequestCallbackInterface;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.TalkPromptType;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.andes.voip.TalkStateChangeCallbackInterface;
import com.daltedex.andes.voip.util.AudioUtils;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.ErrorCategory;

/**
 * One object implements every call-core and playback listener interface, so all those callbacks
 * land on the same state fields below.
 */
public class StateEngine implements ICallStateChangeUICallback
        , TalkStateChangeCallbackInterface, RawRequestCallbackInterface, MicroCoreNotifyCallback
        , IGroupNotifyCallback, ILocalAudioPlayListener {
    private static final String TAG = "StateEngine";

    private StateDriver mStateDriver;
    /**
     * Device-wide audio state. It starts as VACANT and is reassigned only inside changeToState.
     */
    private UserEndState         mCurrentState;
    /**
     * Holds the peer and state that last drove mCurrentState. It is cleared on entering VACANT or
     * PLAYING_LOCAL_AUDIO, and checked so that idle or disconnect events from other peers leave
     * the current state alone.
     */
    private CurrentStateTrigger  mCurrentStateTrigger;

    private BeepSoundPlayer mBeepSoundPlayer;
    private ChatMessageManager mChatMessageManager;
    private AsyncVoiceManager mAsyncVoiceManager;
    private ChatInviteResponder mChatInviteResponder;
    private ChatStatusDisplayManager mChatStatusDisplayManager;
    private PlaybackAudioManager mPlaybackAudioManager;
    private LocalAudioPlayer mLocalAudioPlayer;
    private EmoticonManager mEmoticonManager;
    private EchoSeekManager mEchoSeekManager;
    /**
     * The echo seeker currently running, replaced only through setEchoSeeker.
     */
    private EchoSeeker mEchoSeeker;
    private static StateEngine           sInstance;


    /**
     * Lazily creates the engine on the first call. The method is synchronized, so concurrent first
     * callers share one instance and the constructor runs once.
     */
    public static synchronized StateEngine getInst() {
        if (sInstance == null) {
            sInstance = new StateEngine();
        }
        return sInstance;
    }

    /**
     * Builds each collaborator once. LocalAudioPlayer receives this engine as its listener, so its
     * start, completion, failure and progress events come back to the ILocalAudioPlayListener
     * methods at the end. StateDriver and EmoticonManager come from their shared getInst calls
     * rather than being created here.
     */
    private StateEngine() {
        Context context = TPApplication.getAppContext();

        mBeepSoundPlayer = new BeepSoundPlayer();
        mStateDriver = StateDriver.getInst();
        mPlaybackAudioManager = new PlaybackAudioManager();
        mChatMessageManager = new ChatMessageManager();
        mLocalAudioPlayer = new LocalAudioPlayer(this);
        mChatInviteResponder = new ChatInviteResponder(context);
        mCurrentStateTrigger = new CurrentStateTrigger();
        mAsyncVoiceManager = new AsyncVoiceManager();
        mChatStatusDisplayManager = new ChatStatusDisplayManager();
        mEmoticonManager = EmoticonManager.getInst();
        mEchoSeekManager = new EchoSeekManager();
        mCurrentState = UserEndState.VACANT;
    }

    public LocalAudioPlayer getLocalAudioPlayer() {
        return mLocalAudioPlayer;
    }

    public PlaybackAudioManager getPlaybackAudioManager() {
        return mPlaybackAudioManager;
    }

    public BeepSoundPlayer getBeepSoundPlayer() {
        return mBeepSoundPlayer;
    }

    public ChatMessageManager getChatMessageManager() {
        return mChatMessageManager;
    }

    public EmoticonManager getEmoticonManager() {
        return mEmoticonManager;
    }

    public ChatStatusDisplayManager getChatStatusDisplayManager() {
        return mChatStatusDisplayManager;
    }

    public StateDriver getStateDriver() {
        return mStateDriver;
    }

    public AsyncVoiceManager getAsyncVoiceManager() { return mAsyncVoiceManager; }

    public EchoSeekManager getEchoSeekManager() { return mEchoSeekManager; }

    /** Only one echo seek runs at a time: a new seeker cancels the one before it. */
    public void setEchoSeeker(EchoSeeker echoSeeker) {
        if (mEchoSeeker != null && mEchoSeeker != echoSeeker) {
            mEchoSeeker.cancelSeekTask();
        }
        mEchoSeeker = echoSeeker;
    }

    public EchoSeeker getEchoSeeker() { return mEchoSeeker; }

    /**
     * Reacts only to MEMBER and QUIT. Becoming a member enters idle for the group, enables video
     * if the session is still in INIT, and applies the first volume setting.
     */
    @Override
    public void onGroupStateChange(GroupCallInterface group, GroupCallState preState, GroupCallState curState, MicroCallDisconnectedState disconnectedState) {
        if (group != null) {
            TLog.d(TAG, "onGroupStateChange: preState = " + preState + ", curState = " + curState + ", disconnectedState = " + disconnectedState);
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
            if (curState == GroupCallState.MEMBER) {
                kernelEventEnterIdle(peerInfo, null);
                setVideoEnable(peerInfo, true);
                AudioUtils.firstSetVolumn();
            } else if (curState == GroupCallState.QUIT) {
                if (disconnectedState == MicroCallDisconnectedState.CALL_NOT_EXIST) {
                    // the group the user was invited into no longer exists
                    if (group.getGroupID().equals(PrefUtil.getKeyString("invite_group_id", ""))) {
                        Intent intent = new Intent(TPApplication.getAppContext(), HappyDialogActivity.class);
                        intent.putExtra("dialog_type", "type_join_group_not_exist");
                        intent.putExtra("USER_ID", PrefUtil.getKeyString("invite_user_id", ""));
                        intent.putExtra("USER_NAME", ContactManager.getInst().getFriendByUserId(PrefUtil.getKeyString("invite_user_id", "")).getName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TPApplication.getAppContext().startActivity(intent);
                        InviteUtil.clearInviteInfo();
                        MicroCallActionManager.getInst().quitGroup(group.getGroupID(), null);
                    } else if (!group.isInitFromRestore()) {
                        onNotifyGroupNotExist(peerInfo.peerId);
                    }
                    kernelEventDisconnectChat(peerInfo);
                } else if (disconnectedState == MicroCallDisconnectedState.SERVER_NOT_ALLOWED) {
                    // the server refused the join, e.g. the group is full
                    if (group.getGroupID().equals(PrefUtil.getKeyString("invite_group_id", ""))) {
                        Intent intent = new Intent(TPApplication.getAppContext(), HappyDialogActivity.class);
                        intent.putExtra("USER_ID", PrefUtil.getKeyString("invite_user_id", ""));
                        intent.putExtra("dialog_type", "type_join_group_not_allowed");
                        intent.putExtra("USER_NAME", ContactManager.getInst().getFriendByUserId(PrefUtil.getKeyString("invite_user_id", "")).getName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TPApplication.getAppContext().startActivity(intent);
                        InviteUtil.clearInviteInfo();
                        MicroCallActionManager.getInst().quitGroup(group.getGroupID(), null);
                    } else if (!group.isInitFromRestore()) {
                        // Same inviter-aware split as the CALL_NOT_EXIST branch, but with the
                        // member-limit dialog for groups that were not restored from saved state.
                        onMeetGroupMemberLimitCannotJoin(peerInfo.peerId);
                    }
                    kernelEventDisconnectChat(peerInfo);
                }
                // Runs for every QUIT, including reasons that skipped the dialogs and the
                // disconnect above.
                setVideoEnable(peerInfo, false);
                InviteUtil.removeLocalGroupInviteData(group);
            }
        }
    }

    /**
     * Reads the inviter id from the stored group meta info so the dialog can show who invited the
     * user. The new-task flag is required because the application context, not an activity, starts
     * the dialog.
     */
    private void onNotifyGroupNotExist(String groupId) {
        Context context = TPApplication.getAppContext();
        Intent intent = new Intent(context, ShowDialogActivity.class);
        intent.putExtra("dialog_type", ShowDialogActivity.DIALOG_TYPE_NOTIFY_GROUP_NOT_EXIST);
        intent.putExtra("group_id", groupId);
        String inviterId = GroupMetaInfoManager.getInst().getGroupMetaInfo(groupId).inviterUserId;
        intent.putExtra("inviter_id", inviterId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the member-limit dialog for a group; only the group id is passed to it.
     */
    private void onMeetGroupMemberLimitCannotJoin(String groupId) {
        Context context = TPApplication.getAppContext();
        Intent intent = new Intent(context, ShowDialogActivity.class);
        intent.putExtra("dialog_type", ShowDialogActivity.DIALOG_TYPE_MEET_GROUP_LIMIT_CANNOT_JOIN);
        intent.putExtra("group_id", groupId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onOnlineStatusChanged(boolean isOnline) {
        TLog.d(TAG, "onOnlineStatusChanged, isOnline = " + isOnline);
    }

    /**
     * An invite from a blacklisted inviter is declined without ringing or notifying anyone.
     * Otherwise ringing or vibration starts first, then the driver and the invite responder are
     * told. A null inviter is allowed and passes null inviter info.
     */
    @Override
    public void onGroupInvite(GroupCallInterface group, IGroupMember inviter) {
        if (group != null) {
            TLog.d(TAG, "onGroupInvite, group = " + group+", inviter:"+inviter);
            PeerInfo groupInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
            if (inviter != null && UserMetaInfoManager.getInst().isInBlackList(inviter.getId())) {
                MicroCallActionManager.getInst().declineGroup(groupInfo.peerId, null);
            } else {
                kernelEventInviteToChat(groupInfo);
                UserBasicInfo inviterInfo = null;
                if (inviter != null) {
                    inviterInfo = new UserBasicInfo(inviter.getId(),inviter.getPhoneNumber());
                }
                mStateDriver.triggerInviteToChat(groupInfo, null, inviterInfo);
                mChatInviteResponder.onChatInviteIncoming(groupInfo, inviterInfo);
            }
        }
    }

    @Override
    public void onGroupRestore(GroupCallInterface group) {

    }

    /**
     * changeFields holds numeric field codes. A set containing 2 is sent as NAME_CHANGED with the
     * whole set attached. Failing that, a set containing 5 becomes ENABLE_SILENT or DISABLE_SILENT
     * from the group's current silent flag. For a set holding both 2 and 5, only the name change
     * is sent; any other set is ignored.
     */
    @Override
    public void onGroupProfileChange(GroupCallInterface groupCallInterface, HashSet<Integer> changeFields) {
        TLog.d(TAG, "onGroupProfileChange: groupCallInterface = " + groupCallInterface + ", changeFields = " + changeFields.toString());
        if (groupCallInterface != null) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, groupCallInterface.getGroupID());

            if (changeFields.contains(2)) {
                GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(null, changeFields);
                mStateDriver.triggerGroupStatusChange(peerInfo, GroupStatusChangeType.NAME_CHANGED, groupStatusChangeInfo);
            } else if (changeFields.contains(5)) {
                GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(null, null);
                GroupStatusChangeType groupStatusChangeType = groupCallInterface.isSilent() ? GroupStatusChangeType.ENABLE_SILENT : GroupStatusChangeType.DISABLE_SILENT;
                mStateDriver.triggerGroupStatusChange(peerInfo, groupStatusChangeType, groupStatusChangeInfo);
            }
        }
    }

    /**
     * Records the member as online in the chat history, then asks listeners to refresh online
     * state. If either argument is null, only an error is logged.
     */
    @Override
    public void onGroupUserNotSilent(GroupCallInterface group, IGroupMember member) {
        if (group != null && member != null) {
            TLog.d(TAG, "onGroupUserNotSilent, group = " + group+", member:"+member);
            PeerInfo groupInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
            mChatMessageManager.onGroupMemberBecomeOnline(group.getGroupID(),member.getId());
            mStateDriver.triggerGroupStatusChange(groupInfo, GroupStatusChangeType.GROUP_MEMBER_ONLINE_STATE, null);
        }else{
            TLog.e(TAG, "onGroupUserNotSilent, group = " + group+", member:"+member);
        }
    }

    @Override
    public void onNotifyTalker(GroupCallInterface group, String talkerId, long roomId, long sentenceId, boolean notifyWhenBusy) {
        if(group != null && talkerId != null) {
            String speakerId = talkerId;
            // Strips the fixed voice-chat domain suffix, so an id made of u1 followed by that
            // suffix becomes u1. Ids without the suffix are used as they are.
            if(talkerId.contains("@voice.chat.example")) {
                speakerId = talkerId.substring(0,talkerId.indexOf("@voice.chat.example"));
            }

            TLog.d(TAG, "onNotifyTalker, group = " + group + ", talkerId:" + talkerId + ", roomId:" + roomId+", sentenceId:"+sentenceId + ", notifyWhenBusy:" + notifyWhenBusy);
            // Only notifyWhenBusy reports record a missed chat for the speaker; other reports are
            // only logged.
            if(notifyWhenBusy) {
                mChatMessageManager.onChatMissed(group.getGroupID(),speakerId);
            }
        }else{
            TLog.e(TAG, "onNotifyTalker, group = " + group + ", talkerId:" + talkerId + ", roomId:" + roomId+", sentenceId:"+sentenceId + ", notifyWhenBusy:" + notifyWhenBusy);
        }
    }

    /**
     * Both error overloads map the source to a PeerInfo (single by peer-side id here, group by
     * group id below) and pass only the category on. The numeric codes are only logged.
     */
    @Override
    public void onErrorReport(MicroCallInterface microCallInterface, ErrorCategory category, int orgErrorCode, int pjErrorCode) {
        if (microCallInterface != null && category != null) {
            TLog.i(TAG, "onErrorReport, microCallInterface = " + microCallInterface+", category:"+category
                            + ", orgErrorCode:" + orgErrorCode + ", pjErrorCode:" + pjErrorCode);
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, microCallInterface.getPeersideId());
            mStateDriver.onAudioErrorReport(peerInfo, category);
        }
    }

    @Override
    public void onErrorReport(GroupCallInterface group, ErrorCategory category, int orgErrorCode, int pjErrorCode) {
        if (group != null && category != null) {
            TLog.i(TAG, "onErrorReport, group = " + group+", category:"+category
                    + ", orgErrorCode:" + orgErrorCode + ", pjErrorCode:" + pjErrorCode);
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
            mStateDriver.onAudioErrorReport(peerInfo, category);
        }
    }

    /**
     * Logs the user out and cleans local login data through LoginUtil; nothing else happens on
     * this callback.
     */
    @Override
    public void onBadPassword() {
        TLog.d(TAG, "onBadPassword");
        Context context = TPApplication.getAppContext();
        LoginUtil.logoutClean(context);
    }

    /**
     * Only records the running version code under the incompatible-version preference key; no
     * other action is taken here.
     */
    @Override
    public void onUnsupportedVersion() {
        TLog.d(TAG, "onUnsupportedVersion: currentVersion = " + TPApplication.getCurVersionCode());
        int currentVersion = TPApplication.getCurVersionCode();
        PrefUtil.setKey("kernel_incompatible_version", currentVersion);
    }

    /**
     * Derives the speaker from the new state: the host user while TALKING, the peer while
     * LISTENING, and null for idle or playing-sound states.
     */
    @Override
    public void onTalkStateChange(MicroCallInterface microCallInterface
            , MicroCallTalkState preTalkState, MicroCallTalkState currentTalkState, TalkResponseState talkResponseState) {
        if (microCallInterface != null) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, microCallInterface.getPeersideId());
            String speakerId = null;
            if (currentTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                speakerId = ContactManager.getInst().getHostUserId();
            } else if (currentTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                speakerId = peerInfo.peerId;
            }
            onTalkStateChange(peerInfo, preTalkState, currentTalkState, talkResponseState, speakerId);
        }
    }

    /**
     * Uses the first reported talker as the speaker, or null when the array is null or empty.
     */
    @Override
    public void onTalkStateChange(GroupCallInterface group, MicroCallTalkState preState, MicroCallTalkState curState, TalkResponseState talkResponseState, String[] talkers) {
        if (group != null) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
            onTalkStateChange(peerInfo, preState, curState, talkResponseState, (talkers != null && talkers.length > 0) ? talkers[0] : null);
        }
    }

    @Override
    public void onTalkPrompt(GroupCallInterface groupCallInterface, TalkPromptType type) {

    }

    @Override
    public void onTalkPrompt(MicroCallInterface microCallInterface, TalkPromptType type) {

    }

    /**
     * Routes by first match. A sender with the live suffix goes to the live engine as parsed JSON.
     * A message the echo seek manager consumes promotes the sender. Content that needs the main
     * process starts the VoIP service. Anything else is parsed locally. A sender that yields no
     * PeerInfo, or an empty sender, is dropped before routing.
     */
    @Override
    public void onArbitraryMessage(String from, String content, Map<String, String> xHeaders) {
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(from);
        TLog.d(TAG, "onArbitraryMessage from:[%s], peerInfo:[%s], content:[%s]", from, peerInfo, content);

        if(peerInfo == null || TextUtils.isEmpty(from)) {
            return;
        }
        if (from.endsWith("@live.voip.example")) {
            BiBiLiveEngine.getInstance().onReceivedSipMessage(null, getJSONObject(content));

        } else if (mEchoSeekManager.processEchoSeekRequestSipMessage(peerInfo.peerId,content)) {
            // Promotes the sender to a contact mate, saves the row, and signals the data change
            // both in this process and to the peer process.
            UserMetaInfoManager manager = UserMetaInfoManager.getInst();
            UserMetaInfo echoSeekMeta = manager.getUserMetaInfoByUserId(peerInfo.peerId);
            echoSeekMeta.userType = UserType.USER_TYPE_CONTACT_MATE;
            echoSeekMeta.save();
            manager.onNotifiedDataChange();
            manager.notifyPeerProcessDataChange();
            TLog.d(TAG, "EchoSeekManager has processed message");

        } else if(PushMessageUtil.isNeedMainProcess(content)) {
            // Sender and content travel to the service in a bundle under fixed keys, with the
            // message-push action.
            Bundle bundle = new Bundle();
            bundle.putString("microcall_callee_id",from);
            bundle.putString("microcall_push_message", content);
            MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.MESSAGE_PUSH",bundle);
        } else {
            analyzeArbitraryMessage(from, content);
        }

    }

    /**
     * Parses the content as JSON and handles two push types. Any failure, including a missing key
     * or a field of the wrong type in the casts below, is caught and only printed. The sender id
     * is the from value with the user suffix removed.
     */
    private void analyzeArbitraryMessage(String from, String content) {
        try{
            JSONObject jsonContent = new JSONObject(content);
            String type = PushMessageUtil.getPushMessageType(content);
            String sipUserId = from.replace(PeerInfo.PEER_ID_SUFFIX_USER, "");
            if ("3d_emoticon_push".equals(type)) {
                JSONObject pushMessage = (JSONObject) jsonContent.get("message");
                String phoneNumber = (String) pushMessage.get("phone_number");
                String userId = (String) pushMessage.get("user_id");
                String ombId = ((String) pushMessage.get("emoticon_url")).replace("local://", "");
                String type3D = "3d";
                TempEmojiUtil.process3Dresult(ombId, sipUserId, type3D, PeerInfo.generatePeerInfo(userId));
            } else if ("push_emoticon".equals(PushMessageUtil.getPushMessageType(content))) {
                TempEmojiUtil.processEmojiPushMessage(sipUserId, content);
            }
        }catch (Exception e) {
            TLog.printStackTrace(e);
        }

    }

    /**
     * Logs each member, then forwards member state only for groups that are not silent. A null
     * group or null members does nothing beyond the first log.
     */
    @Override
    public void onMemberStatusChange(GroupCallInterface group, IGroupMember[] members) {
        TLog.d(TAG, "onMemberStatusChange: group = " + group+", members = "+ LogDetailUtils.getDetailedGroupInfo(members));

        if (group != null && members != null) {
            for(IGroupMember member:members){
                TLog.d(TAG, "onMemberStatusChange: member = " + member.getId());
            }

            if (!group.isSilent()) {
                PeerInfo groupInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
                GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(members, null);
                mStateDriver.triggerGroupStatusChange(groupInfo, GroupStatusChangeType.GROUP_OTHER_MEMBER_STATE, groupStatusChangeInfo);
            }
        }
    }

    @Override
    public void onMemberJoin(GroupCallInterface group, IGroupMember[] members, String inviterId) {
        if (group != null) {
            TLog.d(TAG, "onMemberJoin: group = " + group + ", members = " + LogDetailUtils.getDetailedGroupInfo(members)+", inviterId = "+inviterId);
            if (members != null) {
                for (IGroupMember member : members) {
                    TLog.d(TAG, "onMemberStatusChange: members = " + member.getId());
                }
            }

            // Stops early when the action manager holds no interface for this group id, so no
            // driver trigger, beep or join record is produced.
            if (MicroCallActionManager.getInst().getGroupCallInterface(group.getGroupID()) == null) {
                TLog.e(TAG, "onMemberJoin: group interface is null");
                return;
            }

            PeerInfo groupInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
            GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(members, null);
            mStateDriver.triggerGroupStatusChange(groupInfo, GroupStatusChangeType.MEMBER_JOIN, groupStatusChangeInfo);
            // The join beep plays only for a non-silent group whose members are in notification
            // mode. One join record is then written per member, all with the same inviter id.
            if (!group.isSilent() && mChatMessageManager.isMemberInNotificationMode(group.getGroupID())) {
                mBeepSoundPlayer.playHint(KernelBeepSoundType.BEEP_SOUND_TYPE_MEMBER_JOIN);
            }

            if (members != null) {
                for (IGroupMember member : members) {
                    mChatMessageManager.onUserJoinGroup(groupInfo.peerId, member.getId(), inviterId);
                }
            }
        }
    }

    /**
     * The driver is notified even when members is null; only the logging loop needs a non-null
     * array.
     */
    @Override
    public void onMemberLeave(GroupCallInterface group, IGroupMember[] members) {
        TLog.d(TAG, "onMemberLeave: group = " + group+", members = "+ LogDetailUtils.getDetailedGroupInfo(members));

        if(group != null && members != null){
            for(IGroupMember member:members){
                TLog.d(TAG, "onMemberStatusChange: members = " + member.getId());
            }
        }

        if (group != null) {
            PeerInfo groupInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
            GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(members, null);
            mStateDriver.triggerGroupStatusChange(groupInfo, GroupStatusChangeType.MEMBER_LEAVE, groupStatusChangeInfo);
        }
    }

    /**
     * Each invitee gets a decline record and is removed from the pending-respond list of the
     * group's meta info before the call log is checked.
     */
    @Override
    public void onMemberDecline(GroupCallInterface group, IGroupMember[] invitees) {
        if (group != null && invitees != null) {
            TLog.d(TAG, "onMemberDecline group ID: %s, invitee count: %d", group.getGroupID(), invitees.length);
            GroupMetaInfo groupMetaInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(group.getGroupID());
            for (IGroupMember invitee : invitees) {
                mChatMessageManager.onInviteeDeclinedToJoinGroup(group.getGroupID(), invitee.getId());
                groupMetaInfo.removeUserIdFromList(GroupMetaInfo.LIST_TYPE_PENDING_RESPOND_USERS, invitee.getId());
            }

            CallLogMetaInfo callLogMetaInfo = SQLite.select().from(CallLogMetaInfo.class).where(CallLogMetaInfo_Table.peerId.is(group.getGroupID())).querySingle();
            if (callLogMetaInfo != null) {
                ArrayList<String> pendingRespondUsers = groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_PENDING_RESPOND_USERS);
                TLog.d(TAG, String.format("onMemberDecline: pendingRespondUsers.size()=[%d], displayType=[%d], memberCount=[%d]",
                        pendingRespondUsers.size(), callLogMetaInfo.callLogDisplayType, group.getAllMembers() == null?0:group.getAllMembers().length));

                // nobody is left to respond, or only one member remains: the call log entry is finished
                if (pendingRespondUsers.size() == 0 && callLogMetaInfo.callLogDisplayType == 1) {
                    callLogMetaInfo.callLogDisplayType = 2;
                    callLogMetaInfo.save();
                } else if (group.getAllMembers() != null && group.getAllMembers().length == 1) {
                    callLogMetaInfo.callLogDisplayType = 2;
                    callLogMetaInfo.save();
                }
            }
        }
    }

    /**
     * A blacklisted caller is hung up and its call log cleared, without ringing. A caller marked
     * as echo seek invitee is first promoted to contact mate. On a 2G network the call is hung up
     * with the Decline_2G reason. Otherwise ringing or vibration starts, and the driver and invite
     * responder are told, with the peer's number and no inviter info.
     */
    @Override
    public void onIncomingMicroCall(MicroCallInterface microcall) {
        TLog.d(TAG, "onIncomingMicroCall, microCallInterface = " + microcall);

        if (microcall != null) {
            if (UserMetaInfoManager.getInst().isInBlackList(microcall.getPeersideId())) {
                MicroCallActionManager.getInst().hangup(microcall.getPeersideId(), null);
                BlackListManager.getInst().clearCallLog(microcall.getPeersideId());
            }else{
                if (UserMetaInfoManager.getInst().getUserMetaInfoByUserId(microcall.getPeersideId()).userType == UserType.USER_TYPE_ECHO_SEEK_INVITEE) {
                    UserMetaInfoManager manager = UserMetaInfoManager.getInst();
                    UserMetaInfo peerMeta = manager.getUserMetaInfoByUserId(microcall.getPeersideId());
                    peerMeta.userType = UserType.USER_TYPE_CONTACT_MATE;
                    peerMeta.save();
                    manager.onNotifiedDataChange();
                    manager.notifyPeerProcessDataChange();
                }

                if(NetworkUtil.is2G(TPApplication.getAppContext())){
                    MicroCallActionManager.getInst().hangup(microcall.getPeersideId(),null,"Decline_2G");
                }else{
                    PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, microcall.getPeersideId());
                    kernelEventInviteToChat(peerInfo);
                    mStateDriver.triggerInviteToChat(peerInfo, microcall.getPeersideNumber(), null);
                    mChatInviteResponder.onChatInviteIncoming(peerInfo, null);
                }
            }
        }
    }



    /**
     * Maps the core talk state to an engine event. LISTENING and TALKING enter those states, IDLE
     * ends the current talk or ring and notifies the driver, and PLAYING_SOUND only takes audio
     * focus. The display manager and chat messages are updated for every state; isSpeaking is true
     * only for LISTENING or TALKING.
     */
    private void onTalkStateChange(PeerInfo peerInfo, MicroCallTalkState prevState, MicroCallTalkState currentState, TalkResponseState responseState, String speaker) {
        TLog.d(TAG, "onTalkStateChange, peerInfo = " + peerInfo
                + ", prevState = " + prevState + ", currentState = " + currentState
                + ", talkResponseState = " + responseState+", speaker = "+speaker);

        if (currentState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
            kernelEventStartListen(peerInfo);
        } else if (currentState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            kernelEventStartTalk(peerInfo);
        } else if (currentState == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
            kernelEventEnterIdle(peerInfo, responseState);
            mStateDriver.triggerEnterTalkIdle(peerInfo);
        } else if (currentState == MicroCallTalkState.MICRO_CALL_TALK_STATE_PLAYING_SOUND) {
            kernelEventEnterPlayingSound(peerInfo);
        }

        mChatStatusDisplayManager.onTalkStatusChange(peerInfo, speaker, prevState, currentState, responseState);

        boolean isSpeaking = currentState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING || currentState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING;
        mChatMessageManager.onUserTalkStatusChanged(peerInfo.peerId, speaker, isSpeaking);
    }

    /**
     * For a single call the peer id doubles as the talker id passed to the private handler.
     */
    @Override
    public void onRecordSoundCallback(MicroCallInterface microcall, byte[] soundStream, long startTime
            , long duration, boolean isUnread, boolean isMine, long roomId, long sentenceId, boolean isGoodQuality) {
        if (microcall != null) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, microcall.getPeersideId());
            onRecordSoundCallback(peerInfo, peerInfo.peerId, soundStream, startTime, duration, isUnread, isMine, roomId, sentenceId, isGoodQuality);
        }
    }

    @Override
    public void onRecordSoundCallback(GroupCallInterface group, String talkerId, byte[] soundStream, long startTime
            , long duration, boolean isUnread, boolean isMy, long roomId, long sentenceId, boolean isGoodQuality) {
        if (group != null) {

            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());

            onRecordSoundCallback(peerInfo, talkerId, soundStream, startTime, duration, isUnread, isMy, roomId, sentenceId, isGoodQuality);
        }
    }

    /**
     * A sentence the user spoke is stored as read and attributed to the host user, whatever talker
     * id came in.
     */
    private void onRecordSoundCallback(PeerInfo peerInfo, String talkerId, byte[] soundStream, long startTime,
                                        long duration, boolean isUnread, boolean isMine, long roomId, long sentenceId, boolean isGoodQuality) {

        if (isMine) {
            talkerId = ContactManager.getInst().getHostUserId();
            isUnread = false;
        }
        TLog.d(TAG, String.format("onRecordSoundCallback: peerInfo = [%s], talkerId = [%s], startTime = [%s], duration = [%s], isMine = [%s], roomId = [%s], sentenceId = [%s]"
                , peerInfo, talkerId, startTime, duration, isMine, roomId, sentenceId));

        if (peerInfo != null && !TextUtils.isEmpty(talkerId) && soundStream != null) {
            // Peer, room and sentence ids together identify a recording. If a message already
            // exists for that triple, the callback is a duplicate and nothing is written or
            // triggered.
            ChatMessageMetaInfo chatMessageMetaInfo = SQLite.select().from(ChatMessageMetaInfo.class).where(ChatMessageMetaInfo_Table.peerId.eq(peerInfo.peerId)).and(ChatMessageMetaInfo_Table.roomId.eq(roomId)).and(ChatMessageMetaInfo_Table.sentenceId.eq(sentenceId)).querySingle();
            if (chatMessageMetaInfo != null) {
                TLog.w(TAG, "onRecordSoundCallback: record sound has been serialized already");
                return;
            }


            // The bytes are written first. The driver hears about the recording even if no file
            // name comes back, but a chat message entry is added only for a non-empty name. The
            // talker is then marked as no longer talking.
            String audioFileName = mPlaybackAudioManager.handleRecordedAudioBytes(peerInfo, soundStream, startTime);

            mStateDriver.triggerLocalAudioRecorded(peerInfo);

            if (!TextUtils.isEmpty(audioFileName)) {
                mChatMessageManager.onPlaybackAudioUpdated(peerInfo.peerId, talkerId, audioFileName, isUnread, startTime, duration, roomId, sentenceId);
            }

            mChatMessageManager.onUserTalkStatusChanged(peerInfo.peerId, talkerId, false);
        } else {
            TLog.w(TAG, "onRecordSoundCallback: invalid argument, return");
        }
    }

    /**
     * Both overloads reduce to the private handler with a single or group PeerInfo.
     */
    @Override
    public void onNeedAdditionalOfflineVoice(MicroCallInterface microCallInterface, long roomId, long sentenceId, boolean needUpload) {
        if (microCallInterface != null) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, microCallInterface.getPeersideId());
            onNeedAdditionalOfflineVoice(peerInfo, roomId, sentenceId, needUpload);
        }
    }

    @Override
    public void onNeedAdditionalOfflineVoice(GroupCallInterface groupCallInterface, long roomId, long sentenceId, boolean needUpload) {
        if (groupCallInterface != null) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, groupCallInterface.getGroupID());
            onNeedAdditionalOfflineVoice(peerInfo, roomId, sentenceId, needUpload);
        }
    }

    /**
     * Needs the stored message for peer, room and sentence; without it nothing is sent. With
     * needUpload, the audio file named in the message content is read and uploaded as
     * supplementary data with the stored timestamp. Otherwise a pull URL is formatted from the two
     * ids (room 12 and sentence 34 give a path ending in 12/34) and sent as an offline SIP message
     * with the ordinary sender role.
     */
    private void onNeedAdditionalOfflineVoice(PeerInfo peerInfo, long roomId, long sentenceId, boolean needUpload) {
        TLog.d(TAG, String.format("onNeedAdditionalOfflineVoice: peerInfo = [%s], roomId = [%d], sentenceId = [%d], needUpload = [%s]"
                , peerInfo, roomId, sentenceId, needUpload));

        ChatMessageMetaInfo chatMessageMetaInfo = SQLite.select().from(ChatMessageMetaInfo.class).where(ChatMessageMetaInfo_Table.peerId.eq(peerInfo.peerId)).and(ChatMessageMetaInfo_Table.roomId.eq(roomId)).and(ChatMessageMetaInfo_Table.sentenceId.eq(sentenceId)).querySingle();

        if (chatMessageMetaInfo == null) {
            TLog.w(TAG, "onNeedAdditionalOfflineVoice: metaInfo is null");
            return;
        }

        MessageContentPlayback messageContentPlayback = new MessageContentPlayback(chatMessageMetaInfo.messageContent);
        if (needUpload) {
            byte[] localAudioByte = FileUtils.readAudioBytesFromFile(new File(messageContentPlayback.audioFilePath));
            mAsyncVoiceManager.uploadSupplementaryAsyncData(peerInfo, localAudioByte, roomId, sentenceId, chatMessageMetaInfo.timestamp, (int)messageContentPlayback.audioDuration, AsyncVoiceManager.AsyncVoiceType.NORMAL_VOICE);
        } else {
            String urlString = String.format("http://voice.service.example/%d/%d?sf=8000&sa=16&codec=ilbc", roomId, sentenceId);
            mAsyncVoiceManager.sendOfflineSipMessage(peerInfo, urlString, roomId, sentenceId, (int)messageContentPlayback.audioDuration, AsyncVoiceManager.ASYNC_VOICE_SENDER_ROLE_ORDINARY);
        }
    }

    /**
     * Drops the voice in three cases: either id cannot be parsed, the peer is blacklisted (its
     * call log is cleared), or a group id is not a known group. A voice from an echo mate not yet
     * known as a user first records that user as an echo seek inviter, before the meta info
     * refresh.
     */
    @Override
    public void onOfflineVoice(String peerId, String owner, String pullUrl, long timestamp, int duration, long roomId, long sentenceId, int senderRole) {
        TLog.d(TAG, String.format("onOfflineVoice peerId:[%s], owner:[%s], pullUrl:[%s], timestamp:[%d], duration:[%d], roomId:[%d], sentenceId:[%d], senderRole:[%d]",
                peerId, owner, pullUrl, timestamp, duration, roomId, sentenceId, senderRole));
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
        PeerInfo ownerInfo = PeerInfo.generatePeerInfo(owner);

        if (peerInfo == null || ownerInfo == null) {
            return;
        }

        Log.d(TAG, "onOfflineVoice: " + peerInfo.peerId);

        if (UserMetaInfoManager.getInst().isInBlackList(peerInfo.peerId)) {
            BlackListManager.getInst().clearCallLog(peerId);
            return;
        }

        if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            if (!GroupMetaInfoManager.getInst().existsAndesGroup(peerId)) {
                TLog.d(TAG, "do not exist andes group, reject offline voice");
                return;
            }
        }

        if (senderRole == AsyncVoiceManager.ASYNC_VOICE_SENDER_ROLE_ECHO_MATE && !UserMetaInfoManager.getInst().existsAndesUser(peerInfo.peerId)) {
            mEchoSeekManager.recordEchoSeekInviterToDatabase(peerInfo.peerId);
        }

        mStateDriver.triggerUpdateMetaInfo(peerInfo, null, null);

        // no room/sentence means a pure offline voice; a silent group is treated the same way
        boolean isOfflineVoice = roomId == 0 && sentenceId == 0;
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface group = MicroCallActionManager.getInst().getGroupCallInterface(peerInfo.peerId);
            if (group != null && group.isSilent()) {
                isOfflineVoice = true;
            }
        }

        // Only voices tied to a room and sentence are checked against stored messages; pure
        // offline voices always pass this step.
        if (!isOfflineVoice) {
            ChatMessageMetaInfo chatMessageMetaInfo = SQLite.select().from(ChatMessageMetaInfo.class).where(ChatMessageMetaInfo_Table.peerId.eq(peerInfo.peerId)).and(ChatMessageMetaInfo_Table.roomId.eq(roomId)).and(ChatMessageMetaInfo_Table.sentenceId.eq(sentenceId)).querySingle();
            if (chatMessageMetaInfo != null) {
                return;
            }
        }

        // a local:// url refers to a built-in 3D emoticon sound
        if (android.text.TextUtils.isEmpty(pullUrl) == false && pullUrl.startsWith("local://")) {
            String emoticonId = pullUrl.replace("local://", "");
            if (android.text.TextUtils.isEmpty(emoticonId) == false) {
                // The 3D emoji's sound bytes are looked up by its sound id, written as an async
                // voice file, and saved with isMeTalking true whenever this peer's talk state is
                // anything but IDLE. An unknown emoticon id saves nothing.
                EmojiModelManager manager = EmojiModelManager.getInst();
                EmojiData data = manager.get3DEmojiDataById(emoticonId);
                if (data != null) {
                    byte[] fileBuffer = mEmoticonManager.getFileBuffer(data.soundId);
                    String audiofilePath = getInst().getAsyncVoiceManager().serializeAsyncVoiceBytesToFile(PeerInfo.generatePeerInfo(peerId), fileBuffer, timestamp);
                    MicroCallTalkState talkstate = MicroCallActionManager.getInst().getMicroTalkState(peerId);
                    boolean isMeTalking = talkstate != MicroCallTalkState.MICROCALL_TALK_STATE_IDLE ? true : false;
                    mAsyncVoiceManager.save3DEmoticonVoiceData(peerId, owner, audiofilePath, pullUrl, timestamp, duration, isMeTalking, ChatMessageType.MESSAGE_TYPE_PLAYBACK);
                }
            }
        } else {
            // Other URLs go to the async voice manager with the current time as the timestamp, not
            // the timestamp argument.
            mAsyncVoiceManager.onAsyncVoiceCallbackReceived(peerInfo, ownerInfo.peerId, pullUrl, System.currentTimeMillis(), duration, isOfflineVoice, roomId, sentenceId);
        }

        // Runs for every voice that passed the filters above, including an unknown 3D emoticon id,
        // and marks the owner as no longer talking.
        mStateDriver.triggerAsyncRecordUpdated(peerInfo, false);
        mChatMessageManager.onUserTalkStatusChanged(peerInfo.peerId, owner, false);
    }

    /**
     * userData is either the custom emotion record id or a peer id. For the custom emotion id,
     * only status 2 notifies model observers of the finished clip, and the method returns before
     * any peer handling.
     */
    @Override
    public void onRecordStatus(int status, String userData, int duration, byte[] stream) {
        TLog.d(TAG, "onRecordStatus status:[%d] userData:[%s] duration:[%d] stream_length:[%d]", status, userData, duration, stream.length);

        if("custom_emotion_record_id".equals(userData)){
            if(status != 0  && status == 2){
                CustomEmojiMessage customEmojiMessage = new CustomEmojiMessage(ModelManager.CUSTOM_EMTION_RECORD_FINISH,stream,duration);
                ModelManager.getInst().notifyObservers(customEmojiMessage);
            }
            return;
        }

        PeerInfo peerInfo = PeerInfo.generatePeerInfo(userData);
        mStateDriver.triggerAsyncRecordStatusChange(peerInfo, status);

        // Recordings to a single peer whose user type is echo seek inviter or invitee carry the
        // echo mate sender role; group peers keep the ordinary role.
        int senderRole = AsyncVoiceManager.ASYNC_VOICE_SENDER_ROLE_ORDINARY;
        if (isRecordAsyncVoiceToEchoMate(peerInfo)) {
            senderRole = AsyncVoiceManager.ASYNC_VOICE_SENDER_ROLE_ECHO_MATE;
        }
        // Status 0 vibrates, 2 and 3 store a normal voice, and 4 stores an emoji voice; other
        // statuses only update talk status and the driver. Stored voices use the current time and
        // zero room and sentence ids.
        if (status == 0) {
            VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.QUICK_VIBRATE);
        } else if (status == 2 || status == 3) {
            mAsyncVoiceManager.onAsyncVoiceRecorded(peerInfo, stream, System.currentTimeMillis(), duration, AsyncVoiceManager.AsyncVoiceType.NORMAL_VOICE, senderRole, 0, 0);
        } else if (status == 4) {
            mAsyncVoiceManager.onAsyncVoiceRecorded(peerInfo, stream, System.currentTimeMillis(), duration, AsyncVoiceManager.AsyncVoiceType.EMOJI, senderRole, 0, 0);
        }

        // The host user is marked as talking only for status 0, and as not talking for every other
        // status.
        String talkerId = ContactManager.getInst().getHostUserId();
        boolean isBeginRecord = status == 0;
        mChatMessageManager.onUserTalkStatusChanged(userData, talkerId, isBeginRecord);
        mStateDriver.triggerAsyncRecordUpdated(peerInfo, true);
    }

    /**
     * Returns false for null or group peers without reading any meta info.
     */
    private boolean isRecordAsyncVoiceToEchoMate(PeerInfo peerInfo) {
        boolean recordToEchoMate = false;
        if (peerInfo != null && peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(peerInfo.peerId);
            if (userMetaInfo.userType == UserType.USER_TYPE_ECHO_SEEK_INVITER || userMetaInfo.userType == UserType.USER_TYPE_ECHO_SEEK_INVITEE) {
                recordToEchoMate = true;
            }
        }
        return recordToEchoMate;
    }

    /**
     * Ends the invite before entering idle, so a ringtone this peer started can return to VACANT.
     * It then opens the chat panel and tells the driver about the pickup.
     */
    @Override
    public void onUserAnswer(String userId) {
        TLog.d(TAG, "onUserAnswer, userId = " + userId);
        PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, userId);
        mChatInviteResponder.onChatInviteEnd(peerInfo);
        kernelEventEnterIdle(peerInfo, null);
        ScreenStateUtil.showChatPanel(peerInfo);
        mStateDriver.triggerUserPickupIncoming(peerInfo);
    }

    /**
     * The invite is ended before kernelEventDisconnectChat, which asks the responder for unhandled
     * calls to choose between ringing on and VACANT.
     */
    @Override
    public void onUserHangup(String userId) {
        TLog.d(TAG, "onUserHangup, userId = " + userId);
        PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, userId);
        mStateDriver.triggerQuitChat(peerInfo);
        mChatInviteResponder.onChatInviteEnd(peerInfo);
        kernelEventDisconnectChat(peerInfo);
    }

    /**
     * Same order as a single hangup. For group ids starting with public, the server is also told
     * of the exit on a new thread, keeping that network call off the callback thread.
     */
    @Override
    public void onUserDeclineGroupInvite(final String groupId) {
        TLog.d(TAG, "onUserDeclineGroupInvite, groupId = " + groupId);
        PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, groupId);
        mStateDriver.triggerQuitChat(peerInfo);
        mChatInviteResponder.onChatInviteEnd(peerInfo);
        kernelEventDisconnectChat(peerInfo);
        if (!TextUtils.isEmpty(groupId) && groupId.startsWith("public")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NetEngine.getInst().pushTalkGroupExit(groupId);
                }
            }).start();
        }
    }

    /**
     * The chat panel opens only when no invite group id is stored in preferences. While such an
     * invite is pending, joining does not open it.
     */
    @Override
    public void onUserJoinGroup(String groupId) {
        TLog.d(TAG, "onUserJoinGroup, groupId = " + groupId);
        PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, groupId);
        mChatInviteResponder.onChatInviteEnd(peerInfo);
        kernelEventEnterIdle(peerInfo, null);

        if(TextUtils.isEmpty(PrefUtil.getKeyString("invite_group_id",""))) {
            ScreenStateUtil.showChatPanel(peerInfo);
        }
        mStateDriver.triggerUserPickupIncoming(peerInfo);
    }

    /**
     * An empty id is ignored. Otherwise the driver and responder are told first, then the group's
     * stored audio records, chat messages and reminders are cleared, and public groups report the
     * exit in the background.
     */
    @Override
    public void onUserQuitGroup(final String groupId) {
        TLog.d(TAG, "onUserQuitGroup, groupId = " + groupId);

        if (!TextUtils.isEmpty(groupId)) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, groupId);
            mStateDriver.triggerQuitChat(peerInfo);
            mChatInviteResponder.onChatInviteEnd(peerInfo);
            mPlaybackAudioManager.clearAudioRecord(peerInfo.peerId);
            mChatMessageManager.clearChatMessage(peerInfo.peerId);
            MessageReminderManager.clearMessageReminderData(peerInfo.peerId);
            if (!TextUtils.isEmpty(groupId) && groupId.startsWith("public")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NetEngine.getInst().pushTalkGroupExit(groupId);
                    }
                }).start();
            }
        }
    }

    /**
     * Handles a group invite that went unanswered: it is recorded as missed, then treated as a
     * disconnect with no reason, so no disconnect beep plays.
     */
    public void onMissGroupInvite(PeerInfo peerInfo) {
        TLog.d(TAG, "onMissGroupInvite: peerInfo = "+ peerInfo);

        mChatInviteResponder.onChatInviteMissed(peerInfo);
        mStateDriver.triggerMissCall(peerInfo);
        kernelEventDisconnectChat(peerInfo);
    }

    /**
     * Blacklisted peers only get their call log cleared. DISCONNECTED counts as a missed call when
     * this side was the callee, the user did not decline, and the previous state was CALLING or
     * RINGING. It then ends the chat with its reason and clears talk status. CALLING, RINGING and
     * TALK enter idle and notify the driver.
     */
    @Override
    public void onMicroCallStateChange(MicroCallInterface microCallInterface, MicroCallState preState, MicroCallState currentState) {
        if (microCallInterface != null) {
            TLog.d(TAG, "onMicroCallStateChange, microCallInterface = " + microCallInterface
                    + ", preState = " + preState + ", currentState = " + currentState);

            if (UserMetaInfoManager.getInst().isInBlackList(microCallInterface.getPeersideId())) {
                BlackListManager.getInst().clearCallLog(microCallInterface.getPeersideId());
                return;
            }

            MicroCallDisconnectedState disconnectedState = microCallInterface.getMicroCallDisconnectedState();
            boolean isCaller = microCallInterface.isCaller();
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, microCallInterface.getPeersideId());

            if (currentState == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
                mStateDriver.triggerEnterCallDisconnect(peerInfo);

                if (!isCaller && disconnectedState != MicroCallDisconnectedState.DECLINED // the user's own decline is not missed
                        && (preState == MicroCallState.MICROCALL_STATE_CALLING || preState == MicroCallState.MICROCALL_STATE_RINGING)) {
                    mStateDriver.triggerMissCall(peerInfo);
                    mChatInviteResponder.onChatInviteMissed(peerInfo);
                }
                kernelEventDisconnectChat(peerInfo, disconnectedState, isCaller);
                MicroCallActionManager.getInst().recordDisconnectInfo(peerInfo, disconnectedState);
                mChatMessageManager.onUserTalkStatusChanged(peerInfo.peerId, null, false);
            } else if (currentState == MicroCallState.MICROCALL_STATE_CALLING
                    || currentState == MicroCallState.MICROCALL_STATE_RINGING
                    || currentState == MicroCallState.MICROCALL_STATE_TALK) {
                kernelEventEnterIdle(peerInfo, null);
                mStateDriver.triggerEnterTalkIdle(peerInfo, currentState, isCaller);
                AudioUtils.firstSetVolumn();
            }

            // Only the caller hears this hint on reaching TALK. Video is enabled for every state
            // except DISCONNECTED.
            if (currentState == MicroCallState.MICROCALL_STATE_TALK && isCaller) {
                mBeepSoundPlayer.playHint(KernelBeepSoundType.BEEP_SOUND_TYPE_PEER_NONE);
            }

            if(currentState == MicroCallState.MICROCALL_STATE_DISCONNECTED){
                setVideoEnable(peerInfo,false);
            }else {
                setVideoEnable(peerInfo,true);
            }

            mChatStatusDisplayManager.onCallStatusChange(peerInfo, preState, currentState, disconnectedState, isCaller);
        }
    }

    /**
     * Only VIDEO requests carrying valid JSON are forwarded to the video engine by peer id; other
     * types are dropped.
     */
    @Override
    public void onReceiveRawRequest(MicroCallInterface microCall, RawRequestType type, String content) {
        TLog.d(TAG,String.format("onReceiveRawRequest.  peerId=[%s] type=[%s] content=[%s]",microCall.getPeersideId(),type.toString(),content));
        JSONObject msgJsonObj = getJSONObject(content);
        if (msgJsonObj != null) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, microCall.getPeersideId());
            if (type == RawRequestType.VIDEO) {
                VideoEngine.getInst().onReceivedSipMessage(peerInfo.peerId, msgJsonObj);
            }
        }
    }
    /**
     * Same as the single-call case, keyed by the group id.
     */
    @Override
    public void onGroupReceiveRawRequest(GroupCallInterface groupCall, RawRequestType type, String content) {
        TLog.d(TAG,String.format("onGroupReceiveRawRequest.  peerId=[%s] type=[%s] content=[%s]",groupCall.getGroupID(),type.toString(),content));

        JSONObject msgJsonObj = getJSONObject(content);
        if (msgJsonObj != null) {
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, groupCall.getGroupID());
            if (type == RawRequestType.VIDEO) {

                VideoEngine.getInst().onReceivedSipMessage(peerInfo.peerId, msgJsonObj);
            }
        }
    }
    /**
     * Third-party video messages need both a parsable peer id and JSON content before reaching the
     * video engine.
     */
    @Override
    public void onReceive3rdPartyVideoMessage(String peerId, String content) {
        TLog.d(TAG,String.format("onReceive3rdPartyVideoMessage.  peerId=[%s] content=[%s]",peerId,content));

        PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
        if(peerInfo != null) {
            JSONObject msgJsonObj = getJSONObject(content);
            if (msgJsonObj != null) {
                VideoEngine.getInst().onReceivedSipMessage(peerInfo.peerId, msgJsonObj);
            }
        }
    }

    public void onVideoReplayCallback(String peerId, String owner, String replayUrl, String screenUrl, long timestamp, long duration){
        mChatMessageManager.onChatVideoReplay(peerId, owner, replayUrl, screenUrl, timestamp, duration);
    }

    /**
     * Returns null when data is not valid JSON, so callers check for null instead of catching.
     */
    private JSONObject getJSONObject(String data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
        }
        return json;
    }


    /**
     * Local playback cannot run during talk, so a playing clip is stopped first. If the state is
     * still PLAYING_LOCAL_AUDIO, changeToState then runs its leave hook before entering TALKING.
     */
    private void kernelEventStartTalk(PeerInfo peerInfo) {
        TLog.d(TAG, "kernelEventStartTalk, peerInfo = " + peerInfo);
        if (mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO) {
            onLocalAudioPlayFailed(mLocalAudioPlayer.getCurrentPlayingAudio());
        }

        changeToState(UserEndState.TALKING, peerInfo);
    }

    /**
     * Applies the same stop-local-audio rule as talking before entering LISTENING.
     */
    private void kernelEventStartListen(PeerInfo peerInfo) {
        TLog.d(TAG, "kernelEventStartListen, peerInfo = " + peerInfo);

        if (mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO) {
            onLocalAudioPlayFailed(mLocalAudioPlayer.getCurrentPlayingAudio());
        }
        changeToState(UserEndState.LISTENING, peerInfo);
    }

    /**
     * In TALKING or LISTENING the end of the talk is resolved. PLAYING_RINGTONE returns to VACANT
     * only when this peer started the ring, so idle on another call keeps ringing. Any other state
     * only releases the transient focus.
     */
    private void kernelEventEnterIdle(PeerInfo peerInfo, TalkResponseState talkResponseState) {
        TLog.d(TAG, "kernelEventEnterIdle, peerInfo = " + peerInfo + ", mCurrentState = " + mCurrentState);

        if (mCurrentState == UserEndState.TALKING || mCurrentState == UserEndState.LISTENING) {
            onListenOrTalkEnd(peerInfo, talkResponseState);
        } else if (mCurrentState == UserEndState.PLAYING_RINGTONE) {
            if (mCurrentStateTrigger.isEqualToCurrentStateTrigger(peerInfo, UserEndState.PLAYING_RINGTONE)) {
                changeToState(UserEndState.VACANT, peerInfo);
            }
        } else{
            toggleAudioMode(false);
        }
    }

    /**
     * Takes audio focus without changing mCurrentState.
     */
    private void kernelEventEnterPlayingSound(PeerInfo peerInfo) {
        TLog.d(TAG, "kernelEventEnterPlayingSound, peerInfo = " + peerInfo);
        toggleAudioMode(true);
    }

    /**
     * A disconnect with no reason, for which doPlayDisconnectBeepHint plays nothing.
     */
    private void kernelEventDisconnectChat(PeerInfo peerInfo) {
        kernelEventDisconnectChat(peerInfo, null, false);
    }

    /**
     * Ends whatever this peer drove: talk or listen via onListenOrTalkEnd, a playback sequence
     * whose voiceId is this peer, or the ringtone. A ringtone this peer started keeps ringing for
     * the next unhandled incoming call, otherwise it goes VACANT. The beep check runs after the
     * state change.
     */
    private void kernelEventDisconnectChat(PeerInfo peerInfo, MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        TLog.d(TAG, "kernelEventDisconnectChat, peerInfo = " + peerInfo + ", disconnectedState = " + disconnectedState + ", isCaller = " + isCaller
        + ", mCurrentState = "+ mCurrentState);

        if (mCurrentState == UserEndState.TALKING || mCurrentState == UserEndState.LISTENING) {
            onListenOrTalkEnd(peerInfo, null);
        } else if (mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO) {
            LocalAudioInfo currentAudioInfo = mLocalAudioPlayer.getCurrentPlayingAudio();
            if (currentAudioInfo != null && currentAudioInfo.localAudioType == LocalAudioType.PLAYBACK_SEQUENCE && TextUtils.equals(currentAudioInfo.voiceId, peerInfo.peerId)) {
                onLocalAudioPlayFailed(currentAudioInfo);
            }
        } else if (mCurrentState == UserEndState.PLAYING_RINGTONE) {
            if (mCurrentStateTrigger.isEqualToCurrentStateTrigger(peerInfo, UserEndState.PLAYING_RINGTONE)) {
                if (mChatInviteResponder.hasUnhandledIncomingCall()) {
                    TLog.d(TAG, "hasUnhandledIncomingCall");
                    mBeepSoundPlayer.playRingTone(peerInfo.peerId);
                } else {
                    TLog.d(TAG, "changeToState vacant");
                    changeToState(UserEndState.VACANT, peerInfo);
                }
            }
        }

        doPlayDisconnectBeepHint(peerInfo, disconnectedState, isCaller);
    }

    /**
     * Plays only when a reason is given, and only when the engine is now VACANT or this peer still
     * owns the current state. Example: peer A disconnects while TALKING for A, the state drops to
     * VACANT, and A's hint plays. If TALKING belongs to B, A's hint is skipped.
     */
    private void doPlayDisconnectBeepHint(PeerInfo peerInfo, MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        if (disconnectedState != null) {
            boolean canPlayHint = false;

            if (mCurrentState == UserEndState.VACANT) {
                canPlayHint = true;
            } else if (mCurrentStateTrigger.isEqualToCurrentStateTrigger(peerInfo, mCurrentState)) {
                canPlayHint = true;
            }

            if (canPlayHint) {
                mBeepSoundPlayer.playDisconnectedHint(disconnectedState, isCaller);
            }
        }
    }

    /**
     * An unhandled incoming call takes priority and switches to PLAYING_RINGTONE for the first
     * unhandled peer. Otherwise the state returns to VACANT only when this peer drove it; for any
     * other peer the state is kept and only the beep player stops. Example: TALKING for group A,
     * peer B ends with no pending call, and the state stays TALKING for A.
     */
    private void onListenOrTalkEnd(PeerInfo peerInfo, TalkResponseState talkResponseState) {
        TLog.d(TAG, "onListenOrTalkEnd, peerInfo = " + peerInfo + ", mCurrentState = " + mCurrentState);

        if (mCurrentState == UserEndState.LISTENING || mCurrentState == UserEndState.TALKING) {
            if (mChatInviteResponder.hasUnhandledIncomingCall()) {
                changeToState(UserEndState.PLAYING_RINGTONE, mChatInviteResponder.getFirstUnhandledPeerInfo());
            } else if (mCurrentState == UserEndState.TALKING) {
                if (mCurrentStateTrigger.isEqualToCurrentStateTrigger(peerInfo, UserEndState.TALKING)) {
                    changeToState(UserEndState.VACANT, peerInfo);
                } else {
                    onLeaveStatePlayingRingtone();
                }
            } else if (mCurrentState == UserEndState.LISTENING) {
                if (mCurrentStateTrigger.isEqualToCurrentStateTrigger(peerInfo, UserEndState.LISTENING)) {
                    changeToState(UserEndState.VACANT, peerInfo);
                } else {
                    onLeaveStatePlayingRingtone();
                }
            }
        }
    }

    /**
     * A new invite takes over from VACANT, local playback or an earlier ring, and records this
     * peer as the trigger. During talk or listen only a ring vibration is given, so the
     * conversation keeps its audio. Other states do nothing.
     */
    private void kernelEventInviteToChat(PeerInfo peerInfo) {
        TLog.d(TAG, "kernelEventInviteToChat, peerInfo = " + peerInfo);
        if (mCurrentState == UserEndState.VACANT || mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO
                || mCurrentState == UserEndState.PLAYING_RINGTONE ) {
            changeToState(UserEndState.PLAYING_RINGTONE, peerInfo);
        } else if (mCurrentState == UserEndState.LISTENING || mCurrentState == UserEndState.TALKING) {
            VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.RING);
        }
    }

    /**
     * Starting local audio is accepted from VACANT or PLAYING_RINGTONE, and leaving the ringtone
     * stops it. During talk or listen it is refused, reported to the driver as failed, and the
     * player is stopped. Already in PLAYING_LOCAL_AUDIO, nothing changes.
     */
    private void eventPlayLocalAudioStart(LocalAudioInfo localAudioInfo) {
        TLog.d(TAG, "eventPlayLocalAudioStart: localAudioInfo = " + localAudioInfo + ", mCurrentState = " + mCurrentState);

        if (mCurrentState == UserEndState.VACANT || mCurrentState == UserEndState.PLAYING_RINGTONE) {
            changeToState(UserEndState.PLAYING_LOCAL_AUDIO, null);
        } else if (mCurrentState == UserEndState.TALKING || mCurrentState == UserEndState.LISTENING) {
            mStateDriver.triggerLocalAudioPlayFailed(localAudioInfo);
            onLocalAudioPlayFailed(localAudioInfo);
        }
    }

    /**
     * Returns to VACANT only from PLAYING_LOCAL_AUDIO, so a completion after a talk has taken over
     * is ignored.
     */
    private void eventPlayLocalAudioStop(LocalAudioInfo localAudioInfo) {
        TLog.d(TAG, "eventPlayLocalAudioStop: localAudioInfo = " + localAudioInfo);

        if (mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO) {
            changeToState(UserEndState.VACANT, null);
        }
    }

    /**
     * Re-entering the current state only replaces the trigger peer, with no hooks. A real change
     * runs the old state's leave hook, stores the new state, then runs the new enter hook, so
     * focus is released before it is requested again. PLAYING_RINGTONE, LISTENING and TALKING read
     * triggerPeerInfo on entry, so callers pass a non-null peer for them.
     */
    private void changeToState(UserEndState state, PeerInfo triggerPeerInfo) {
        TLog.d(TAG, "changeToState: state = " + state + ", mCurrentState = " + mCurrentState + ", triggerInfo = " + triggerPeerInfo);
        if (state == mCurrentState) {
            mCurrentStateTrigger.setCurrentStateTrigger(triggerPeerInfo, state);
        } else {
            // Leave hooks run while mCurrentState still holds the old value; VACANT has no leave
            // hook.
            switch (mCurrentState) {
                case PLAYING_RINGTONE:
                    onLeaveStatePlayingRingtone();
                    break;
                case PLAYING_LOCAL_AUDIO:
                    onLeaveStatePlayingLocalAudio();
                    break;
                case LISTENING:
                    onLeaveStateListening();
                    break;
                case TALKING:
                    onLeaveStateTalking();
                    break;
                default:
                    break;
            }

            mCurrentState = state;

            // Entering VACANT runs nothing here; its focus release comes from the leave hook of
            // the state it left.
            switch (state) {
                case PLAYING_RINGTONE:
                    onEnterStatePlayingRingtone(triggerPeerInfo.peerId);
                    break;
                case PLAYING_LOCAL_AUDIO:
                    onEnterStatePlayingLocalAudio();
                    break;
                case LISTENING:
                    onEnterStateListening(triggerPeerInfo);
                    break;
                case TALKING:
                    onEnterStateTalking(triggerPeerInfo);
                    break;
                default:
                    break;
            }

            // VACANT and PLAYING_LOCAL_AUDIO clear the trigger, so no peer matches it until
            // another state records one.
            if (state != UserEndState.VACANT && state != UserEndState.PLAYING_LOCAL_AUDIO) {
                mCurrentStateTrigger.setCurrentStateTrigger(triggerPeerInfo, state);
            } else {
                mCurrentStateTrigger.clearCurrentStateTrigger();
            }
        }
    }

    /**
     * Focus is requested before the talk beep plays and the driver is told.
     */
    private void onEnterStateTalking(PeerInfo peerInfo) {
        TLog.d(TAG, "onEnterStateTalking: peerInfo = " + peerInfo);

        toggleAudioMode(true);
        mBeepSoundPlayer.playBiBiForTalking();
        mStateDriver.triggerStartTalk(peerInfo);
    }

    /**
     * Focus is requested before the listen beep plays and the driver is told.
     */
    private void onEnterStateListening(PeerInfo peerInfo) {
        TLog.d(TAG, "onEnterStateListening: peerInfo = " + peerInfo);

        toggleAudioMode(true);
        mBeepSoundPlayer.playBiBi();
        mStateDriver.triggerStartListen(peerInfo);
    }

    private void onEnterStatePlayingRingtone(String peerUserId) {
        mBeepSoundPlayer.playRingTone(peerUserId);
    }

    /**
     * The driver is told which clip the player reports as current at the moment the state is
     * entered.
     */
    private void onEnterStatePlayingLocalAudio() {
        toggleAudioMode(true);
        mStateDriver.triggerLocalAudioPlayStart(mLocalAudioPlayer.getCurrentPlayingAudio());
    }

    private void onLeaveStateTalking() {
        toggleAudioMode(false);
    }

    private void onLeaveStateListening() {
        toggleAudioMode(false);
    }

    /**
     * Releases focus and reports the player's current clip as stopped. This also runs when a talk
     * or listen takes over from playback.
     */
    private void onLeaveStatePlayingLocalAudio() {
        toggleAudioMode(false);
        mStateDriver.triggerLocalAudioPlayStop(mLocalAudioPlayer.getCurrentPlayingAudio());
    }

    /**
     * Only stops the beep player. onListenOrTalkEnd also calls it to silence sounds without
     * changing state.
     */
    private void onLeaveStatePlayingRingtone() {
        mBeepSoundPlayer.stopPlay();
    }

    /**
     * Uses transient focus for both request and release, so talk, listen and local playback all
     * share one focus mode.
     */
    private void toggleAudioMode(boolean isForTalking) {
        TLog.d("CHAT", "toggleAudioMode = " + isForTalking);
        if (isForTalking) {
            AudioUtils.requestAudioFocus(AudioUtils.FOCUS_MODE_GAIN_TRANSIENT);
        } else {
            AudioUtils.releaseAudioFocus(AudioUtils.FOCUS_MODE_GAIN_TRANSIENT);
        }
    }

    /**
     * Pairs a peer with the state it drove. A match needs a non-null peer equal by isEqualTo and
     * the same state, so after clearing, nothing matches.
     */
    private class CurrentStateTrigger {

        private UserEndState mState;
        private PeerInfo mPeerInfo;

        public void setCurrentStateTrigger(PeerInfo peerInfo, UserEndState state) {
            mState = state;
            mPeerInfo = peerInfo;
        }

        public void clearCurrentStateTrigger() {
            mState = null;
            mPeerInfo = null;
        }

        public boolean isEqualToCurrentStateTrigger(PeerInfo peerInfo, UserEndState state) {
            TLog.d(TAG, "peerInfo = " + peerInfo + ", mPeerInfo = " + mPeerInfo);
            TLog.d(TAG, "state = " + state + ", mState = " + mState);

            return peerInfo != null && peerInfo.isEqualTo(mPeerInfo) && state == mState;
        }
    }

    /**
     * Player callbacks with null info are ignored; a start is passed to the state machine, which
     * may refuse it.
     */
    @Override
    public void onLocalAudioPlayStart(LocalAudioInfo localAudioInfo) {
        if (localAudioInfo != null) {
            TLog.d(TAG, "onLocalAudioPlayStart: localAudioInfo = " + localAudioInfo);
            eventPlayLocalAudioStart(localAudioInfo);
        }
    }

    @Override
    public void onLocalAudioPlayCompleted(LocalAudioInfo localAudioInfo) {
        if (localAudioInfo != null) {
            TLog.d(TAG, "onLocalAudioPlayCompleted: localAudioInfo = " + localAudioInfo);
            eventPlayLocalAudioStop(localAudioInfo);
        }
    }

    /**
     * A failure only stops the player here and does not change mCurrentState directly.
     */
    @Override
    public void onLocalAudioPlayFailed(LocalAudioInfo localAudioInfo) {
        if (localAudioInfo != null) {
            TLog.d(TAG, "onLocalAudioPlayFailed: localAudioInfo = " + localAudioInfo);
            mLocalAudioPlayer.stopPlayLocalAudio();
        }
    }

    /**
     * Progress is forwarded to the driver unchanged.
     */
    @Override
    public void onProgressUpdated(LocalAudioInfo localAudioInfo, int curMillis, int totalMillis) {
        if (localAudioInfo != null) {
            mStateDriver.triggerLocalAudioPlayProgressChange(localAudioInfo, curMillis, totalMillis);
        }
    }

    /**
     * Forwarded only while TALKING; in other states a regular phone call is not reported from
     * here.
     */
    public void onIncomingTraditionalCall() {
        if (mCurrentState == UserEndState.TALKING) {
            mStateDriver.onIncomingTraditionalCall();
        }
    }

    /**
     * Enabling acts only on a session still in INIT, so a running session is left as is; disabling
     * applies in every session state.
     */
    private void setVideoEnable(PeerInfo peerInfo, boolean enable){
        VideoLiveSession session = VideoEngine.getInst().getLiveSession(peerInfo);
        if(enable){
            if(session.getSessionState() == VideoLiveSession.State.INIT) {
                session.setEnable(true);
            }
        }else{
            session.setEnable(false);
        }
    }
}
