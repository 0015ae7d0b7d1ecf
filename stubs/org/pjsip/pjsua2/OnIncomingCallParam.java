/* Stand-in for the pjsua2 fork class OnIncomingCallParam: parameter of Account.onIncomingCall. */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int mCallId;

    OnIncomingCallParam(int callId) {
        mCallId = callId;
    }

    public int getCallId() {
        return mCallId;
    }
}
