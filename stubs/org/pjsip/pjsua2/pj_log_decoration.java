/* Stand-in for the pjsua2 fork's SWIG enum pj_log_decoration (log decoration flags). */
package org.pjsip.pjsua2;

public enum pj_log_decoration {
    PJ_LOG_HAS_NEWLINE(128),
    PJ_LOG_HAS_CR(256);

    private final int mValue;

    pj_log_decoration(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /**
     * Other pjlib flags, such as 64 for the sender, throw here.
     */
    public static pj_log_decoration swigToEnum(int value) {
        for (pj_log_decoration e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pj_log_decoration.class + " with value " + value);
    }
}
