/*
 * Listener for one group call: state and talk transitions, member joins, declines and leaves,
 * error reports, raw requests, recorded sound chunks and profile changes. Each method names the
 * GroupCallInterface it concerns, so one listener can tell calls apart.
 */
package com.daltedex.andes.voip;

import java.util.HashSet;

import org.pjsip.pjsua2.ErrorCategory;

public interface IGroupNotifyCallback {
  /**
   * Gets both the old and new GroupCallState, plus a MicroCallDisconnectedState reason taken from
   * the one-to-one call types.
   */
  void onGroupStateChange(GroupCallInterface groupCallInterface, GroupCallState lastState,
      GroupCallState currentState, MicroCallDisconnectedState reason);
  void onGroupReceiveRawRequest(GroupCallInterface groupCallInterface, RawRequestType type, String content);
  void onErrorReport(GroupCallInterface groupCallInterface, ErrorCategory category, int action,
      int subAction);

  void onMemberStatusChange(GroupCallInterface groupCallInterface, IGroupMember[] member);
  /**
   * The talker ids come as an array here, while onNotifyTalker reports a single talker id with its
   * record id and RTP timestamp.
   */
  void onTalkStateChange(GroupCallInterface groupCallInterface, MicroCallTalkState lastState,
      MicroCallTalkState currentState, TalkResponseState reason, String[] talkerId);
  void onNotifyTalker(GroupCallInterface groupCallInterface, String talkerId,
      long recordId, long rtpTimstamp, boolean hasVideo);
  /**
   * The wanted voice range is given by begin and end RTP timestamps, and includeLast says whether
   * the last piece should be included.
   */
  void onNeedAdditionalOfflineVoice(GroupCallInterface groupCallInterface,
      long beginRtpTimestamp, long endRtpTimestamp, boolean includeLast);
  /**
   * Same shape as the one-to-one TalkStateChangeCallbackInterface.onRecordSoundCallback, but with
   * a fileId placed before the data.
   */
  void onRecordSoundCallback(GroupCallInterface groupCallInterface,
                             String fileId, byte[] data,
                             long beginRtpTimestamp, long endRtpTimestamp,
                             boolean reachedMaxDuration, boolean finish,
                             long interval, long duration, boolean valid);
  void onTalkPrompt(GroupCallInterface groupCallInterface, TalkPromptType reason);
  /**
   * Besides the joined members, it carries the group id through which they were invited.
   */
  void onMemberJoin(GroupCallInterface groupCallInterface, IGroupMember[] member, String invitedByGroupId);
  void onMemberDecline(GroupCallInterface groupCallInterface, IGroupMember[] member);
  void onMemberLeave(GroupCallInterface groupCallInterface, IGroupMember[] member);
  void onGroupUserNotSilent(GroupCallInterface groupCallInterface, IGroupMember callerMember);
  void onGroupProfileChange(GroupCallInterface groupCallInterface, HashSet<Integer> groupInfoHashSet);
}
