/* Stand-in for the looop tunnel SDK's service: keeps the tunnel connected while it runs. */
package com.daltedex.looop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LooopService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LooopLA.isInitialized()) {
            LooopLA.connectNativeLooop();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
