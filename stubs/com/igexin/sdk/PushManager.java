// Stand-in for the Getui push SDK (no registry serves it). The push service is absent: it starts,
// and no client id is ever assigned.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager sInstance = new PushManager();

    public static PushManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
    }

    public void turnOnPush(Context context) {
    }

    public String getClientid(Context context) {
        return null;
    }
}
