/*
 * Models one VoIP call on top of a pjsua2 call wrapper and drives its state machine. Constructors
 * set up incoming, recovered or outgoing calls. pjsua callbacks (onCallState, onTalkState, audio
 * and error events) and user actions (dialOut, answer, hangup, talk floor requests) move a
 * fine-grained internal status through notifyCallStateChange. That method collapses the status
 * into a MicroCallState for the listener and also fills a lazily created VoipCallStat record. The
 * SIP dialog identifiers are saved once the call is confirmed. After the wrapper has been deleted,
 * checkPJSUACall uses them to rebuild a wrapper on demand.
 */
package com.daltedex.andes.voip.engine;

import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.RawRequestCallbackInterface;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.TalkPromptType;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.andes.voip.TalkStateChangeCallbackInterface;
import com.daltedex.andes.voip.VoipCallQuality;
import com.daltedex.andes.voip.VoipCallStat;
import com.daltedex.andes.voip.util.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnCallRecycledParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnErrorReportParam;
import org.pjsip.pjsua2.OnRecordAudioParam;
import org.pjsip.pjsua2.OnSendRecordAudioParam;
import org.pjsip.pjsua2.OnTalkPromptParam;
import org.pjsip.pjsua2.OnTalkStateParam;
import org.pjsip.pjsua2.SipCallMetadata;
import org.pjsip.pjsua2.SipRequestStat;
import org.pjsip.pjsua2.TalkAudioJNI;
import org.pjsip.pjsua2.TalkAudioStat;
import org.pjsip.pjsua2.TalkOpParam;
import org.pjsip.pjsua2.TalkOperate;
import org.pjsip.pjsua2.daltedex_talk_state;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Collect information on ongoing call as a "microcall". Also implement
 * state machine for such call.
 */
class MicroCall implements IKernelCall {

    /**
     * Internal statuses, finer than the UI states: toUiCallState folds PENDING, CALLING and
     * PROCEEDING into one CALLING state, and both RINGING variants into RINGING. statusToString
     * gives the labels written into the call statistics.
     */
    private static final int STATUS_EMPTY = 0;
    private static final int STATUS_PENDING = 1;  //  Invitation request pending
    private static final int STATUS_CALLING = 2;  //  Invitation is being sent
    private static final int STATUS_PROCEEDING = 3;  //  Received 1XX response
    private static final int STATUS_RINGING = 4;  //  Remote side is ringing
    private static final int STATUS_RINGING_INCOMING = 5;  //  Received remote invitation request
    private static final int STATUS_TALK = 6;  //  Call established
    private static final int STATUS_DISCONNECTED = 7;
    /**
     * Kernel that owns this call; dialOut reads its status and close() unregisters the call from
     * it.
     */
    private Kernel mBridge = null;
    private int mCallType = CALLTYPE_OUTGOING;
    /**
     * Changed only in the constructors and in notifyCallStateChange, so every other transition
     * also updates the statistics and the listener.
     */
    private int mCallStatus;
    private MicroCallStateChangeCallbackInterface mCallStateCallback = null;
    private TalkStateChangeCallbackInterface mTalkStateCallback = null;
    private RawRequestCallbackInterface mRawRequestCallback = null;
    /**
     * Why the call ended. Local actions set it before notifying the disconnect, so the listener
     * can read it. While it is still NONE, onInvStateChanged derives it from the final SIP status
     * code.
     */
    private MicroCallDisconnectedState mDisconnectedState = MicroCallDisconnectedState.NONE;
    /**
     * Created on first use by getVoipCallStat(), so that method never returns null.
     */
    private VoipCallStat mVoipCallStat = null;
    /**
     * Becomes null after pjDelete(). checkPJSUACall() recreates it from the saved dialog data, and
     * getId() reports -1 while it is null.
     */
    private CallWrapper mCall = null;
    private Account mPjAccount = null;
    /**
     * Dialog identifiers captured when the call reaches CONFIRMED. checkPJSUACall() uses them to
     * recover the call after the wrapper was released.
     */
    private String mLocalTag = null;
    private String mRemoteTag = null;
    private String mCallId = null;

    /**
     * Outgoing call
     */
    public static final int CALLTYPE_OUTGOING = 0;

    /**
     * Incoming call
     */
    public static final int CALLTYPE_INCOMING = 1;

