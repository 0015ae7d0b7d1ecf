/*
 * Enum-like class of four error categories whose int values are read from native code when the
 * class loads; swigValue() gives a constant's value and swigToEnum() maps a value back to its
 * constant.
 */
package org.pjsip.pjsua2;

public final class ErrorCategory {
    public static final ErrorCategory ERROR_CATEGORY_AUDIO_DEVICE = new ErrorCategory("ERROR_CATEGORY_AUDIO_DEVICE", pjsua2JNI.ERROR_CATEGORY_AUDIO_DEVICE_get());
    public static final ErrorCategory ERROR_CATEGORY_NONE = new ErrorCategory("ERROR_CATEGORY_NONE", pjsua2JNI.ERROR_CATEGORY_NONE_get());
    public static final ErrorCategory ERROR_CATEGORY_PLAYER_DEVICE_BUT_RECORDING_OK = new ErrorCategory("ERROR_CATEGORY_PLAYER_DEVICE_BUT_RECORDING_OK", pjsua2JNI.ERROR_CATEGORY_PLAYER_DEVICE_BUT_RECORDING_OK_get());
    public static final ErrorCategory ERROR_CATEGORY_UNKNOWN = new ErrorCategory("ERROR_CATEGORY_UNKNOWN", pjsua2JNI.ERROR_CATEGORY_UNKNOWN_get());
    /**
     * swigToEnum() first tries a value as an index into this array before scanning it.
     */
    private static ErrorCategory[] swigValues = {ERROR_CATEGORY_NONE, ERROR_CATEGORY_UNKNOWN, ERROR_CATEGORY_AUDIO_DEVICE, ERROR_CATEGORY_PLAYER_DEVICE_BUT_RECORDING_OK};
    private static int swigNext = 0;
    private final String swigName;
    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    @Override // java.lang.Object
    public String toString() {
        return this.swigName;
    }

    /**
     * Fast path: value 2 returns swigValues[2] directly if that constant's value is 2; otherwise,
     * or when the value is out of range, each constant is compared in turn, and no match throws
     * IllegalArgumentException.
     */
    public static ErrorCategory swigToEnum(int value) {
        ErrorCategory[] values = swigValues;
        if (value >= values.length || value < 0 || values[value].swigValue != value) {
            int index = 0;
            while (true) {
                ErrorCategory[] allValues = swigValues;
                if (index >= allValues.length) {
                    throw new IllegalArgumentException("No enum " + ErrorCategory.class + " with value " + value);
                } else if (allValues[index].swigValue == value) {
                    return allValues[index];
                } else {
                    index++;
                }
            }
        } else {
            return values[value];
        }
    }

    /**
     * Takes the next counter value; the other constructors set the counter one past the value they
     * store, so a later name-only constant continues the sequence.
     */
    private ErrorCategory(String swigName) {
        this.swigName = swigName;
        int next = swigNext;
        this.swigValue = next;
        swigNext = next + 1;
    }

    private ErrorCategory(String swigName, int swigValue) {
        this.swigName = swigName;
        this.swigValue = swigValue;
        swigNext = swigValue + 1;
    }

    private ErrorCategory(String swigName, ErrorCategory errorCategory) {
        this.swigName = swigName;
        this.swigValue = errorCategory.swigValue;
        swigNext = this.swigValue + 1;
    }
}
