/*
 * Callbacks a group call sends upward: group state moves with a disconnect reason, member joins,
 * changes, leaves and declines, and profile edits. They also cover talk state changes and prompts,
 * recorded voice clips with their room and sentence ids, raw requests, and pjsua2 error reports.
 */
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
    /**
     * Each change arrives as three arrays (new, changed and leaving members) plus an invitor id.
     */
    void onMemberChanged(GroupMember[] newMembers, GroupMember[] changedMembers, GroupMember[] leaveMembers, String invitorId);
    void onGroupProfileChanged(ContentValues changed);
    void onGroupUserNotSilent(GroupMember peer);
    void onTalkStateChange(MicroCallTalkState from, MicroCallTalkState to, TalkResponseState responseState, String[] speakers);
    void onTalkPrompt(TalkPromptType promptType);
    void onNotifyTalker(String talkerId, long roomId, long sentenceId, boolean notifyWhenBusy);
    /**
     * Carries the raw audio bytes with start time and duration, plus flags for unread, own voice
     * and good quality.
     */
    void onRecordSoundCallback(String talkerId, byte[] data, long startTime, long duration, boolean isUnread, boolean isMine, long roomId, long sentenceId, boolean isGoodQuality);
    void onSendRecordSoundCallback(long roomId, long sentenceId, boolean needUpload);
    void onReceiveRawRequest(RawRequestType requestType, String content);
    void onMemberDecline(GroupMember[] invitees);

    void onErrorReport(ErrorCategory category, int orgErrorCode, int pjErrorCode);
}
