/*
 * Starts TService after boot or on the app's own START_SERVICE broadcast, after first setting up
 * the environment and the engine singleton.
 */
package com.daltedex.andes.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.daltedex.andes.TService;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.tools.debug.TLog;

public class TServiceAutoStarter extends BroadcastReceiver {
    private static final String TAG = "TServiceAutoStarter";

    public static final String START_SERVICE = "com.daltedex.andes.START_SERVICE";

    public TServiceAutoStarter() {
        super();
    }

    public void onReceive(Context context, Intent intent) {
        ModelManager.setupEnvironment();
        // WHENEVER the engine is started
        TEngine.getInst();

        // Intents with a null or empty action stop here, after the environment and engine have
        // already been prepared.
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            String message = "TServiceAutoStarter";
            message += ", action: " + action;
            TLog.i(TAG, message);

            // Both actions lead to the same startService call, and repeated starts deliver further
            // start commands to the running service rather than creating a second instance.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || START_SERVICE.equals(action)) {
                context.startService(new Intent(context, TService.class));
            } else if (Intent.ACTION_SHUTDOWN.equals(action)) {

            }
        }
    }
}
