/* Stand-in for the pjsua2 fork's SWIG enum pjsip_status_code (SIP status codes (OTHER_ACQUIRED and NO_USER_RESPONSE are the fork's own)). */
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_OK(200),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_GONE(410),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_CALL_TSX_DOES_NOT_EXIST(481),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_OTHER_ACQUIRED(491),
    PJSIP_SC_NO_USER_RESPONSE(499),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_VERSION_NOT_SUPPORTED(505),
    PJSIP_SC_DECLINE(603);

    private final int mValue;

    pjsip_status_code(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    public static pjsip_status_code swigToEnum(int value) {
        for (pjsip_status_code e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        // Codes missing from this list, such as 404, throw here, though pjsip defines them.
        throw new IllegalArgumentException("No enum " + pjsip_status_code.class + " with value " + value);
    }
}
