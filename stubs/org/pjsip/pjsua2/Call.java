/*
 * Stand-in for the pjsua2 fork's Call: a handle on a dialog of LoopbackSipServer. Requests go to
 * the server; the server answers through the callbacks below, run in Endpoint.libHandleEvents().
 */
package org.pjsip.pjsua2;

/**
 * A call with no dialog gets an empty info with state NULL and call id -1 here, whereas pjsua2's
 * Call.getInfo() throws an Error when the call id is not valid.
 */
public class Call {
    final Account mAccount;
    int mId = -1;
    CallOpParam mOpParamOfDel;

    public Call(Account acc) {
        mAccount = acc;
    }

    public Call(Account acc, int callId) {
        mAccount = acc;
        mId = callId;
        LoopbackSipServer.get().bind(this, callId);
    }

    public int getId() {
        return mId;
    }

    public CallInfo getInfo() {
        return new CallInfo(LoopbackSipServer.get().dialog(this));
    }

    public void makeMicroCall(String dstUri, CallOpParam prm) {
        LoopbackSipServer.get().invite(this, dstUri, prm.getTxOption());
    }

    public void answer(CallOpParam prm) {
        LoopbackSipServer.get().answer(this, prm.mStatusCode);
    }

    public void hangup(CallOpParam prm) {
        LoopbackSipServer.get().hangup(this, prm.mStatusCode, prm.mReason);
    }

    public void applyTalk(TalkOpParam prm) {
        LoopbackSipServer.get().applyTalk(this, prm.getOperate() == TalkOperate.TALK_OPERATE_ACQUIRE);
    }

    public void recoverCall(String localUri, String localTag, String remoteUri, String remoteTag, String callId) {
        LoopbackSipServer.get().recover(this, remoteUri, localTag, remoteTag, callId);
    }

    public void declineGroupInvite(String groupUri, CallOpParam prm) {
        LoopbackSipServer.get().declineGroup(this, groupUri);
    }

    public void setGroupUserProfile(boolean silent, CallOpParam prm) {
        LoopbackSipServer.get().groupRequest(this, prm.getTxOption());
    }

    public void sendRequestUseAccRoute(CallSendRequestParam prm) {
        LoopbackSipServer.get().groupRequest(this, prm.getTxOption());
    }

    public void send3rdPartyVideoRequest(String content) {
        LoopbackSipServer.get().videoRequest(this, content);
    }

    public void setOpParamOfDel(CallOpParam prm) {
        mOpParamOfDel = prm;
    }

    public TalkAudioStat getTalkAudioStat() {
        return LoopbackSipServer.get().talkAudioStat(this);
    }

    public SipRequestStat getSipRequestStat() {
        return LoopbackSipServer.get().sipRequestStat(this);
    }

    public SipCallMetadata getSipMetaData() {
        return LoopbackSipServer.get().metaData(this);
    }

    /** Deleting the call object ends a dialog that is still up (BYE or CANCEL). */
    public void delete() {
        LoopbackSipServer.get().release(this);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onTalkState(OnTalkStateParam prm) {
    }

    public void onRecordAudio(OnRecordAudioParam prm) {
    }

    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
    }

    public void onTalkPrompt(OnTalkPromptParam prm) {
    }

    public void onErrorReport(OnErrorReportParam prm) {
    }

    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {
    }

    public void onReceiveGroupInfo(OnGroupInfoParam prm) {
    }

    public void onSyncGroupProfile(OnSyncGroupProfileParam prm) {
    }

    public void onNotifyTalker(OnNotifyTalkerParam prm) {
    }

    public void onCallRecycled(OnCallRecycledParam prm) {
    }
}
