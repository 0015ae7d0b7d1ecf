/* Stand-in for the pjsua2 fork class CallOpParam: parameters of a call operation. */
package org.pjsip.pjsua2;

public class CallOpParam {
    final CallSetting mOpt = new CallSetting();
    final SipTxOption mTxOption = new SipTxOption();
    pjsip_status_code mStatusCode;
    String mReason = "";

    public CallSetting getOpt() {
        return mOpt;
    }

    public SipTxOption getTxOption() {
        return mTxOption;
    }

    public void setStatusCode(pjsip_status_code code) {
        mStatusCode = code;
    }

    public void setReason(String reason) {
        mReason = reason;
    }
}
