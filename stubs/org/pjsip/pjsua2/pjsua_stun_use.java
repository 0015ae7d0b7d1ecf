/* Stand-in for the pjsua2 fork's SWIG enum pjsua_stun_use (STUN use). */
package org.pjsip.pjsua2;

/**
 * Only DISABLED exists here; pjsua also defines PJSUA_STUN_USE_DEFAULT.
 */
public enum pjsua_stun_use {
    PJSUA_STUN_USE_DISABLED(1);

    private final int mValue;

    pjsua_stun_use(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    public static pjsua_stun_use swigToEnum(int value) {
        for (pjsua_stun_use e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsua_stun_use.class + " with value " + value);
    }
}
