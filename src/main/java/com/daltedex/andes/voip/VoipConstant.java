/*
 * Holds shared constants for the VoIP feature: broadcast actions, intent extra keys, registration
 * and audio defaults, feedback states, share links and query fragments, reason texts, notification
 * IDs and ports. A few static helpers build share URLs from a stored or given invite code and
 * format a two-line styled label. Most values are compile-time constants, but mLatterExpires and
 * the two port fields are mutable statics shared across the process.
 */
package com.daltedex.andes.voip;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.walkietalkie.R;

public class VoipConstant {
    /**
     * Same text as the platform's phone-state broadcast action, so a receiver can filter on it for
     * ordinary call state changes.
     */
    public static final String ACTION_PHONESTATE = "android.intent.action.PHONE_STATE";
    public static final String EXTRA_3G_ENABLE = "3g_enable";
    public static final String EXTRA_IS_DALTEDEX_VOIP = "is_daltedex_voip";
    public static final String EXTRA_IS_IN_VOIP_CALL_RESULT = "is_in_voip_call";
    /**
     * Senders and receivers match these action strings by exact text, so changing one breaks any
     * side still using the old value.
     */
    public static final String VOIP_ACTION_CHECK_IN_CALL_RESULT = "com.daltedex.andes.voip.action.CHECK_IN_CALL_RESULT";
    public static final String VOIP_ACTION_UPDATE_RECORDER = "com.daltedex.andes.voip.action.UPDATE_RECORDER";
    public static final String VOIP_ACTION_UPDATE_SPEAKER = "com.daltedex.andes.voip.action.UPDATE_SPEAKER";
    public static final String VOIP_ACTION_UPDATE_TIMING = "com.daltedex.andes.voip.action.UPDATE_TIMING";
    public static final String VOIP_ACTION_UPDATE_HEADER = "com.daltedex.andes.voip.action.UPDATE_HEADER";

    public static final String CLOSE_TRAFFIC_WEB_DIALOG = "close_traffic_web_dialog";
    public static final String EXTRA_HEADSET_STATE = "state";//audio headset: 1 for plugged in, 0 for unplugged.
    /**
     * Key of the microphone flag in the headset-plug broadcast, the companion of
     * EXTRA_HEADSET_STATE.
     */
    public static final String EXTRA_HEADSET_MICROPHONE = "microphone";

    public static final String VOIPCALL_CALLEE = "voipcall_callee";
    public static final String VOIPCALL_IS_NORMAL = "voipcall_is_normal";
    public static final String VOIPCALL_DURATION = "voipcall_duration";
    public static final String VOIPCALL_CALLBACK_MODE = "voipcall_callback_mode";
    public static final String VOIPCALL_STARTETIME = "voipcall_startetime";

    /**
     * REGISTER_TIMEOUT is also the starting value of mLatterExpires.
     */
    public static final int REGISTER_BEFORE_REFRESH = 400;
    public static final int REGISTER_TIMEOUT = 360000;

    /**
     * Not final, unlike its neighbours: starts at 360000 and can be reassigned at runtime.
     */
    public static int mLatterExpires = REGISTER_TIMEOUT;
    /**
     * Same value as the AudioManager constant of this name.
     */
    public static final int AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE = 4;
    /**
     * This action does not use the com.daltedex.andes.voip prefix of the other actions, so it must
     * be matched by its exact text.
     */
    public static final String VOIP_ACTION_CALLBACK = "com.staticmartdialer.voip.action.CALLBACK";
    public static final String VOIP_ACTION_TRY_CALLBACK_CALL = "com.daltedex.andes.voip.action.TRY_CALLBACK_CALL";
    public static final String VOIP_ACTION_ON_INCOMING_CALLBACK_CALL = "com.daltedex.andes.voip.action.ON_INCOMING_CALLBACK_CALL";
    public static final String VOIP_ACTION_UPDATE_CALLBACK_STATE = "com.daltedex.andes.voip.action.UPDATE_CALLBACK_STATE";
    public static final String VOIP_ACTION_UPDATE_CONFIG = "com.daltedex.andes.voip.action.update_config";
    public static final String VOIP_ACTION_SET_3G_OPTION = "com.daltedex.andes.voip.action.SET_3G_OPTION";
    public static final String VOIP_ACTION_FINISH = "com.daltedex.andes.voip.action.disconnect_finish";
    public static final String VOIP_ACTION_LOG2FILE = "com.daltedex.andes.voip.action.log2file";
    public static final String VOIP_ACTION_ON_INCOMING_CALLBACK_CONNECTED
            = "com.daltedex.andes.voip.action.ON_INCOMING_CALLBACK_CONNECTED";
    public static final String VOIP_ACTION_ON_INCOMING_CALLBACK_FINISHED
            = "com.daltedex.andes.voip.action.ON_INCOMING_CALLBACK_FINISHED";
    public static final String VOIP_ACTION_PLAY_INCOMING_RING = "com.daltedex.andes.voip.action.PLAY_INCOMING_RING";
    public static final String VOIP_ACTION_LONG_CONNECTING = "com.daltedex.andes.voip.action.long_connecting";

