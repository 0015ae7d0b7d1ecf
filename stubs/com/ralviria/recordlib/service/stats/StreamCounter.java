// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// counts the streams this device has started (kept in the app's preferences).
package com.ralviria.recordlib.service.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralviria.recordlib.service.stats.log.DeviceInfo;

public class StreamCounter {
    private static final String PREFS = "ksy_stream_counter";
    private static final String KEY_COUNT = "stream_count";
    private final Context mContext;

    public StreamCounter(Context context, DeviceInfo deviceInfo) {
        mContext = context;
    }

    public void start() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_COUNT, prefs.getInt(KEY_COUNT, 0) + 1).apply();
    }
}
