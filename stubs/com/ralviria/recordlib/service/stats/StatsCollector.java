// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// takes the events the native streamer posts, and logs them.
package com.ralviria.recordlib.service.stats;

import android.util.Log;

public class StatsCollector {
    private static final String TAG = "StatsCollector";
    private static final StatsCollector sInstance = new StatsCollector();

    public static StatsCollector getInstance() {
        return sInstance;
    }

    public void record(int what, int arg1, int arg2, String msg) {
        Log.d(TAG, "event " + what + " " + arg1 + " " + arg2 + " " + msg);
    }
}
