/*
 * Maps UI element names to single-character string codes. The values are not unique: one character
 * is often shared by several unrelated names (for example "9" by TAB_SELECT_BIBI, EMOTICON and
 * CHAT_PANEL_BUTTON_VOICE_EMOTION). A code therefore cannot be turned back into one name, and a
 * switch that uses two names with the same value as case labels will not compile. All fields are
 * compile-time constants, so callers must be recompiled for a change to take effect.
 */
package com.daltedex.andes.constants;

public class ImageConsts {
    /**
     * First tab set, built from digits and lower-case letters, with a selected and an unselected
     * code for each tab. The tab codes here also turn up elsewhere: "6" is also DOWN, "7" is also
     * LESS, "8" is also QUERY_BUILDER, and "j" and "i" are also PERSON_ADD and STOP.
     */
    public static final String TAB_SELECT_BIBI = "9";
    public static final String TAB_BIBI = "A";
    public static final String TAB_SELECT_FRIEND = "7";
    public static final String TAB_FRIEND = "8";
    public static final String TAB_SELECT_PERSON = "B";
    public static final String TAB_PERSON = "6";
    public static final String TAB_SELECT_DISCOVER = "j";
    public static final String TAB_DISCOVER = "i";
    public static final String SEARCH = "0";
    /**
     * "1" is shared with ALL_STOP and SEARCH_BOX_ICON_BACK, and "2" with AUDIO_PLAY.
     */
    public static final String ARROW_BACK = "1";
    public static final String ARROW_FORWARD = "2";
    /**
     * "3" is shared with VIDEO_STOP, "4" with VIDEO_PLAY and SEARCH_BOX_ICON_CLEAR, and "5" with
     * MUTE and SEARCH_BOX_ICON_ADD.
     */
    public static final String DONE = "3";
    public static final String CLEAR = "4";
    public static final String ADD = "5";
    public static final String DOWN = "6";
    public static final String LESS = "7";
    public static final String QUERY_BUILDER = "8";
    public static final String EMOTICON = "9";
    /**
     * BUBBLE and BAD_NETWORK both resolve to "p".
     */
    public static final String BUBBLE = "p";
    public static final String BIBI_ASSIS_ICON = "V";
    public static final String COMMENT = "f";

    public static final String AUDIO_PLAY = "2";
    public static final String VIDEO = "s";
    public static final String VIDEO_STOP = "3";
    public static final String VIDEO_PLAY = "4";

    public static final String MESSAGE = "T";
    public static final String ADD_LIST = "m";
    public static final String SETTINGS = "q";

    public static final String BALL = "I";
    public static final String BAD_NETWORK = "p";
    public static final String SWITCH = "f";

    public static final String PERSONS = "F";

    public static final String FAVORABLE = "s";
    
    public static final String PERSON = "o";
    public static final String BOOK = "h";
    public static final String FM = "t";
    public static final String CONTACT = "n";
    public static final String SCAN = "c";
    public static final String SORT = "C";
    public static final String TRACK_CHANGES = "y";
    public static final String GROUP_ADD = "b";
    public static final String VOTE_UP = "h";
    public static final String PERSON_ADD = "j";
    public static final String NEW_FRIEND = "t";
    public static final String STOP = "i";
    public static final String PLAY = "g";
    public static final String LOADING = "b";
    /**
     * Codes are case-sensitive: REMOVE is "a" while CHECKBOX is "A" (the same as TAB_BIBI), so the
     * two never compare equal.
     */
    public static final String REMOVE = "a";

    public static final String DELETE = "D";
    public static final String FILE_DOWNLOAD = "E";
    public static final String WARNING = "G";
    public static final String CHECKBOX = "A";
    public static final String MUTE = "5";
    public static final String RING = "e";
    public static final String TIP_LIGHT = "W";
    public static final String VIBRATION = "e";//等同@RING
    public static final String REFRESH = "H";
    public static final String LINK = "S";
    public static final String FRIEND = "d";
    public static final String FRIEND2 = "M";
    public static final String EDIT = "N";
    /**
     * "z" is shared with ERROR and CHAT_PANEL_BUTTON_VOICE_CALL, so these three cannot be told
     * apart by value.
     */
    public static final String MICROPHONE = "z";
    public static final String SILENT = "r";