    public static final String VOIP_ACTION_STATE_CONNECTED = "com.daltedex.andes.voip.action.STATE_CONNECTED";
    public static final String VOIP_ACTION_STATE_DISCONNECTED = "com.daltedex.andes.voip.action.STATE_DISCONNECTED";
    public static final String VOIP_ACTION_STATE_RINGING = "com.daltedex.andes.voip.action.STATE_RINGING";
    public static final String VOIP_ACTION_STATE_POOR_CONNECTION = "com.daltedex.andes.voip.action.STATE_POOR_CONNECTION";
    public static final String VOIP_ACTION_SEND_ERR = "voip_action_send_err";
    public static final String VOIP_ACTION_HANGUP = "com.daltedex.andes.voip.action.hangup";
    public static final String VOIP_ACTION_UPDATE_CALL_MODE = "com.daltedex.andes.voip.action.UPDATE_CALL_MODE";
    public static final String VOIP_ACTION_HANGUP_RESULT = "com.daltedex.andes.voip.action.hangup_result";

    /**
     * A fraction: 0.03 means 3 lost per 100 RTP packets.
     */
    public static final double VOIP_POOR_RTP_CHECK_LOSS_RATE = 0.03;

    //customer feedback
    public static final String EXTRA_FEEDBACK_BUNDLE = "voip_feedback_bundle";
    /**
     * Consecutive codes from 0 for the initial state to 3 for failure.
     */
    public static final int FEEDBACK_STATE_INIT = 0;
    public static final int FEEDBACK_STATE_PROCESS = 1;
    public static final int FEEDBACK_STATE_SUCCESS = 2;
    public static final int FEEDBACK_STATE_FAILED = 3;
    public static final String EXTRA_CALLBACK_DISPLAY = "callback_diaplay";
    public static final String EXTRA_CALLBACK_ANSWERED = "callback_answered";
    public static final String EXTRA_GUIDE_DIALOG= "has_dialog";
    public static final String EXTRA_MINUTE = "minute";
    public static final String EXTRA_SECOND = "second";
    public static final String EXTRA_JUST_UPDATE_UI = "just_update_ui";
    public static final String EXTRA_SWITCH_TO_CALLBACK = "switch_to_callback";

