/*
 * Receives callbacks from the voip layer for one-to-one micro calls, group calls, raw requests and
 * core notifications, and relays each one with its arguments unchanged. Every callback that
 * forwards reaches the StateEngine singleton, and many also reach the MicroCallUIResponder
 * singleton, each looked up through getInst on every call. The class holds no state beyond its own
 * singleton, so the order of the two receivers is the only behaviour each method adds, and that
 * order differs from callback to callback. Talk prompts, member declines, group recorded sound,
 * offline voice, raw requests and several core notifications go to the state engine alone. Group
 * invites are the only callbacks that are filtered before forwarding.
 */
package com.daltedex.andes.actionmanager.engine;

import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.IGroupNotifyCallback;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.MicroCoreNotifyCallback;
import com.daltedex.andes.voip.RawRequestCallbackInterface;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.TalkPromptType;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.andes.voip.TalkStateChangeCallbackInterface;

import java.util.HashSet;
import java.util.Map;

import org.pjsip.pjsua2.ErrorCategory;

public class TempPivot implements MicroCallStateChangeCallbackInterface, TalkStateChangeCallbackInterface, RawRequestCallbackInterface, MicroCoreNotifyCallback, IGroupNotifyCallback {
    /**
     * Shared relay, built on the first getInst call; the synchronized getter keeps two threads
     * from each building one.
     */
    private static TempPivot sInstance;

    public static synchronized TempPivot getInst() {
        if (sInstance == null) {
            sInstance = new TempPivot();
        }
        return sInstance;
    }


    /**
     * The state engine hears of the group state change before the UI responder.
     */
    @Override
    public void onGroupStateChange(GroupCallInterface groupCallInterface, GroupCallState previousState, GroupCallState currentState,
            MicroCallDisconnectedState microCallDisconnectedState) {
        StateEngine.getInst().onGroupStateChange(groupCallInterface, previousState, currentState, microCallDisconnectedState);
        MicroCallUIResponder.getInst().onGroupStateChange(groupCallInterface, previousState, currentState, microCallDisconnectedState);
    }

    @Override
    public void onTalkStateChange(GroupCallInterface groupCallInterface, MicroCallTalkState previousTalkState,
            MicroCallTalkState currentTalkState, TalkResponseState talkResponseState, String[] talkerIds) {
        StateEngine.getInst().onTalkStateChange(groupCallInterface, previousTalkState, currentTalkState, talkResponseState, talkerIds);
        MicroCallUIResponder.getInst().onTalkStateChange(groupCallInterface, previousTalkState, currentTalkState, talkResponseState, talkerIds);
    }

    @Override
    public void onTalkPrompt(MicroCallInterface microCallInterface, TalkPromptType talkPromptType) {
        // Micro call talk prompts go to the state engine only.
        StateEngine.getInst().onTalkPrompt(microCallInterface, talkPromptType);
    }

    @Override
    public void onTalkPrompt(GroupCallInterface groupCallInterface, TalkPromptType talkPromptType) {
        // Group talk prompts also go to the state engine only.
        StateEngine.getInst().onTalkPrompt(groupCallInterface, talkPromptType);
    }

    @Override
    public void onMemberStatusChange(GroupCallInterface groupCallInterface, IGroupMember[] iGroupMembers) {
        StateEngine.getInst().onMemberStatusChange(groupCallInterface, iGroupMembers);
        MicroCallUIResponder.getInst().onMemberStatusChange(groupCallInterface, iGroupMembers);
    }

    @Override
    public void onMemberJoin(GroupCallInterface groupCallInterface, IGroupMember[] iGroupMembers, String inviterId) {
        StateEngine.getInst().onMemberJoin(groupCallInterface, iGroupMembers, inviterId);
        MicroCallUIResponder.getInst().onMemberJoin(groupCallInterface, iGroupMembers, inviterId);
    }

    @Override
    public void onMemberLeave(GroupCallInterface groupCallInterface, IGroupMember[] iGroupMembers) {
        StateEngine.getInst().onMemberLeave(groupCallInterface, iGroupMembers);
        MicroCallUIResponder.getInst().onMemberLeave(groupCallInterface, iGroupMembers);
    }

