/*
 * Listener for talk events on one one-to-one call: talk state transitions with a TalkResponseState
 * reason, requests for extra offline voice between RTP timestamps, recorded sound chunks and talk
 * prompts.
 */
package com.daltedex.andes.voip;

public interface TalkStateChangeCallbackInterface {
  void onTalkStateChange(MicroCallInterface microCallInterface, MicroCallTalkState lastState,
      MicroCallTalkState currentState, TalkResponseState reason);
  void onNeedAdditionalOfflineVoice(MicroCallInterface microCallInterface,
      long beginRtpTimestamp, long endRtpTimestamp, boolean includeLast);
  /**
   * Delivers recorded audio in pieces. The finish and reachedMaxDuration flags mark the end, and
   * valid with duration describes the recording as a whole.
   */
  void onRecordSoundCallback(MicroCallInterface microCallInterface,
                             byte[] data,
                             long beginRtpTimestamp, long endRtpTimestamp,
                             boolean reachedMaxDuration, boolean finish,
                             long interval, long duration, boolean valid);
  void onTalkPrompt(MicroCallInterface microCallInterface, TalkPromptType reason);
}
