package com.daltedex.presentation.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Checks for a new presentation config on the update alarm and when the network comes back. */
public class PresentationServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PresentationSystem system = PresentationSystem.getInstance();
        if (system != null) {
            system.update();
        }
    }
}
