// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the device description handed to the native streamer.
package com.ralviria.recordlib.service.stats.info;

import android.os.Build;

public class DeviceInfo {

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
