/* Stand-in for the pjsua2 fork class AccountCallConfig: call settings of an account. */
package org.pjsip.pjsua2;

public class AccountCallConfig {
    pjsua_sip_timer_use mTimerUse;

    public void setTimerUse(pjsua_sip_timer_use v) {
        mTimerUse = v;
    }
}
