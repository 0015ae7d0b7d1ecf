/*
 * Short-lived service whose onCreate initializes the engine and the model environment, then
 * broadcasts whether the app counts as foreground or background. Each start through onStartCommand
 * either binds the main-process UI responder to the micro call service, when the intent carries
 * the remote-restart action, or starts RService. Every start ends with stopSelf, so the setup and
 * state broadcast in onCreate run again each time the service is created anew. startTService is
 * the static entry point that builds the intent with an optional action and bundle.
 */
package com.daltedex.andes;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.engine.MainProcessUIResponder;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.update.AppUpdaterNew;
import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.andes.utils.TextUtils;

public class TService extends Service {

    public static final String EXTRA_TSERVICE_BUNDLE = "bundle";
    public static final String ACTION_REMOTE_PROCESS_RESTART = "com.daltedex.andes.tservice.remote_process_restart";

    private static final String TAG = "TService";

    @Override
    public IBinder onBind(Intent intent) {
        TLog.d(TAG, String.format("onBind, intent = [%s]", intent));
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        TLog.d(TAG, "onCreate");
        super.onCreate();

        TEngine.getInst();
        ModelManager.setupEnvironment();

        checkAppState();
    }

    @Override
    public void onDestroy() {
        TLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        TLog.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    /**
     * A null or empty action leaves the intent without one, so onStartCommand takes the branch
     * that starts RService. A null bundle adds no extra.
     */
    public static void startTService(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(context, TService.class);
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        if (bundle != null) {
            intent.putExtra(EXTRA_TSERVICE_BUNDLE, bundle);
        }
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TLog.d(TAG, String.format("onStartCommand: intent = [%s], flags = [%d], startId = [%d]", intent, flags, startId));

        // A null intent skips both branches and only reaches stopSelf.
        if (intent != null) {
            String action = intent.getAction();

            // RemoteProcess本次启动由主进程通知
            if (ACTION_REMOTE_PROCESS_RESTART.equals(action)) {
                MainProcessUIResponder.getInst().bindToMicroCallService();
            } else {
                Intent i = new Intent(getApplicationContext(), RService.class);
                startService(i);
            }
        }
        // Runs for every start so the service does not stay alive after handing work off.
        // START_STICKY only affects what the system does if the process is killed.
        stopSelf();
        return START_STICKY;
    }

    private void checkAppState() {
        TLog.d(TAG, "checkAppState");
        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        //app is in front
        if (PackageUtil.isAndesAtTop()
                && manager.isScreenOn()
                && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
            Intent it = new Intent("com.daltedex.andes.app.action.move_foreground");
            sendBroadcast(it);
        } else {
            // The updater is called only in the background branch, before the move_background
            // broadcast is sent.
            AppUpdaterNew.getInst().downBackgroundWifi(this);

            Intent it = new Intent("com.daltedex.andes.app.action.move_background");
            sendBroadcast(it);
        }
    }

}
