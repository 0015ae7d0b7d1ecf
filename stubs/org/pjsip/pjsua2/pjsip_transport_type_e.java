/* Stand-in for the pjsua2 fork's SWIG enum pjsip_transport_type_e (transport type). */
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_TCP(2);

    private final int mValue;

    pjsip_transport_type_e(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /**
     * Any value but 2, such as UDP's 1, throws in this stub.
     */
    public static pjsip_transport_type_e swigToEnum(int value) {
        for (pjsip_transport_type_e e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsip_transport_type_e.class + " with value " + value);
    }
}
