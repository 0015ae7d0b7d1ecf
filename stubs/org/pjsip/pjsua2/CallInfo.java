/* Stand-in for the pjsua2 fork's CallInfo: a snapshot of a dialog kept by LoopbackSipServer. */
package org.pjsip.pjsua2;

public class CallInfo {
    private final String mCallIdString;
    private final String mRemoteUri;
    private final String mRemoteContact;
    private final pjsip_inv_state mState;
    private final pjsip_status_code mLastStatusCode;
    private final String mLastReason;
    private final daltedex_talk_state mTalkState;

    CallInfo(LoopbackSipServer.Dialog d) {
        mCallIdString = d.callIdString;
        mRemoteUri = d.remoteUri;
        mRemoteContact = d.remoteContact;
        mState = d.state;
        mLastStatusCode = d.lastCode;
        mLastReason = d.lastReason;
        mTalkState = d.talk;
    }

    public String getCallIdString() {
        return mCallIdString;
    }

    public String getRemoteUri() {
        return mRemoteUri;
    }

    public String getRemoteContact() {
        return mRemoteContact;
    }

    public pjsip_inv_state getState() {
        return mState;
    }

    /**
     * The DISCONNECTED state gives the text DISCONNECTED here, while pjsip names that state
     * DISCONNCTD.
     */
    public String getStateText() {
        return mState.name().substring("PJSIP_INV_STATE_".length());
    }

    public pjsip_status_code getLastStatusCode() {
        return mLastStatusCode;
    }

    public String getLastReason() {
        return mLastReason;
    }

    public daltedex_talk_state getTalkState() {
        return mTalkState;
    }
}
