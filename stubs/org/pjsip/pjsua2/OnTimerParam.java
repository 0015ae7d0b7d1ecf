/* Stand-in for the pjsua2 fork class OnTimerParam: parameter of Endpoint.onTimer. */
package org.pjsip.pjsua2;

public class OnTimerParam {
    private final SWIGTYPE_p_void mUserData;

    OnTimerParam(SWIGTYPE_p_void userData) {
        mUserData = userData;
    }

    public SWIGTYPE_p_void getUserData() {
        return mUserData;
    }
}
