/* Stand-in for the pjsua2 fork's SWIG enum daltedex_talk_state (talk floor state of a call). */
package org.pjsip.pjsua2;

public enum daltedex_talk_state {
    DALTEDEX_TALK_STATE_IDLE(0),
    DALTEDEX_TALK_STATE_APPLYTALK(1),
    DALTEDEX_TALK_STATE_LISTENING(2),
    DALTEDEX_TALK_STATE_TALKING(3),
    DALTEDEX_TALK_STATE_RECORD_PLAYING(4);

    private final int mValue;

    daltedex_talk_state(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    public static daltedex_talk_state swigToEnum(int value) {
        for (daltedex_talk_state e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + daltedex_talk_state.class + " with value " + value);
    }
}
