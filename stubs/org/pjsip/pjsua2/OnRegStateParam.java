/* Stand-in for the pjsua2 fork class OnRegStateParam: parameter of Account.onRegState. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code mCode;
    private final String mReason;
    private final int mStatus;

    /**
     * Only this package can build one, and its values are fixed here; pjsua2's param also has
     * public setters.
     */
    OnRegStateParam(pjsip_status_code code, String reason, int status) {
        mCode = code;
        mReason = reason;
        mStatus = status;
    }

    public pjsip_status_code getCode() {
        return mCode;
    }

    public String getReason() {
        return mReason;
    }

    public int getStatus() {
        return mStatus;
    }
}