    /**
     * Declines go to the state engine alone; the UI responder is not told.
     */
    @Override
    public void onMemberDecline(GroupCallInterface groupCallInterface, IGroupMember[] iGroupMembers) {
        StateEngine.getInst().onMemberDecline(groupCallInterface, iGroupMembers);
    }

    /**
     * The group version of recorded sound reaches only the state engine, while the micro call
     * version further down reaches both receivers.
     */
    @Override
    public void onRecordSoundCallback(GroupCallInterface groupCallInterface, String speakerId, byte[] soundBytes, long beginTime, long soundDuration, boolean unread, boolean mine, long roomId,
            long sentenceId, boolean goodQuality) {
        StateEngine.getInst().onRecordSoundCallback(groupCallInterface, speakerId, soundBytes, beginTime, soundDuration, unread, mine, roomId,
                sentenceId, goodQuality);
    }

    @Override
    public void onNeedAdditionalOfflineVoice(GroupCallInterface groupCallInterface, long roomId, long sentenceId, boolean upload) {
        StateEngine.getInst().onNeedAdditionalOfflineVoice(groupCallInterface, roomId, sentenceId, upload);
    }

    /**
     * Here the UI responder is told before the state engine.
     */
    @Override
    public void onGroupProfileChange(GroupCallInterface groupCallInterface, HashSet<Integer> changedFields) {
        MicroCallUIResponder.getInst().onGroupProfileChange(groupCallInterface, changedFields);
        StateEngine.getInst().onGroupProfileChange(groupCallInterface, changedFields);
    }

    /**
     * An incoming micro call reaches the UI responder first, then the state engine.
     */
    @Override
    public void onIncomingMicroCall(MicroCallInterface microCallInterface) {
        MicroCallUIResponder.getInst().onIncomingMicroCall(microCallInterface);
        StateEngine.getInst().onIncomingMicroCall(microCallInterface);
    }

    @Override
    public void onOnlineStatusChanged(boolean online) {
        StateEngine.getInst().onOnlineStatusChanged(online);
        MicroCallUIResponder.getInst().onOnlineStatusChanged(online);
    }

    /**
     * Forwards only when the interface is not null and GroupMetaInfoManager does not already know
     * the group id, so an invite to a group already stored is dropped; the UI responder goes
     * first.
     */
    @Override
    public void onGroupInvite(GroupCallInterface groupCallInterface, IGroupMember iGroupMember) {
        if (groupCallInterface != null &&
                !GroupMetaInfoManager.getInst().existsAndesGroup(groupCallInterface.getGroupID())) {
            MicroCallUIResponder.getInst().onGroupInvite(groupCallInterface, iGroupMember);
            StateEngine.getInst().onGroupInvite(groupCallInterface, iGroupMember);
        }
    }

    @Override
    public void onGroupRestore(GroupCallInterface groupCallInterface) {
        StateEngine.getInst().onGroupRestore(groupCallInterface);
        MicroCallUIResponder.getInst().onGroupRestore(groupCallInterface);
    }

    @Override
    public void onGroupUserNotSilent(GroupCallInterface groupCallInterface, IGroupMember iGroupMember) {
        // UI responder first, then the state engine.
        MicroCallUIResponder.getInst().onGroupUserNotSilent(groupCallInterface, iGroupMember);
        StateEngine.getInst().onGroupUserNotSilent(groupCallInterface, iGroupMember);
    }

    @Override
    public void onNotifyTalker(GroupCallInterface group, String uid, long roomid, long sentenceid, boolean notifyWhenBusy) {
        StateEngine.getInst().onNotifyTalker(group, uid, roomid, sentenceid, notifyWhenBusy);
        MicroCallUIResponder.getInst().onNotifyTalker(group, uid, roomid, sentenceid, notifyWhenBusy);
    }

    @Override
    public void onBadPassword() {
        // A bad password is reported to the state engine alone.
        StateEngine.getInst().onBadPassword();
    }

    @Override
    public void onUnsupportedVersion() {

    }

    @Override
    public void onArbitraryMessage(String sender, String message, Map<String, String> headers) {
        // Arbitrary messages, offline voice and record status below all go to the state engine
        // alone.
        StateEngine.getInst().onArbitraryMessage(sender, message, headers);
    }

