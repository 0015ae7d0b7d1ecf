// Stand-in for the Xiaomi push SDK (no registry serves it). The push service is absent: a
// registration is accepted and no token ever arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }
}
