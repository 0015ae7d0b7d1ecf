// Stand-in for the XG push SDK (no registry serves it). The push service is absent: registration is
// accepted and nothing is ever pushed.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

    public static void registerPush(Context context, String account) {
    }

    public static void unregisterPush(Context context) {
    }
}
