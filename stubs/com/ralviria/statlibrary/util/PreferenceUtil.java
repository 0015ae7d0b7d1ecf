// Stand-in for the streaming library's statistics preferences (com.ralviria.statlibrary is served by
// no registry): the stream log interval, kept in the app's preferences.
package com.ralviria.statlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static final String PREFS = "ksy_stat_prefs";
    private static final String KEY_INTERVAL = "log_interval_ms";
    private static final int DEFAULT_INTERVAL_MS = 5000;
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getIntervalTime() {
        return sPrefs == null ? DEFAULT_INTERVAL_MS : sPrefs.getInt(KEY_INTERVAL, DEFAULT_INTERVAL_MS);
    }
}
