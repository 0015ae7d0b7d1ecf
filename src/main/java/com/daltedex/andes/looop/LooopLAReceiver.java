/*
 * Handles broadcasts for the looop layer: while the app environment is not set up it sets it up
 * and starts the VoIP service, whatever the action. Otherwise a connectivity change restarts the
 * VoIP service with a network-change action, screen on/off notifies an initialized LooopLA, and
 * the package's alarm action sends a throttled background keep-alive.
 */
package com.daltedex.andes.looop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.looop.LooopLA;

public class LooopLAReceiver extends BroadcastReceiver {
    private static final String TAG = "LooopLAReceiver";
    private static final String POSTFIX = ".LOOOP.SOCKET_SETUP";
    /**
     * 1000 * 60 * 4 = 240000 ms, four minutes.
     */
    private static final long BACKGROUND_ALIVE_INTERVAL = 1000 * 60 * 4;
    /**
     * Static, so the throttle holds across receiver instances in the process; 0 lets the first
     * alarm fire.
     */
    private static long sLastBackgroundAlive = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i(TAG, "receive broadcast: " + intent.getAction());
        if (!ModelManager.isEnvironmentSetup()) {
            Log.i(TAG, "Not initialized, need start voip service!");
            ModelManager.setupEnvironment();
            ModelManager.getInst().startVoipService();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "network changed");
            MicroCallService.startVoipService(context, "action.voip.network_change", null);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (LooopLA.isInitialized()) {

                LooopLA.sysStatusChanged();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            if (LooopLA.isInitialized()) {

                LooopLA.sysStatusChanged();
            }
        } else if ((context.getPackageName() + ".LOOOPLA.ALARM").equals(intent.getAction())) {
            if (LooopLA.isInitialized()) {

                long now = System.currentTimeMillis();
                // Last 1,000,000 and now 1,200,000 skips; now 1,250,000 fires. abs also fires
                // after a backwards clock jump past the interval.
                if (Math.abs(now - sLastBackgroundAlive) > BACKGROUND_ALIVE_INTERVAL) {
                    LooopLA.backgroundAlive();
                    sLastBackgroundAlive = now;
                }
            }
        }
    }
}
