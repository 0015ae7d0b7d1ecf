package com.daltedex.presentation.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.daltedex.noah.presentation.pigeon.GcmPigeonData;

/**
 * Takes the messages the GCM push service delivers (as the intent's extras) to the pigeon delivery.
 * GCM itself is not part of this build: nothing is pushed unless a sender starts this service.
 */
public class GcmPushListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent == null ? null : intent.getExtras();
        PresentationSystem system = PresentationSystem.getInstance();
        if (data != null && system != null) {
            system.getPigeonDelivery().onMessageReceived(new GcmPigeonData(data));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
