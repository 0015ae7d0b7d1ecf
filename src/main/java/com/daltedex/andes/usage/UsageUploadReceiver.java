package com.daltedex.andes.usage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Sends the waiting usage records when the app asks for the log upload (at start and in the hourly check). */
public class UsageUploadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UsageUtils.send();
    }
}