    /**
     * Create a microcall for an incoming call.
     */
    public MicroCall(Kernel bridge, Account acc, int call_id) {
        // Binds the wrapper to the already existing pjsua call id, so getInfo() describes the
        // incoming INVITE.
        mCall = new CallWrapper(this, acc, call_id);
        mPjAccount = acc;
        mBridge = bridge;
        mCallType = CALLTYPE_INCOMING;
        mCallStatus = STATUS_RINGING_INCOMING;
        try {
            LogUtil.d("VOIPENGINE", "dev.user: RemoteContact: %s", mCall.getInfo().getRemoteContact());
            // The greedy group takes everything between "sip:" and the last "@". For example,
            // "\"5550\" <sip:u42@host>" yields "u42". With no match mCalleeId stays null, and a
            // failing getInfo() is only logged.
            Pattern p = Pattern.compile("sip:(.*)@");
            Matcher m = p.matcher(mCall.getInfo().getRemoteContact());
            if (m.find()) {
                mCalleeId = m.group(1);
                LogUtil.i("VOIPENGINE", "dev.user: mCalleeId: %s", mCalleeId);
            }
        } catch (Exception e) {
            LogUtil.w("VOIPENGINE", "dev.user: Peer ID not found!");
        }

        try {
            // Takes the first double-quoted display name. In the example above it yields "5550".
            // The explicit throw sends the no-match case to the same warning as a failed
            // getInfo().
            Pattern p = Pattern.compile("\"([^\"]+)\"");
            Matcher m = p.matcher(mCall.getInfo().getRemoteContact());
            if (m.find()) {
                mCalleeNumber = m.group(1);
                LogUtil.i("VOIPENGINE", "dev.user: mCalleeNumber: %s", mCalleeId);
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            LogUtil.w("VOIPENGINE", "dev.user: Peer name not found!");
        }

        // getVoipCallStat() never returns null, so the acc check alone decides whether type and
        // call id are recorded.
        VoipCallStat voipCallStat = getVoipCallStat();
        if (voipCallStat != null && acc != null) {
            voipCallStat.setCallType(VoipCallStat.VOIPCALL_INCOMING);
            try {
                voipCallStat.setCallId(mCall.getInfo().getCallIdString());
            } catch (Exception e) {
                e.printStackTrace();
                voipCallStat.addInfoFlow("getInfo exception");
                voipCallStat.setFinalBev("getInfo exception");
            }
        }

        // Immediately send 180 response.
        CallOpParam op = new CallOpParam();
        // 180 Ringing is sent from inside the constructor. The status stays RINGING_INCOMING until
        // answer() or hangup() sends a final response.
        op.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
        try {
            mCall.answer(op);
            voipCallStat.setFinalBev("incoming");
        } catch (Exception e) {
            LogUtil.e("VOIPENGINE", "exception in answer 180: " + e.getMessage());
            // The reason is set before notifying, so the listener that sees DISCONNECTED can read
            // ERROR.
            mDisconnectedState = MicroCallDisconnectedState.ERROR;
            notifyCallStateChange(STATUS_DISCONNECTED);
            voipCallStat.addStatusFlow(statusToString(STATUS_DISCONNECTED));
            voipCallStat.addInfoFlow("answer 180:" + e.getMessage());
            voipCallStat.setFinalBev("answer 180:" + e.getMessage());
        }
    }

    /**
     * Create a recovered microcall that is already in talk state.
     */
    public MicroCall(Kernel bridge, Account acc, int call_id, boolean recovered) {
        // Used for a call already in progress: it starts directly in TALK, counts as caller, and
        // sends no provisional response.
        mCall = new CallWrapper(this, acc, call_id);
        mPjAccount = acc;
        mBridge = bridge;
        mCallType = CALLTYPE_OUTGOING;
        mCallStatus = STATUS_TALK;
        try {
            LogUtil.d("VOIPENGINE", "dev.user: RemoteContact: %s", mCall.getInfo().getRemoteContact());
            Pattern p = Pattern.compile("sip:(.*)@");
            Matcher m = p.matcher(mCall.getInfo().getRemoteContact());
            if (m.find()) {
                mCalleeId = m.group(1);
                LogUtil.i("VOIPENGINE", "dev.user: mCalleeId: %s", mCalleeId);
            }
        } catch (Exception e) {
            LogUtil.w("VOIPENGINE", "dev.user: Peer ID not found!");
        }

        try {
            Pattern p = Pattern.compile("\"([^\"]+)\"");
            Matcher m = p.matcher(mCall.getInfo().getRemoteContact());
            if (m.find()) {
                mCalleeNumber = m.group(1);
                LogUtil.i("VOIPENGINE", "dev.user: mCalleeNumber: %s", mCalleeId);
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            LogUtil.w("VOIPENGINE", "dev.user: Peer name not found!");
        }

        VoipCallStat voipCallStat = getVoipCallStat();
        if (voipCallStat != null && acc != null) {
            // Marks the statistics as a recovered call rather than an incoming one.
            voipCallStat.setCallType(VoipCallStat.VOIPCALL_RECOVERED);
            try {
                voipCallStat.setCallId(mCall.getInfo().getCallIdString());
            } catch (Exception e) {
                e.printStackTrace();
                voipCallStat.addInfoFlow("getInfo exception");
                voipCallStat.setFinalBev("getInfo exception");
            }
        }
    }

    /**
     * Create a microcall for outgoing call
     *
     * @param acc outgoing call requires the acc to be specified beforehand
     */
    public MicroCall(Kernel bridge, Account acc, String userId, String phoneNumber) {
        // The wrapper is not yet bound to a pjsua call; that happens in doDialOut through
        // makeMicroCall. The status stays EMPTY until dialOut or the kernel connection
        // notification.
        mCall = new CallWrapper(this, acc);
        mPjAccount = acc;
        mBridge = bridge;
        mCallType = CALLTYPE_OUTGOING;
        mCalleeId = userId;
        mCalleeNumber = phoneNumber;
        mCallStatus = STATUS_EMPTY;

        VoipCallStat voipCallStat = getVoipCallStat();
        if (voipCallStat != null && acc != null) {
            voipCallStat.setCallType(VoipCallStat.VOIPCALL_OUTGOING);
        }
    }

    public String getPeersideNumber() {
        return mCalleeNumber;
    }

    public String getPeersideId() {
        return mCalleeId;
    }

    /**
     * Return if this microcall is a caller or not.
     */
    public boolean isCaller() {
        // Recovered calls also report true because their constructor sets CALLTYPE_OUTGOING.
        return mCallType == CALLTYPE_OUTGOING;
    }

    public MicroCallDisconnectedState getMicroCallDisconnectedState() {
        return mDisconnectedState;
    }

    /**
     * Unknown values fall back to their decimal text, for example 9 becomes "9".
     */
    public String statusToString(int status) {
        String s = "";
        switch (status) {
            case STATUS_EMPTY:
                s = "empty";
                break;
            case STATUS_PENDING:
                s = "pending";
                break;
            case STATUS_CALLING:
                s = "calling";
                break;
            case STATUS_PROCEEDING:
                s = "proceed";
                break;
            case STATUS_RINGING:
                s = "ring";
                break;
            case STATUS_RINGING_INCOMING:
                s = "income_ring";
                break;
            case STATUS_TALK:
                s = "talk";
                break;
            case STATUS_DISCONNECTED:
                s = "disconnect";
                break;
            default:
                s = String.valueOf(status);
                break;
        }

        return s;
    }

    public void hangup() {
        hangup(null);
    }

    public void hangup(String reason) {
        // Captured before checkPJSUACall(), which may recreate mCall. It lets the DISCONNECTED
        // branch delete a wrapper that was recreated only for this call.
        boolean released = mCall == null;
        checkPJSUACall();
        LogUtil.i("VOIPENGINE", "MicroCall hangup");
        VoipCallStat voipCallStat = getVoipCallStat();
        voipCallStat.addInfoFlow(statusToString(STATUS_DISCONNECTED));
        // The status decides the action. PENDING and TALK end locally and notify; TALK and the
        // outgoing ringing states also close(). Incoming ringing sends a SIP decline. Other
        // statuses only record "unknown".
        if (mCallStatus == STATUS_PENDING) {  //  Invitation haven't been sent
            // Don't need to send BYE.
            mDisconnectedState = MicroCallDisconnectedState.CANCEL;
            notifyCallStateChange(STATUS_DISCONNECTED);
            voipCallStat.addInfoFlow("cancel");
            voipCallStat.setFinalBev("cancel");
        } else if (mCallStatus == STATUS_TALK) {
            // A local hangup during talk leaves the reason NONE; the disconnected notification
            // comes before close() deletes the wrapper.
            mDisconnectedState = MicroCallDisconnectedState.NONE;
            notifyCallStateChange(STATUS_DISCONNECTED);
            voipCallStat.addInfoFlow("hangup");
            voipCallStat.setFinalBev("hangup");
            close();
        } else if (mCallStatus == STATUS_DISCONNECTED) {
            voipCallStat.addInfoFlow("disconnect");
            voipCallStat.setFinalBev("disconnect");
            // Deletes the wrapper that checkPJSUACall() just rebuilt, so a second hangup on a
            // finished call leaves no pjsua call behind.
            if (released) {
                pjDelete();
            }
        } else if (mCallStatus == STATUS_RINGING
                || mCallStatus == STATUS_CALLING
                || mCallStatus == STATUS_PROCEEDING) {
            // Outgoing call not yet answered: reported as CANCEL, and close() deletes the pjsua
            // call.
            mDisconnectedState = MicroCallDisconnectedState.CANCEL;
            notifyCallStateChange(STATUS_DISCONNECTED);
            voipCallStat.addInfoFlow("cancel");
            voipCallStat.setFinalBev("cancel");
            close();
        } else if (mCallStatus == STATUS_RINGING_INCOMING) {
            // A null reason sends a plain 603 Decline. "Decline_2G" sends 603 with that reason
            // text. Any other reason only records "unknown", sends nothing and leaves the status
            // unchanged.
            if (reason == null) {
                mDisconnectedState = MicroCallDisconnectedState.DECLINED;
                notifyCallStateChange(STATUS_DISCONNECTED);
                voipCallStat.addInfoFlow("decline");
                voipCallStat.setFinalBev("decline");
                CallOpParam op = new CallOpParam();
                op.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                try {
                    mCall.hangup(op);
                } catch (Exception e) {
                    // Ignored
                }
            } else if (TextUtils.equals(reason, "Decline_2G")) {
                mDisconnectedState = MicroCallDisconnectedState.DECLINED_2G;
                notifyCallStateChange(STATUS_DISCONNECTED);
                voipCallStat.addInfoFlow("decline_2G");
                voipCallStat.setFinalBev("decline_2G");
                CallOpParam op = new CallOpParam();
                op.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                op.setReason("Decline_2G");
                try {
                    mCall.hangup(op);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                voipCallStat.addInfoFlow("unknown");
                voipCallStat.setFinalBev("unknown");
            }
        } else {
            voipCallStat.addInfoFlow("unknown");
            voipCallStat.setFinalBev("unknown");
        }
    }

    public void answer() {
        checkPJSUACall();
        // Only an incoming call still ringing can be answered. The 200 OK does not change the
        // status itself; TALK is reached later, when onCallState reports CONFIRMED.
        if (mCallStatus == STATUS_RINGING_INCOMING) {
            CallOpParam op = new CallOpParam();
            op.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            try {
                mCall.answer(op);
            } catch (Exception e) {
                LogUtil.e("VOIPENGINE", "exception in answer: " + e.getMessage());
                mDisconnectedState = MicroCallDisconnectedState.ERROR;
                notifyCallStateChange(STATUS_DISCONNECTED);
                VoipCallStat voipCallStat = getVoipCallStat();
                voipCallStat.addStatusFlow(statusToString(STATUS_DISCONNECTED));
                voipCallStat.addInfoFlow("answer:" + e.getMessage());
                voipCallStat.setFinalBev("answer:" + e.getMessage());
            }
        }
    }

    public void setMicroCallStateChangeCallback(MicroCallStateChangeCallbackInterface microCallStateChangeCallback) {
        mCallStateCallback = microCallStateChangeCallback;
    }

    public void setTalkStateChangeCallback(TalkStateChangeCallbackInterface talkStateChangeCallback) {
        mTalkStateCallback = talkStateChangeCallback;
    }

    public void setRawRequestCallback(RawRequestCallbackInterface rawRequestCallback) {
        mRawRequestCallback = rawRequestCallback;
    }

    @Override
    public void onNotifyConnected() {
        // A call left PENDING is dialled once the kernel reports it is connected.
        if (mCallStatus == STATUS_PENDING) {
            notifyCallStateChange(STATUS_CALLING);
            doDialOut();
        }
    }

    @Override
    public void onNotifyDisconnected() {
        if (mCallStatus == STATUS_PENDING) {
            // A pending call that never got to dial is ended as POOR_NETWORK when the kernel loses
            // its connection.
            mDisconnectedState = MicroCallDisconnectedState.POOR_NETWORK;
            notifyCallStateChange(STATUS_DISCONNECTED);
            VoipCallStat voipCallStat = getVoipCallStat();
            voipCallStat.addStatusFlow(statusToString(STATUS_DISCONNECTED));
            voipCallStat.addInfoFlow("net disconnect");
            voipCallStat.setFinalBev("net disconnect");
        }
    }

    @Override
    public boolean hasCallWrapper() {
        return mCall != null;
    }

    @Override
    public void replaceCallWrapper(CallWrapper cw) {
        // Any existing wrapper is deleted before it is replaced, so only one pjsua call stays
        // attached to this object.
        if (mCall != null) {
            LogUtil.w(getClass(), "replaceCallWrapper expects mCall to be null, but it is %s", mCall.toString());
            mCall.delete();
            mCall = null;
        }
        mCall = cw;
        try {
            // The log casts the state callback to MicroCallProxy. If the cast or getInfo() throws,
            // the exception is caught here and only printed.
            LogUtil.i(getClass(), "Call wrapper replaced, mCall ID: %d, mCall peer: %s, proxy peer: %s",
                    mCall.getId(), mCall.getInfo().getRemoteUri(), ((MicroCallProxy) mCallStateCallback).getPeersideId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        LogUtil.i("VOIPENGINE", "Hanging up redundant call");
        hangup();
    }

    public VoipCallStat getVoipCallStat() {
        // Lazy creation gives every path one shared statistics object for the lifetime of this
        // call.
        if (mVoipCallStat == null) {
            mVoipCallStat = new VoipCallStat();
        }
        return mVoipCallStat;
    }

    public void dialOut(CallOpParam prm) {
        int bridgeStatus = mBridge.getStatus();
        // Only an idle kernel moves the status to CALLING here. The assert has effect only when
        // assertions are enabled, and doDialOut runs after this if/else in either case.
        if (bridgeStatus == Kernel.STATUS_IDLE) {
            // Go directly to calling state
            notifyCallStateChange(STATUS_CALLING);
            VoipCallStat voipCallStat = getVoipCallStat();
            voipCallStat.addStatusFlow(statusToString(STATUS_CALLING));
            voipCallStat.addInfoFlow("calling");
            voipCallStat.setFinalBev("before invite");
        } else {
            assert false;
        }
        doDialOut(prm);
    }

    private void doDialOut(CallOpParam prm) {
        checkPJSUACall();
        // The offer carries one audio stream and no video.
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);
        String target_domain;
        // The preference switches between the default edge domain and the same domain on port
        // 5544.
        if (PrefUtil.getKeyBoolean("use_debug_edge_server", false)) {
            target_domain = "talk.voip.example:5544";
        } else {
            target_domain = "talk.voip.example";
        }
        String targetUri = String.format("sip:%s@%s", mCalleeId, target_domain);
        try {
            LogUtil.d("VOIPENGINE", "make microCall: targetUri = " + targetUri);
            // The start time is recorded before the INVITE is sent, so time spent inside
            // makeMicroCall counts toward the invite duration.
            getVoipCallStat().setInviteStartTime(System.currentTimeMillis());
            mCall.makeMicroCall(targetUri, prm);
        } catch (Exception e) {
            LogUtil.d("microCall", "exception" + e.getMessage());
            // A failure to send the INVITE ends the call as ERROR; no close() is made here.
            mDisconnectedState = MicroCallDisconnectedState.ERROR;
            notifyCallStateChange(STATUS_DISCONNECTED);
        }
    }

    private void doDialOut() {
        doDialOut(new CallOpParam());
    }


    private void notifyCallStateChange(int newStatus) {
        checkPJSUACall();
        // The old UI state must be taken before mCallStatus is overwritten, or old and new would
        // always compare equal.
        MicroCallState oldState = toUiCallState(mCallStatus);
        mCallStatus = newStatus;
        MicroCallState newState = toUiCallState(newStatus);
        VoipCallStat voipCallStat = getVoipCallStat();
        voipCallStat.setLastState(statusToString(newStatus));
        if (newStatus == STATUS_DISCONNECTED) {
            // Only the first disconnect sets the finish time, so repeated DISCONNECTED
            // notifications keep the earliest time.
            if (voipCallStat.getFinishTime() == 0) {
                long time = System.currentTimeMillis();
                LogUtil.d("VOIPENGINE", "Finish time:" + time);
                voipCallStat.setFinishTime(time);
            }
            // Copies talk-audio and SIP request counters plus packet totals from the wrapper into
            // the statistics and records them as usage. Any exception here, including a null
            // mCall, is caught and only marked in the statistics.
            try {
                CallInfo ci = mCall.getInfo();

                TalkAudioStat talkAudioStat = mCall.getTalkAudioStat();
                voipCallStat.setTalkSendSuccCount(talkAudioStat.getStartSendSucc());
                voipCallStat.setTalkSendFailCount(talkAudioStat.getStartSendFail());
                voipCallStat.setTalkRecvSuccCount(talkAudioStat.getStartRecvSucc());
                voipCallStat.setTalkRecvFailCount(talkAudioStat.getStartRecvFail());

                SipRequestStat sipRequestStat = mCall.getSipRequestStat();
                voipCallStat.setSipReqTotal(sipRequestStat.getTotal());
                voipCallStat.setSip2xxRsp(sipRequestStat.getHas2xxResponse());
                voipCallStat.setSipOtherRsp(sipRequestStat.getHasOtherResponse());
                voipCallStat.setSipNoRsp(sipRequestStat.getNoResponse());

                VoipCallQuality callQuality = new VoipCallQuality();
                callQuality.setTxTol(talkAudioStat.getSendPkt());
                callQuality.setRxTol(talkAudioStat.getRecvPkt());
                voipCallStat.setVoipCallQuality(callQuality);

                LogUtil.d("VOIPENGINE",
                        "notifyCallStateChange " + ci.getStateText() + " " + ci.getLastReason() + ", " + voipCallStat.toJsonString());
                UsageUtils.record("/VOIP/MICRO_CALL/", "TALK_AUDIO_STAT", voipCallStat.toJsonString());
            } catch (Exception e) {
                LogUtil.e("VOIPENGINE", "exception: " + e.getMessage());
                voipCallStat.addInfoFlow("notifyCallStateChange exception");
                voipCallStat.setFinalBev("notifyCallStateChange exception");
            }
        }
        // The listener fires only when the UI state changes. For example, CALLING to PROCEEDING
        // maps to CALLING both times, so it is not notified. The first argument passed is null.
        if (newState != oldState && mCallStateCallback != null) {
            mCallStateCallback.onMicroCallStateChange(null, oldState, newState);
        }
    }

    private MicroCallState toUiCallState(int status) {
        MicroCallState state;
        switch (status) {
            case STATUS_EMPTY:
                state = MicroCallState.MICROCALL_STATE_IDLE;
                break;
            case STATUS_PENDING:
            case STATUS_CALLING:
            case STATUS_PROCEEDING:
                state = MicroCallState.MICROCALL_STATE_CALLING;
                break;
            case STATUS_RINGING:
            case STATUS_RINGING_INCOMING:
                state = MicroCallState.MICROCALL_STATE_RINGING;
                break;
            case STATUS_TALK:
                state = MicroCallState.MICROCALL_STATE_TALK;
                break;
            case STATUS_DISCONNECTED:
                state = MicroCallState.MICROCALL_STATE_DISCONNECTED;
                break;
            // Values outside the known statuses are shown as IDLE.
            default:
                state = MicroCallState.MICROCALL_STATE_IDLE;
        }
        return state;
    }

    private void close() {
        // With no wrapper, pjDelete() only logs. In pjsua state NULL the method returns early,
        // skipping both deletion and removal from the kernel; onCallRecycled deletes later. An
        // exception is logged and removal still happens.
        if (getId() == -1) {
            LogUtil.d(getClass(), "finally delete a Call");
            pjDelete();
        } else {
            try {
                pjsip_inv_state state = mCall.getInfo().getState();
                if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
                    LogUtil.d(getClass(), "schedule delete Call: " + mCall.getId());
                    return;
                }
                LogUtil.d(getClass(), "finally delete Call " + mCall.getId());
                pjDelete();
            } catch (Exception e) {
                LogUtil.e(getClass(), "exception in PjCall.delete. " + e.getMessage());
            }
        }
        mBridge.removeCall(this);
    }

    /**
     * Applies a fresh CallOpParam before delete() and then nulls the field, so the next
     * checkPJSUACall() rebuilds the call.
     */
    private void pjDelete() {
        LogUtil.d(getClass(), "MicroCall.pjDelete, mCalleeId: %s", mCalleeId);
        if (mCall != null) {
            CallOpParam cp = new CallOpParam();
            mCall.setOpParamOfDel(cp);
            mCall.delete();
            mCall = null;
        } else {
            LogUtil.d(getClass(), "mCall is already null");
        }
    }

    private String mCalleeNumber;
    private String mCalleeId;

    // Recreate the pjsua call from the saved SIP dialog data when it has been released
    private void checkPJSUACall() {
        if (mCall == null) {
            // Rebuilds the dialog from the account URI, the saved tags and call id, and the peer
            // URI on the current edge domain. On failure mCall is reset to null, so getId() then
            // returns -1.
            mCall = new CallWrapper(this, mPjAccount);
            try {
                AccountInfo ai = mPjAccount.getInfo();
                String domain = PrefUtil.getKeyBoolean("use_debug_edge_server", false) ? "talk.voip.example:5544" : "talk.voip.example";
                mCall.recoverCall(ai.getUri(), mLocalTag, "sip:" + mCalleeId + "@" + domain, mRemoteTag, mCallId);
            } catch (Exception e) {
                e.printStackTrace();
                mCall = null;
            }
        }
    }

    // IKernelCall interface implementation
    public void onCallState(OnCallStateParam prm) {
        // Main pjsua state callback. It uses mCall directly without checkPJSUACall(), and any
        // exception is caught below and noted in the statistics.
        try {
            CallInfo ci = mCall.getInfo();
            LogUtil.i("VOIPENGINE pjcall voipcallstat", "onCallState " + ci.getStateText() + " " + ci.getLastReason());
            VoipCallStat voipCallStat = getVoipCallStat();
            // The call id is recorded once, by whichever path first sees it.
            if (TextUtils.isEmpty(voipCallStat.getCallId())) {
                voipCallStat.setCallId(ci.getCallIdString());
            }
            // If this side already considers the call disconnected but pjsua does not, it hangs up
            // to finish the SIP dialog. In that case the state is not processed further.
            if (mCallStatus == STATUS_DISCONNECTED &&
                    ci.getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                mCall.hangup(new CallOpParam()); // Clean up any nonterminated state
            } else {
                onInvStateChanged(ci, prm);
                // Deletion happens only after onInvStateChanged, so the statistics snapshot in
                // notifyCallStateChange can still read the wrapper.
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    close(); // This is supposed to be the last call back of the Call,
                    // just to be safe....
                }
            }
        } catch (Exception e) {
            LogUtil.e("VOIPENGINE", "exception in onCallState: " + e.getMessage());
            VoipCallStat voipCallStat = getVoipCallStat();
            voipCallStat.addInfoFlow("onCallState exception");
            voipCallStat.setFinalBev("onCallState exception");
        }
    }

    /**
     * Maps the pjsua invite state to an internal status and appends state text and last reason to
     * the statistics for every event.
     */
    private void onInvStateChanged(CallInfo ci, OnCallStateParam prm) {
        LogUtil.d("VOIPENGINE pjcall voipcallstat onInvStateChanged", ci.getStateText() + ":" + ci.getState() + "   " + ci.getLastReason());
        VoipCallStat voipCallStat = getVoipCallStat();
        voipCallStat.addStatusFlow(ci.getStateText());
        voipCallStat.addInfoFlow(ci.getLastReason());
        voipCallStat.setFinalBev(ci.getLastReason());
        if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            // CONFIRMED is the only path into TALK for new calls. It also saves the dialog
            // identifiers; if reading them fails, all three are nulled together.
            notifyCallStateChange(STATUS_TALK);
            voipCallStat.setIsAnswer(VoipCallStat.VOIPCALL_ANSWERED);
            try {
                SipCallMetadata scmd = mCall.getSipMetaData();
                mRemoteTag = scmd.getRemoteTag();
                mLocalTag = scmd.getLocalTag();
                mCallId = scmd.getCallId();
            } catch (Exception e) {
                e.printStackTrace();
                mRemoteTag = null;
                mLocalTag = null;
                mCallId = null;
            }
            LogUtil.d(getClass(), "SIP call meta data: cid = %s, ltag = %s, rtag = %s", mCallId, mLocalTag, mRemoteTag);
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ||
                ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            // A reason set locally (CANCEL, DECLINED, ERROR) is kept. Otherwise the checks run in
            // order. For example 480 gives CALLEE_TEMPORARILY_UNAVAILABLE, 603 gives DECLINED or
            // DECLINED_2G by reason text, 200 gives HANGUP, 503 gives 503/100 = 5 and so ERROR,
            // and 486 matches nothing and stays NONE.
            if (mDisconnectedState == MicroCallDisconnectedState.NONE) {
                if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE) {
                    mDisconnectedState = MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE;
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_DECLINE &&
                        !ci.getLastReason().equals("Decline_2G")) {
                    mDisconnectedState = MicroCallDisconnectedState.DECLINED;
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_DECLINE &&
                        ci.getLastReason().equals("Decline_2G")) {
                    mDisconnectedState = MicroCallDisconnectedState.DECLINED_2G;
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_NO_USER_RESPONSE) {
                    mDisconnectedState = MicroCallDisconnectedState.RING_TIMEOUT;
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_OK) {
                    mDisconnectedState = MicroCallDisconnectedState.HANGUP;
                } else if (ci.getLastStatusCode().swigValue() / 100 == 5) { // Server error
                    mDisconnectedState = MicroCallDisconnectedState.ERROR;
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT) {
                    mDisconnectedState = MicroCallDisconnectedState.REQUEST_TIMEOUT;
                } else {
                    LogUtil.d("VOIPENGINE", "Last status code is %d", ci.getLastStatusCode().swigValue());
                }
            }

            notifyCallStateChange(STATUS_DISCONNECTED);
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
            notifyCallStateChange(STATUS_CALLING);
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            // For a caller, EARLY with 180 becomes RINGING; any other provisional code stays
            // CALLING. For a callee, EARLY is incoming ringing. The ring start time is set only
            // the first time.
            if (isCaller()) {
                if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING) {
                    notifyCallStateChange(STATUS_RINGING);
                    if (voipCallStat.getRingStartTime() == 0) {
                        long time = System.currentTimeMillis();
                        LogUtil.d("VOIPENGINE", "Ring start time:" + time);
                        voipCallStat.setRingStartTime(time);
                    }
                } else {
                    notifyCallStateChange(STATUS_CALLING);
                }
            } else {
                notifyCallStateChange(STATUS_RINGING_INCOMING);
                if (voipCallStat.getRingStartTime() == 0) {
                    long time = System.currentTimeMillis();
                    LogUtil.d("VOIPENGINE", "Ring start time:" + time);
                    voipCallStat.setRingStartTime(time);
                }
            }
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            // CONNECTING moves only a caller to RINGING. The ring start time is recorded for
            // either side if it was not already set.
            if (isCaller()) {
                notifyCallStateChange(STATUS_RINGING);
            }
            if (voipCallStat.getRingStartTime() == 0) {
                long time = System.currentTimeMillis();
                LogUtil.d("VOIPENGINE", "Ring start time:" + time);
                voipCallStat.setRingStartTime(time);
            }
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            notifyCallStateChange(STATUS_RINGING_INCOMING);
            if (voipCallStat.getRingStartTime() == 0) {
                long time = System.currentTimeMillis();
                LogUtil.d("VOIPENGINE", "Ring start time:" + time);
                voipCallStat.setRingStartTime(time);
            }
        }
    }

    public MicroCallState getMicroCallState() {
        return toUiCallState(mCallStatus);
    }

    public MicroCallTalkState getMicroTalkState() {
        // pjsua is queried only during TALK. A failing getInfo() is reported as IDLE rather than
        // thrown.
        if (mCallStatus == STATUS_TALK) {
            checkPJSUACall();
            CallInfo info;
            try {
                info = mCall.getInfo();
            } catch (Exception e) {
                return MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
            }
            return convertTalkState(info.getTalkState());
        } else {
            return MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
        }
    }

    public void applyTalk() {
        if (mCallStatus == STATUS_TALK) {
            // Floor acquisition is requested only when the floor is idle, so repeated presses
            // while applying or talking send nothing.
            if (getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
                checkPJSUACall();
                TalkOpParam op = new TalkOpParam();
                op.setOperate(TalkOperate.TALK_OPERATE_ACQUIRE);
                try {
                    mCall.applyTalk(op);
                } catch (Exception e) {
                    LogUtil.e("VOIPENGINE", "exception in applyTalk: " + e.getMessage());
                }
            }
        }
    }

    public void releaseTalk() {
        if (mCallStatus == STATUS_TALK) {
            MicroCallTalkState callState = getMicroTalkState();
            // Release is sent only while the floor is being applied for or held; in any other talk
            // state it is a no-op.
            if (callState == MicroCallTalkState.MICROCALL_TALK_STATE_APPLYTALK
                    || callState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                checkPJSUACall();
                TalkOpParam op = new TalkOpParam();
                op.setOperate(TalkOperate.TALK_OPERATE_RELEASE);
                try {
                    mCall.applyTalk(op);
                } catch (Exception e) {
                    LogUtil.e("VOIPENGINE", "exception in applyTalk: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Maps the pjsua talk state to a UI state and a response reason. r stays null for APPLYTALK
     * and playing states, and LISTENING also passes null. TALKING gives SUCCESS.
     */
    public void onTalkState(OnTalkStateParam prm) {
        if (mTalkStateCallback != null) {
            if (prm.getIsRxResponse()) {
                LogUtil.d(getClass(), "code: " + prm.getCode() + ", reason: " + prm.getReason() + "isRxResponse: " + prm.getIsRxResponse() + "release_status: " + prm.getReleaseStatus());
            }

            try {
                TalkResponseState r = null;
                MicroCallTalkState newState = convertTalkState(prm.getTalkState());
                if (newState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                    r = TalkResponseState.TALK_RESPONSE_STATE_SUCCESS;
                    VoipCallStat voipCallStat = getVoipCallStat();
                    // The first TALKING or LISTENING event sets the talk start time; later ones
                    // leave it.
                    if (voipCallStat.getTalkStartTime() == 0) {
                        long time = System.currentTimeMillis();
                        voipCallStat.setTalkStartTime(time);
                    }
                } else if (newState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                    VoipCallStat voipCallStat = getVoipCallStat();
                    if (voipCallStat.getTalkStartTime() == 0) {
                        long time = System.currentTimeMillis();
                        voipCallStat.setTalkStartTime(time);
                    }
                } else if (newState == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
                    // An IDLE reached by a reply to this side's request is explained by the
                    // response code, where both 408 and 480 mean TIMEOUT. An IDLE from a release
                    // is explained by the release status.
                    if (prm.getIsRxResponse()) {
                        if (prm.getCode() == pjsip_status_code.PJSIP_SC_OTHER_ACQUIRED.swigValue()) {
                            r = TalkResponseState.TALK_RESPONSE_STATE_OCCUPIED;
                        } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue()) {
                            r = TalkResponseState.TALK_RESPONSE_STATE_BUSY;
                        } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue()) {
                            r = TalkResponseState.TALK_RESPONSE_STATE_TIMEOUT;
                        } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE.swigValue()) {
                            r = TalkResponseState.TALK_RESPONSE_STATE_TIMEOUT;
                        } else {
                            r = TalkResponseState.TALK_RESPONSE_STATE_NONE;
                        }
                    } else {
                        if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue()) {
                            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_BUSY;
                        } else if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue()) {
                            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_UNAVAILABLE;
                        } else if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.swigValue()) {
                            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_TIMEOUT;
                        } else if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE.swigValue()) {
                            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_NOT_ONLINE;
                        } else if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_GONE.swigValue()) {
                            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_INTERRUPT;
                        } else {
                            r = TalkResponseState.TALK_RESPONSE_STATE_NONE;
                        }
                    }
                }
                mTalkStateCallback.onTalkStateChange(null, null, newState, r);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onRecordAudio(OnRecordAudioParam prm) {
        // Segments that fail the quality check are dropped before any callback. Empty buffers are
        // logged instead of delivered.
        if (!prm.getQualityPassed()) {
            LogUtil.i("VOIPENGINE", "Poor audio quality, ignore it");
        } else if (mTalkStateCallback != null) {
            byte[] soundStream = prm.getAudioBuf();
            if (soundStream != null && soundStream.length > 0) {
                // The start time arrives in seconds and is scaled to milliseconds, for example 12
                // becomes 12000. The callback gets the inverse of the played flag.
                long startTime = prm.getStartTime() * 1000L; // in MilliSecond
                mTalkStateCallback.onRecordSoundCallback(null, soundStream, startTime, prm.getDuration(), !prm.getPlayed(), prm.getIsMine(), prm.getRoomId(), prm.getSentenceId(), prm.getQualityPassed());
            } else {
                LogUtil.e("VOIPENGINE", "Fatal, get null record audio data. startTime:%u, duration:%u", prm.getStartTime(), prm.getDuration());
            }
        }
    }

    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
        if (mTalkStateCallback != null) {
            // Both the room id and the sentence id must be positive before the listener is asked
            // for offline voice.
            if (prm.getRoomId() > 0 && prm.getSentenceId() > 0) {
                mTalkStateCallback.onNeedAdditionalOfflineVoice(null, prm.getRoomId(), prm.getSentenceId(), prm.getNeedUpload());
            } else {
                LogUtil.e("VOIPENGINE", "Fatal, invalid roomId:" + prm.getRoomId() + ", sentenceId:" + prm.getSentenceId());
            }
        }
    }

    private MicroCallTalkState convertTalkState(daltedex_talk_state s) {
        MicroCallTalkState state;
        if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
        } else if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_APPLYTALK) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_APPLYTALK;
        } else if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_LISTENING) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING;
        } else if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_TALKING) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_TALKING;
        } else if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_RECORD_PLAYING) {
            state = MicroCallTalkState.MICRO_CALL_TALK_STATE_PLAYING_SOUND;
        } else {
            // Unmapped talk states assert when assertions are enabled; otherwise they fall back to
            // IDLE.
            assert false;
            state = MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
        }
        return state;
    }

    // This is primarily for playing SOUND
    public void playRecordedSoundRealtime(byte[] soundStream, boolean playLocal) {
        // Playback starts only during TALK with an idle floor, using the pjsua call id of the
        // wrapper.
        if (mCallStatus == STATUS_TALK) {
            MicroCallTalkState callState = getMicroTalkState();
            if (callState == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
                checkPJSUACall();
                TalkAudioJNI.startPlayRemote(mCall.getId(), soundStream, playLocal, "");
            }
        }
    }

    public void stopPlayRecordedSoundRealtime() throws Exception {
    }

    public void onTalkPrompt(OnTalkPromptParam prm) {
        LogUtil.d("VOIPENGINE", "onTalkPrompt, msgBody: %s", prm.getMsgBody());
        // Only a message body exactly equal to "local" raises the continue-listening prompt; other
        // bodies are just logged.
        if(prm.getMsgBody().equals("local")) {
            mTalkStateCallback.onTalkPrompt(null, TalkPromptType.CONTINUE_LISTEN_AFTER_NO_RTP);
        }
    }

    public void onErrorReport(OnErrorReportParam prm) {
        // Error reports are forwarded only when a call state listener is set; otherwise they are
        // dropped without logging.
        if (mCallStateCallback != null) {
            LogUtil.d("VOIPENGINE", "onErrorReport category:" + prm.getCategory() + ", orgErrorCode:" + prm.getOrgErrorCode() + ", pjErrorCode:" + prm.getPjErrorCode());
            mCallStateCallback.onErrorReport(null, prm.getCategory(), prm.getOrgErrorCode(), prm.getPjErrorCode());
        }
    }

    public void sendRawRequest(RawRequestType type, String content) {
        LogUtil.d(getClass(), "sendRawRequest, content: %s", content);
        checkPJSUACall();
        // Only VIDEO requests are sent, and send failures are just printed. Other types still pass
        // through checkPJSUACall() but send nothing.
        if (type == RawRequestType.VIDEO) {
            try {
                mCall.send3rdPartyVideoRequest(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {
        // Incoming third-party video bodies are routed through the generic raw-request path as
        // VIDEO.
        onReceiveRawRequest(RawRequestType.VIDEO, prm.getJsonBody());
    }

    public void onReceiveRawRequest(RawRequestType type, String content) {
        LogUtil.d(getClass(), "onReceiveRawRequest, type: %s content: %s", type.toString(), content);
        if (mRawRequestCallback != null) {
            mRawRequestCallback.onReceiveRawRequest(null, type, content);
        }
    }

    public int getId() {
        // -1 signals there is no wrapper; close() relies on this value.
        return (mCall != null) ? mCall.getId() : -1;
    }

    public void onCallRecycled(OnCallRecycledParam prm) {
        LogUtil.d(getClass(), "onCallRecycled, peerId: %s", mCalleeId);
        // pjsua has recycled the underlying call, so the wrapper is deleted. A later
        // checkPJSUACall() would rebuild it.
        pjDelete();
    }
}
