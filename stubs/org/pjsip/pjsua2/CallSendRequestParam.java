/* Stand-in for the pjsua2 fork class CallSendRequestParam: parameters of an in-dialog request. */
package org.pjsip.pjsua2;

public class CallSendRequestParam {
    String mMethod;
    final SipTxOption mTxOption = new SipTxOption();

    public void setMethod(String method) {
        mMethod = method;
    }

    public SipTxOption getTxOption() {
        return mTxOption;
    }
}
