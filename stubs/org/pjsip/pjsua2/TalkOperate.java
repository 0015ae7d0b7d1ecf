/* Stand-in for the pjsua2 fork's SWIG enum TalkOperate (push-to-talk floor operation). */
package org.pjsip.pjsua2;

public enum TalkOperate {
    TALK_OPERATE_ACQUIRE(0),
    TALK_OPERATE_RELEASE(1);

    private final int mValue;

    TalkOperate(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    public static TalkOperate swigToEnum(int value) {
        for (TalkOperate e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + TalkOperate.class + " with value " + value);
    }
}
