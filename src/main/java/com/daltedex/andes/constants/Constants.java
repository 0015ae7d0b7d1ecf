/*
 * Shared string and int constants: process names, server host names and URL prefixes, device
 * manufacturer and model strings, vendor activity class names, and the field names of the
 * voice-emoticon info JSON. Every field is a static final primitive or String literal, or a
 * concatenation of literals, so it is a compile-time constant. Code that reads it embeds the
 * value, and edits here reach that code only after it is recompiled.
 */
package com.daltedex.andes.constants;

public class Constants {
    public static final String PACKAGE_NAME = "com.daltedex.walkietalkie";
    public static final int ECHO_MATCHED_MAX = 20;        // 匹配的ECHO最大个数

    public static final String EMPTY_STR = "";
    /**
     * A single line feed only, not a carriage return plus line feed.
     */
    public static final String STR_ENTER = "\n";

    public static final String ASUS = "ASUS";

    public static final String MODEL_NEXUS_5 = "Nexus 5";

    public static final String PREFIX_HTTP = "http://";

    public static final String ANDROID_OS_NAME = "Android";


    /**
     * sever 的地址，正式服
     */
    public static final String ANDES_SERVER_ADDRESS = "app.backend.example";
    public static final String WS2_SERVER_ADDRESS = "ws.backend.example";

    public static final String DALTEDEX_APP_NAME = "daltedex.andes.android.public";
    public static final String PREFIX_NET_FILE = "netfile-";
    /**
     * Neither CDN prefix ends in a slash, so any path added to it must start with "/".
     */
    public static final String ALIYUN_PREFIX_ADDRESS_ANDES = "http://cdn-a.backend.example";
    public static final String ALIYUN_PREFIX_ADDRESS_DIALER = "http://cdn-b.backend.example";


    public static final int DEFAULT_PHOTO_LOAD_SIZE = 38;
    public static final String ANDES_PACKAGE_PREFIX = "com.daltedex.andes";
    public static final int SSL_INVALID_ERROR = 5;

    public static final String MANUFACTURER_OPPO = "OPPO";
    public static final String MANUFACTURER_HTC = "HTC";
    public static final String MANUFACTURER_VIVO = "VIVO";

    /**
     * 判断手机型号
     */
    public static final String MODEL_OPPO_X9007 = "X9007";

    public static final String MODEL_VIVO_X5S_L = "vivo X5S L";


    /**
     * Letter case differs from one brand string to the next ("Meizu", "huawei", "ASUS", "Xiaomi"),
     * so an exact equals only matches input cased the same way, and matching input in any case
     * needs equalsIgnoreCase.
     */
    public static final String MEIZU = "Meizu";
    public static final String HUAWEI = "huawei";
    public static final String LGG3 = "LGE_g3";
    public static final String NUBIA = "nubia";

    public static final String HUAWEI_APP_PERMISSION_ACTIVITY_NAME = "com.huawei.permissionmanager.ui.MainActivity";
    public static final String HUAWEI_BACKGROUND_PROTECT_PERMISSION_ACTIVITY_NAME = "com.huawei.systemmanager.optimize.process.ProtectActivity";
    public static final String HUAWEI_AUTO_START_PERMISSION_ACTIVITY_NAME = "com.huawei.systemmanager.optimize.bootstart.BootStartActivity";
    public static final String HUAWEI_TOAST_PERMISSION_ACTIVITY_NAME_V1 = "com.huawei.systemmanager.SystemManagerMainActivity";
    public static final String HUAWEI_TOAST_PERMISSION_ACTIVITY_NAME_TWO = "com.huawei.systemmanager.mainscreen.MainScreenActivity";
    public static final String HUAWEI_TOAST_PERMISSION_ACTIVITY_NAME_V2 = "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity";

    public static final String HUAWEI_TOAST_PERMISSION_ACTIVITY_NAME_V3 = "com.huawei.notificationmanager.ui.NotificationManagmentActivity";


    public static final String HUAWEI_PERMISSION_PACKAGE_NAME = "com.huawei.systemmanager";


    public static final String SMARTISAN = "smartisan";
    public static final String XIAOMI = "Xiaomi";
    public static final String XIAOMI_MI = "mi";
    public static final String SAMSUNG = "samsung";
    public static final String COOLPAD = "YuLong";
    /**
     * COOLPAD_8279 and COOLPAD_ALT differ only in their first letter's case. An exact equals
     * treats them as two values, while equalsIgnoreCase treats them as one.
     */
    public static final String COOLPAD_8279 = "Coolpad";
    public static final String COOLPAD_ALT = "coolpad";
    public static final String HONGMI = "hongmi";
    public static final String HONGMI_NOTE = "hm_note"; // 红米Note
    public static final String HM_NOTE = "gucci"; // 红米Note
    public static final String MI_NOTE = "mi_note"; // 小米Note
    //各个组件的进程名
    public static final String MAIN_PROCESS_NAME = "com.daltedex.walkietalkie";
    /**
     * Still a compile-time constant, because both operands are literals; its value is the main
     * process name with ":andesremote" appended.
     */
    public static final String REMOTE_PROCESS_NAME = "com.daltedex.walkietalkie" + ":andesremote";
    public static final String BOOK_TICKET_NUMBER = "95105105";
    /**
     * Field names for the voice-emoticon info JSON, all lower case with underscores. Renaming a
     * constant changes nothing at run time, but editing a string changes which field is read or
     * written wherever it is used.
     */
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_STATUS = "status";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_FLAG = "flag";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_ITEMS = "items";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_ID = "id";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_NAME = "name";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_SUB_TITLE = "sub_title";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_IMAGE_PATH = "image_path";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_BG_PATH = "bg_path";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_TYPE = "type";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_ITEM_URL = "item_url";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_SIZE = "size";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_ZIP_FILE = "zip_file";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_ICON_TEXT = "icon_text";
    public static final String VOICE_EMOTICON_INFO_JSON_KEY_FILE_NAME = "file_name";
}
