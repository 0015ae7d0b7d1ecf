/* Stand-in for the pjsua2 fork's SWIG enum pjsua_sip_timer_use (session timer use). */
package org.pjsip.pjsua2;

/**
 * Only INACTIVE exists here; pjsua also defines OPTIONAL, REQUIRED and ALWAYS.
 */
public enum pjsua_sip_timer_use {
    PJSUA_SIP_TIMER_INACTIVE(0);

    private final int mValue;

    pjsua_sip_timer_use(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    public static pjsua_sip_timer_use swigToEnum(int value) {
        for (pjsua_sip_timer_use e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsua_sip_timer_use.class + " with value " + value);
    }
}
