/*
 * Sticky service that on each start either sets up the environment and VoIP service, or, for the
 * package's SOCKET_SETUP action, connects the native looop if LooopLA is initialized and otherwise
 * initializes it with the VoIP service's assist; the WRITE_READY action is only logged.
 */
package com.daltedex.andes.looop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.looop.LooopLA;

public class LooopLAService extends Service {
    private static final String TAG = "LooopLAService";

    private static final String WRITE_POSTFIX = ".LOOOP.WRITE_READY";
    private static final String POSTFIX = ".LOOOP.SOCKET_SETUP";

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (!ModelManager.isEnvironmentSetup()) {
            TLog.i(TAG, "Not initialized, need start voip service!");
            ModelManager.setupEnvironment();
            ModelManager.getInst().startVoipService();
        } else if (intent != null && (getPackageName() + POSTFIX).equals(intent.getAction())) {
            TLog.i(TAG, "connect native looop");
            if (LooopLA.isInitialized()) {
                LooopLA.connectNativeLooop();
            } else {
                LooopLA.init(MicroCallService.getAssist());
            }
        } else if (intent != null && (getPackageName() + WRITE_POSTFIX).equals(intent.getAction
                ())) {
            TLog.i(TAG, "receive WRITE READY");
        }
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which the null checks above handle.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding returns no interface.
        return null;
    }
}