    @Override
    public void onOfflineVoice(String sender, String ownerId, String voiceUrl, long time, int voiceDuration, long roomId, long sentenceId, int role) {
        StateEngine.getInst().onOfflineVoice(sender, ownerId, voiceUrl, time, voiceDuration, roomId, sentenceId, role);
    }

    @Override
    public void onRecordStatus(int recordStatus, String extraData, int recordDuration, byte[] recordBytes) {
        StateEngine.getInst().onRecordStatus(recordStatus, extraData, recordDuration, recordBytes);

    }

    @Override
    public void onMicroCallStateChange(MicroCallInterface microCallInterface, MicroCallState previousState, MicroCallState currentState) {
        // The UI responder sees a micro call state change before the state engine does.
        MicroCallUIResponder.getInst().onMicroCallStateChange(microCallInterface, previousState, currentState);
        StateEngine.getInst().onMicroCallStateChange(microCallInterface, previousState, currentState);
    }

    @Override
    public void onTalkStateChange(MicroCallInterface microCallInterface, MicroCallTalkState previousTalkState,
            MicroCallTalkState currentTalkState, TalkResponseState talkResponseState) {
        // For micro call talk changes the state engine goes first, unlike the state change above.
        StateEngine.getInst().onTalkStateChange(microCallInterface, previousTalkState, currentTalkState, talkResponseState);
        MicroCallUIResponder.getInst().onTalkStateChange(microCallInterface, previousTalkState, currentTalkState, talkResponseState);
    }

    @Override
    public void onRecordSoundCallback(MicroCallInterface microCallInterface, byte[] soundBytes, long beginTime, long soundDuration, boolean unread,
            boolean mine, long roomId, long sentenceId, boolean goodQuality) {
        // Recorded sound for a micro call reaches both receivers, state engine first.
        StateEngine.getInst().onRecordSoundCallback(microCallInterface, soundBytes, beginTime, soundDuration, unread, mine, roomId, sentenceId, goodQuality);
        MicroCallUIResponder.getInst().onRecordSoundCallback(microCallInterface, soundBytes, beginTime, soundDuration, unread, mine, roomId, sentenceId, goodQuality);
    }

    @Override
    public void onNeedAdditionalOfflineVoice(MicroCallInterface microCallInterface, long roomId, long sentenceId, boolean upload) {
        StateEngine.getInst().onNeedAdditionalOfflineVoice(microCallInterface, roomId, sentenceId, upload);
        MicroCallUIResponder.getInst().onNeedAdditionalOfflineVoice(microCallInterface, roomId, sentenceId, upload);
    }

    @Override
    public void onErrorReport(MicroCallInterface microCallInterface, ErrorCategory errorCategory, int originalCode, int pjsipCode) {
        // Errors reach the state engine and then the UI responder, for micro calls and for groups
        // alike.
        StateEngine.getInst().onErrorReport(microCallInterface, errorCategory, originalCode, pjsipCode);
        MicroCallUIResponder.getInst().onErrorReport(microCallInterface, errorCategory, originalCode, pjsipCode);
    }

    @Override
    public void onErrorReport(GroupCallInterface groupCallInterface, ErrorCategory errorCategory, int originalCode, int pjsipCode) {
        StateEngine.getInst().onErrorReport(groupCallInterface, errorCategory, originalCode, pjsipCode);
        MicroCallUIResponder.getInst().onErrorReport(groupCallInterface, errorCategory, originalCode, pjsipCode);
    }

    @Override
    public void onReceiveRawRequest(MicroCallInterface microCallInterface, RawRequestType requestType, String requestContent) {
        // Raw requests, micro call or group, are handled only by the state engine.
        StateEngine.getInst().onReceiveRawRequest(microCallInterface, requestType, requestContent);
    }

    @Override
    public void onGroupReceiveRawRequest(GroupCallInterface groupCallInterface, RawRequestType requestType, String requestContent) {
        StateEngine.getInst().onGroupReceiveRawRequest(groupCallInterface, requestType, requestContent);
    }

    @Override
    public void onReceive3rdPartyVideoMessage(String callerId, String jsonContent) {
        // Third-party video messages go only to the state engine.
        StateEngine.getInst().onReceive3rdPartyVideoMessage(callerId, jsonContent);
    }
}
