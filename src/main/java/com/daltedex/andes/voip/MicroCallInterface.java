/*
 * Declares one one-to-one call: answering, hanging up, requesting and releasing talk, playing
 * recorded sound and sending raw requests. Three setters take separate listeners for call state,
 * talk state and raw requests. The peer id and number, caller role and current states can be read
 * at any time.
 */
package com.daltedex.andes.voip;

public interface MicroCallInterface {
    void answer() throws Exception;
    void playRecordedSoundRealtime(byte[] soundData, boolean isEmoji) throws Exception;
    void stopPlayRecordedSoundRealtime() throws Exception;
    void applyTalk() throws Exception;
    void releaseTalk() throws Exception;
    void hangup() throws Exception;
    /**
     * Overload of hangup that also carries a reason string.
     */
    void hangup(String reason) throws Exception;
    void setMicroCallStateChangeCallback(MicroCallStateChangeCallbackInterface callback);
    void setTalkStateChangeCallback(TalkStateChangeCallbackInterface callback);
    void setRawRequestCallback(RawRequestCallbackInterface callback);

    boolean isCaller();
    String getPeersideId();
    String getPeersideNumber();
    MicroCallState getMicroCallState();
    MicroCallTalkState getMicroTalkState();
    MicroCallDisconnectedState getMicroCallDisconnectedState();

    int getCallId();

    void sendRawRequest(RawRequestType type, String content);
}