    /**
     * The upper-case codes here overlap with the second tab set: "R" with PERSON_TAB, "P" with
     * BIBI_TAB, "O" with BIBI_TAB_SELECTED and "Q" with PERSON_TAB_SELECTED; "N" is also EDIT, and
     * "X" is also MAGIC.
     */
    public static final String WEIBO = "R";
    public static final String QQWEIBO = "P";
    public static final String QZONE = "O";
    public static final String QQ = "N";
    public static final String WECHAT = "Q";
    public static final String SHARE = "v";
    public static final String DELETE2 = "X";

    public static final String CHECKBOX_OUTLINE = "C";
    public static final String DO_NOT_DISTURB = "B";
    public static final String BUTTON_CLOSE = "l";
    public static final String ALLOW_RIGHT = "Z";
    public static final String ALL_STOP = "1"; //等同@ARROW_BACK
    public static final String LIVE_VIDEO = "k";//等同@TAKE_PHOTO

    public static final String VOICE_OVER = "J";
    public static final String PROCESS_LOADING = "y";
    public static final String ERROR = "z";

    public static final String TAKE_PHOTO = "k";
    public static final String HEAD = "V";
    public static final String MAGIC = "X";
    public static final String CAMERA = "W";

    /**
     * Second tab set, using upper-case letters O through V: the selected code always sits one
     * letter before the unselected one (for example BIBI_TAB "P" and BIBI_TAB_SELECTED "O").
     */
    public static final String DISCOVER_TAB = "V";
    public static final String DISCOVER_TAB_SELECTED = "U";
    public static final String FRIEND_TAB = "T";
    public static final String FRIEND_TAB_SELECTED = "S";
    public static final String PERSON_TAB = "R";
    public static final String PERSON_TAB_SELECTED = "Q";
    public static final String BIBI_TAB = "P";
    public static final String BIBI_TAB_SELECTED = "O";

    /**
     * "q" is shared with SETTINGS, and "r" with SILENT.
     */
    public static final String ORIENTATION_IN_PORTRAIT = "q";
    public static final String ORIENTATION_IN_LANDSCAPE = "r";
    /**
     * "K" is also SECURITY and "L" is also AUTO.
     */
    public static final String DANMAKU_ENABLED = "K";
    public static final String DANMAKU_DISABLED = "L";


    public static final String CHAT_PANEL_BUTTON_VOICE_CALL = "z";
    public static final String CHAT_PANEL_BUTTON_VOICE_EMOTION = "9";
    public static final String CHAT_PANEL_BUTTON_DISMISS_PANEL = "f";//等同@SWITCH

    public static final String PHONE_HANDLE = "l";//等同@BUTTON_CLOSE
    public static final String PHONE_INPUT = "u";//等同于@CALL
    public static final String CALL = "u";
    public static final String SPEAKER = "c";//等同于@SCAN
    public static final String SECRET_INPUT = "v";//等同于@SHARE
    /**
     * SPEAKER_MUTE and RESET both resolve to "Y".
     */
    public static final String SPEAKER_MUTE = "Y";
    public static final String RESET = "Y";
    public static final String HEADSET = "n";//等同于@CONTACT
    public static final String EARPHONE = "d";
    public static final String LEAVE_MESSAGE = "w";//等同于@FAVORITE
    public static final String FAVORITE = "w";
    public static final String FAVORITE_OUTLINE = "x";

    public static final String SECURITY = "K";
    public static final String AUTO = "L";
    public static final String LOCK = "l";
    public static final String LOG_OUT = "m";
    public static final String SEND_ERROR="U";
    public static final String EMOTICON_3D = "M";
    /**
     * "y" is shared by ECHO_ICON, TRACK_CHANGES and PROCESS_LOADING.
     */
    public static final String ECHO_ICON = "y";

    // search box icons
    public static final String SEARCH_BOX_ICON_BACK = "1";
    public static final String SEARCH_BOX_ICON_SEARCH = "0";
    public static final String SEARCH_BOX_ICON_CLEAR = "4";
    public static final String SEARCH_BOX_ICON_ADD = "5";
}