    /**
     * rx and tx default to 1000.0f, C2C wake-up to true, and the other options to 0 or false.
     */
    public static final int VOIP_NS_OPTION_DEFAULT = 0;
    public static final int VOIP_AEC_OPTION_DEFAULT = 0;
    public static final float VOIP_RX_OPTION_DEFAULT = 1000.0f;
    public static final float VOIP_TX_OPTION_DEFAULT = 1000.0f;
    public static final int VOIP_AGC_GAIN_OPTION_DEFAULT = 0;
    public static final int VOIP_AGC_THRES_OPTION_DEFAULT = 0;
    public static final boolean VOIP_FEC_ENABLE_DEFAULT = false;
    public static final int VOIP_FEC_GROUP_DEFAULT = 0;
    public static final int VOIP_FEC_SOURCE_DEFAULT = 0;
    public static final boolean VOIP_C2C_WAKE_UP_DEFAULT = true;
    /**
     * Both FEC strings hold thirteen "|"-separated entries of two comma-separated integers; the
     * Wi-Fi variant below differs only in its values.
     */
    public static final String VOIP_FEC_LEVEL_CONFIG = "6,15|7,15|7,15|8,15|5,21|5,23|5,26|5,31|5,35|5,35|5,35|5,35|5,35";
    public static final String VOIP_WIFI_FEC_LEVEL_CONFIG = "6,15|7,15|8,15|9,15|5,22|5,25|5,28|5,35|5,35|5,35|5,35|5,35|5,35";
    /**
     * Android replaces a shown notification that has the same ID, so these two values must stay
     * distinct from each other and from other notification IDs in the app.
     */
    public static final int VOIP_GLOBAL_ROAMING_NOTIFICATION_ID = 20014;
    public static final int VOIP_GUIDE_REGISTER_NOTFICATION_ID = 20013;

    /**
     * The two FREECALL addresses differ only in the showShare query value, 0 or 1.
     */
    public static final String URL_ADDRESS_LEARN_TOUCHPAL = "http://www.voipapp.example/s/cptg/and.html";
    public static final String URL_ADDRESS_WHAT_FREECALL = "http://voipapp.example/mactivity/contacts/andr/web/index.html?showShare=0";
    public static final String URL_ADDRESS_WHAT_FREECALL_SHOWSHARE = "http://voipapp.example/mactivity/contacts/andr/web/index.html?showShare=1";
    public static final String URL_INVITECODE_QUALIFY = "http://voipapp.example/mactivity/contacts/andr/plugin/index.html";
    public static final String URL_ADDRESS_SERVER_MAINTAIN = "http://www.voipapp.example/s/voip_503/503.html";

    /**
     * Base for the share helpers and the two DEFAULT link constants, which append "?inviteCode="
     * and a code.
     */
    public static final String VOIP_SHARE_BASE_URL = "http://www.voipapp.example/mactivity/contacts/dec2/index.html";

    /**
     * Reads the invite code saved under the preference key voip_invite_code on each call; when
     * none is saved, the empty default leaves the URL ending in "?inviteCode=". Returns the same
     * text as getDefaultShareUrl.
     */
    public static String getDefaultShareTimelineUrl() {
        return VOIP_SHARE_BASE_URL + "?inviteCode=" + PrefUtil.getKeyString("voip_invite_code", "");
    }

    /**
     * The code is appended unencoded, so characters such as & or spaces go into the URL raw, and a
     * null code becomes the text "null".
     */
    public static String getDefaultShareTimelineUrlWithInviteCode(String inviteCode) {
        return VOIP_SHARE_BASE_URL + "?inviteCode=" + inviteCode;
    }

    /**
     * Returns a fixed link that does not depend on the invite code, unlike the other share
     * helpers.
     */
    public static String getDefaultShareSMSUrl() {
        return VOIP_SHARE_DEFAULT_SMS_LINK;
    }

    /**
     * Because the preference is read on every call, a newly saved invite code shows up at once.
     */
    public static String getDefaultShareUrl() {
        return VOIP_SHARE_BASE_URL + "?inviteCode=" + PrefUtil.getKeyString("voip_invite_code", "");
    }

    public static String getDefaultShareUrlWithInviteCode(String inviteCode) {
        return VOIP_SHARE_BASE_URL + "?inviteCode=" + inviteCode;
    }

    /**
     * These prefixes still need the code appended; for an empty code the helpers above return the
     * same text.
     */
    public static final String VOIP_SHARE_DEFAULT_TIMESLINE_LINK = VOIP_SHARE_BASE_URL + "?inviteCode=";
    public static final String VOIP_SHARE_DEFAULT_LINK = VOIP_SHARE_BASE_URL + "?inviteCode=";
    public static final String VOIP_SHARE_DEFAULT_SMS_LINK = "http://t.cn/RzqyD1O";
    public static final String DEFAULT_SHARE_FROM_WEIXIN = "friends";
    public static final String DEFAULT_SHARE_FROM_TIMELINE = "timeline";

