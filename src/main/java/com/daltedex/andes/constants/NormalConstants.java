/*
 * Integer codes for call-log types, call-log categories and merge modes. Every field is a
 * compile-time constant, so callers inline the values.
 */
package com.daltedex.andes.constants;

public class NormalConstants {
    //通话记录的常量
    public static final int CALLLOG_TYPE_ALL = -1;
    public static final int CALLLOG_TYPE_UNKNOWN = -2;
    public static final int CALLLOG_TYPE_NEED_SCAN = -3;
    public static final int CALLLOG_TYPE_INCOMING = 1;
    public static final int CALLLOG_TYPE_OUTGOING = 2;
    public static final int CALLLOG_TYPE_MISSED = 3;
    public static final int CALLLOG_TYPE_VOIP = 4;
    /**
     * Equal to CALLLOG_TYPE_VOIP (4), so a type value of 4 on its own does not tell these two
     * cases apart.
     */
    public static final int CALLLOG_TYPE_REJECT_COOLPAD = 4; // only for coolpad
    public static final int CALLLOG_TYPE_REJECT_SAMSUNG = 5; // only for samsung
    public static final int CALLLOG_TYPE_REJECT_LG = 10; // only for LG
    public static final int CALLLOG_TYPE_CUSTOM_REJECT = 55;
    public static final int CALLLOG_CATEGORY_SIM = 0;
    public static final int CALLLOG_CATEGORY_VOIP_C2C = 1;
    public static final int CALLLOG_CATEGORY_CALLBACK = 2;
    public static final int CALLLOG_CATEGORY_VOIP_C2P = 3;
    // merged type
    public static final int MERGED_BY_NUMBER = 1;
    public static final int MERGED_BY_NOTHING = 2;

    /**
     * With this value the four merge modes cover 0 to 3 with no repeats, though they are declared
     * out of numeric order.
     */
    public static final int MERGED_BY_CONTACT = 0;
    public static final int MERGED_BY_CONTACT_AND_NUMBER = 3;
}
