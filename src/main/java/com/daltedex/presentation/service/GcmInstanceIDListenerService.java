package com.daltedex.presentation.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hears that the GCM token changed and registers the new one. GCM itself is not part of this build. */
public class GcmInstanceIDListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("token_refreshed", false)) {
            startService(new Intent(this, RegistrationIntentService.class));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