    public static final String DEFAULT_WEIXIN_TEMP_ID = "weixin020";
    public static final String DEFAULT_TIMELINE_TEMP_ID = "timeline020";
    public static final String DEFAULT_SMS_TEMP_ID = "sms020";
    public static final String DEFAULT_QQ_TEMP_ID = "qq020";
    public static final String DEFAULT_QZONE_TEMP_ID = "qzone020";
    public static final String DEFAULT_CLIPBOARD_TEMP_ID = "clipboard020";
    public static final String DEFAULT_WEIBO_TEMP_ID = "weibo020";

    /**
     * Each fragment starts with "&", so it goes after a URL that already has "?", e.g.
     * VOIP_SHARE_DEFAULT_LINK + code + TEMP_ID + DEFAULT_SMS_TEMP_ID gives
     * "...?inviteCode=<code>&tempId=sms020".
     */
    public static final String VERSIONCODE = "&versionCode=";
    public static final String SHARE_FROM  = "&share=";
    public static final String TEMP_ID = "&tempId=";
    public static final String CHANNEL = "&channel=";
    /**
     * 6 * 3600 * 1000 = 21,600,000 ms, computed in int well below its limit and then widened to
     * long.
     */
    public static final long UPLOAD_VOIP_SIP_LOG_INTERVAL = 6 * 3600 * 1000;//6小时上传一次SIP日志

    public static final String ALI_FLOW_WALLET_URL = "http://h5.m.taobao.com/aliqin/flowwallet/index.html?spm=0.0.0.0";

    /**
     * Literal reason texts; REASON_DECLINE and REASON_VOIP_DECLINED differ only by the final "d".
     */
    public static final String REASON_BLACKLIST = "Black List";
    public static final String REASON_DECLINE = "Decline";
    public static final String REASON_VOIP_DECLINED = "Declined";
    public static final String REASON_BUSY_HERE = "Busy here";
    public static final String REASON_FORBIDDEN = "Forbidden";
    public static final String REASON_UNKNOWN_EXCEPTION = "Unknown Exception In Invite";
    public static final String REASON_TOO_MANY_MEMBER = "Too Many Member";
    public static final String REASON_BAD_REQUEST = "Bad Request";
    public static final String REASON_GONE = "Gone";
    public static final String REASON_REQUEST_TIMEOUT = "Request Timeout";
    public static final String REASON_SERVICE_UNAVAILABLE = "Service Unavailable";
    public static final String REASON_LOOP_DETECTED = "Loop Detected";
    public static final String REASON_AUTHENTICATION_FAILED = "Authentication Failed";
    public static final String QUALIFIED = "passed";

    public static final int NETWORK_CHECK_TRY_TIMES = 3;
    /**
     * Not final, like mLatterExpires, so both ports can be changed at runtime; 3478 is the
     * standard STUN/TURN port.
     */
    public static int VOIP_TURN_PORT = 3478;
    public static int VOIP_DISPATCHER_PORT = 3488;


    /**
     * Joins the two lines with a newline and styles only the second line, whose range starts at
     * the total length minus secondLine's length. For "Hi" and "there", the text "Hi\nthere" has 8
     * chars, so the colour and size spans cover chars 3 to 8. A null secondLine throws
     * NullPointerException at the length call.
     */
    public static SpannableString getSpannableForString(Context activity, String firstLine,
                                                        String secondLine, int colorId) {
        String wordString = String.format("%s\n%s", firstLine, secondLine);
        SpannableString word = new SpannableString(wordString);
        word.setSpan(new ForegroundColorSpan(activity.getResources().getColor(colorId)), word.length() -
                secondLine.length(), word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // INCLUSIVE_EXCLUSIVE would let text inserted at the start of the second line take this
        // size, while the EXCLUSIVE_EXCLUSIVE colour span would not; this matters only if the text
        // is later copied into an editable buffer.
        word.setSpan(new AbsoluteSizeSpan(activity.getResources().getDimensionPixelSize(R.dimen.basic_text_size_7)),
                word.length() - secondLine.length(), word.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return word;
    }

}
