/*
 * Holds channel code constants and arrays of codes, and reads this build's channel code from the
 * string resource andes_channel_code.
 */
package com.daltedex.andes.utils;

import android.content.Context;

import com.daltedex.walkietalkie.R;

public class ChannelCodeUtils {
    public static final String CHANNEL_DALTEDEX = "DALTEDEX";

    public static final String CHANNEL_TOUCHPAL = "010001";
    public static final String CHANNEL_360 = "010007";
    public static final String CHANNEL_91 = "010009";
    public static final String CHANNEL_GOOGLE = "010008";
    public static final String CHANNEL_TEST = "010000";
    public static final String CHANNEL_HIAPK = "010002";
    public static final String CHANNEL_ANZHI = "010004";
    public static final String CHANNEL_BAIDU = "010018";

    public static final String CHANNEL_TENCENT = "01000P";
    public static final String CHANNEL_WANDOUJIA = "01000L";
    public static final String CHANNEL_HUAWEI = "01000F";
    public static final String CHANNEL_SAMSUNG = "01000R";
    public static final String CHANNEL_LENOVO = "017006";
    /**
     * Holds the code of the constant above plus one more.
     */
    public static final String[] CHANNLES_LENOVO = {"017006", "01000G"};

    /**
     * These arrays are empty, so a membership test against any of them finds no code.
     */
    public static final String[] NO_RECOMMENDER = new String[]{};

    public static final String[] LOGO_FAVORITE = new String[]{};

    public static final String[] SPECIAL_RECOMMEND_URL = new String[]{};

    public static final String[] SHARE_WEIBO_STATISTIC = new String[]{};

    public static final String CHANNEL_DOMOB = "01000X";
    public static final String DOMOB_APPID = "YOUR_DOMOB_APP_ID";

    /**
     * Two of the codes defined above.
     */
    public static final String[] INTERNATIONAL_CHANNEL = new String[]{CHANNEL_TOUCHPAL, CHANNEL_GOOGLE};

    /**
     * This is a regular expression rather than a code. It matches 012 followed by exactly three
     * digits or lowercase letters, so 012a5b matches but 012A5B does not.
     */
    public static final String CHANNEL_CHINATELE = "^(012[0-9a-z]{3})$";

    /**
     * Read from the given context's resources on each call.
     */
    public static String getChannelCode(Context context) {
        return context.getResources().getString(R.string.andes_channel_code);
    }


}
