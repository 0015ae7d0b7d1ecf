// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the statistics module's set-up: the device and the session id the logs are made for. Uploading the
// statistics is a service that is not rebuilt.
package com.ralviria.recordlib.service.stats;

import android.content.Context;

import com.ralviria.recordlib.service.stats.log.DeviceInfo;

public class StatsManager {
    private static final StatsManager sInstance = new StatsManager();
    private Context mContext;
    private DeviceInfo mDeviceInfo;
    private String mSessionId;

    public static StatsManager getInstance() {
        return sInstance;
    }

    public void init(Context context, DeviceInfo deviceInfo, String sessionId) {
        mContext = context;
        mDeviceInfo = deviceInfo;
        mSessionId = sessionId;
    }
}
