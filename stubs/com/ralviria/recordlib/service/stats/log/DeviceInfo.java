// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the device the stream logs are made on, and the stream id taken from the push URL.
package com.ralviria.recordlib.service.stats.log;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class DeviceInfo {
    private static final DeviceInfo sInstance = new DeviceInfo();

    final String mModel = Build.MODEL;
    final String mOsVersion = Build.VERSION.RELEASE;

    public static DeviceInfo getInstance() {
        return sInstance;
    }

    /** The stream's name: the last path segment of the push URL, or null without one. */
    public static String getActionId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return Uri.parse(url).getLastPathSegment();
    }
}
