package com.daltedex.andes.voip.engine;

import android.content.ContentValues;

import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.TalkPromptType;
import com.daltedex.andes.voip.TalkResponseState;

import org.pjsip.pjsua2.ErrorCategory;

public interface IKernelGroupNotify {

    void onGroupStateChange(GroupCallState from, GroupCallState to, MicroCallDisconnectedState state);
    void onMemberChanged(GroupMember[] onlineMembers, GroupMember[] offlineMembers, GroupMember[] waitingMembers, String action);
    void onGroupProfileChanged(ContentValues changed);
    void onGroupUserNotSilent(GroupMember peer);
    void onTalkStateChange(MicroCallTalkState from, MicroCallTalkState to, TalkResponseState responseState, String[] speakers);
    void onTalkPrompt(TalkPromptType promptType);
    void onNotifyTalker(String talker, long sessionId, long startTimeStamp, boolean self);
    void onRecordSoundCallback(String groupId, byte[] data, long size, long sessionId, boolean isFirst, boolean isLast, long messageId, long sentTime, boolean isSuccess);
    void onSendRecordSoundCallback(long messageId, long extra, boolean isSuccess);
    void onReceiveRawRequest(RawRequestType requestType, String targetUID);
    void onMemberDecline(GroupMember[] onlineMembers);

    void onErrorReport(ErrorCategory status, int statusCode, int localApiCode);
}
