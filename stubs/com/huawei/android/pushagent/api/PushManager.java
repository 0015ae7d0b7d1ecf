// Stand-in for the pre-HMS Huawei push SDK (no registry serves it). The push service is absent: a
// token request is accepted and no token ever arrives.
package com.huawei.android.pushagent.api;

import android.content.Context;

public class PushManager {

    public static void requestToken(Context context) {
    }

    public static void enableReceiveNormalMsg(Context context, boolean enable) {
    }
}
