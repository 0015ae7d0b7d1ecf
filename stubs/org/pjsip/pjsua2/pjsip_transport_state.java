/* Stand-in for the pjsua2 fork's SWIG enum pjsip_transport_state (transport state). */
package org.pjsip.pjsua2;

public enum pjsip_transport_state {
    PJSIP_TP_STATE_CONNECTED(0),
    PJSIP_TP_STATE_SHUTDOWN(2);

    private final int mValue;

    pjsip_transport_state(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /**
     * Values 1 and 3, which pjsip defines, throw in this stub.
     */
    public static pjsip_transport_state swigToEnum(int value) {
        for (pjsip_transport_state e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsip_transport_state.class + " with value " + value);
    }
}
