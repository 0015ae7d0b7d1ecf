/* Stand-in for the pjsua2 fork class AccountMediaConfig: media settings of an account. */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    boolean mStreamKaEnabled;
    boolean mLockCodecEnabled;

    public void setStreamKaEnabled(boolean v) {
        mStreamKaEnabled = v;
    }

    public void setLockCodecEnabled(boolean v) {
        mLockCodecEnabled = v;
    }
}
