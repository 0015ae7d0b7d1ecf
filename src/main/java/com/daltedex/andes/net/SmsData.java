/*
 * Serializable record of one SMS, sent in lists through NetEngine.uploadSmsHistory, with string
 * constants for its mode, sender and content classifications.
 */
package com.daltedex.andes.net;

import java.io.Serializable;

public class SmsData implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized forms readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Allowed values for mode.
     */
    public static final String MANUAL = "manual";
    public static final String AUTO = "auto";
    public static final String RECOVERY = "recovery";
    public static final String INTERCEPT = "intercept";

    /**
     * Sender classification values, separating engine-decided from user-decided black and white
     * lists.
     */
    public static final String SENDER_TYPE_NORMAL = "normal";
    public static final String SENDER_TYPE_ENGINE_BLACK = "engine_black";
    public static final String SENDER_TYPE_USER_BLACK = "user_black";
    public static final String SENDER_TYPE_ENGINE_WHITE = "engine_white";
    public static final String SENDER_TYPE_USER_WHITE = "user_white";

    /**
     * Values for contentType.
     */
    public static final String CONTENT_TYPE_FRAUD = "fraud";
    public static final String CONTENT_TYPE_SPAM = "spam";
    public static final String CONTENT_TYPE_HAM = "ham";
    public static final String CONTENT_TYPE_KEY_MATCH = "key_match";

    private static final String FAKE_SERVICE_CENTER_KEY = "pseudo";
    private static final String SENDER_TYPE_KEY = "sender";
    private static final String CONTENT_TYPE_KEY = "content";

    public String mode; // manual, auto, recovery
    public String type;
    public String serviceCenter; // service center
    public int blockType;
    public String contentType; // 拦截的内容类型标识
    public String addressType;
    public String otherPhone; // other phone number
    public String thisPhone; // this sim's phone number
    public long date; // message time
    public boolean contact; // this message is a contact

    public boolean isFakeServiceCenter; // 是否伪短信中心
}
