/*
 * Runs as a sticky started service that schedules periodic checks. onCreate touches the TEngine
 * instance, arms an hourly broadcast alarm after a 12 second delay and starts logging to a file.
 * Each onStartCommand re-enables the TServiceAutoStarter receiver if it is disabled and returns
 * START_STICKY, so the system recreates the service after killing it. onDestroy cancels both the
 * delayed post and the alarm through the shared mPendingIntent field.
 */
package com.daltedex.andes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.daltedex.andes.listener.TServiceAutoStarter;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.tools.debug.Logcat;
import com.daltedex.andes.tools.debug.TLog;

public class RService extends Service
{
    private static final String TAG = "RService";

    /**
     * Set only inside the delayed runnable, so it stays null if the service is destroyed within
     * the first 12 seconds.
     */
    private PendingIntent mPendingIntent;

    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        TLog.d(TAG, "onCreate");
        TEngine.getInst();
        setupRegularCheckAlarm(getApplicationContext());
        Logcat.startLogToFile();
    }

    /**
     * After 12000 ms, sets an inexact repeating RTC alarm that broadcasts the regular-check action
     * about every 3600000 ms (one hour) starting now, then sends the same broadcast once right
     * away. Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so a
     * recreated service replaces the alarm rather than adding a second one.
     */
    private void setupRegularCheckAlarm(final Context context) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                final Intent intent = new Intent("com.daltedex.andes.action.regualar_check");
                mPendingIntent = PendingIntent.getBroadcast(context, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 3600000L, mPendingIntent);
                sendBroadcast(intent);
            }
        }, 12000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TLog.d(TAG, "onDestroy");
        // Removing pending posts first stops the runnable from arming a new alarm after the
        // service is gone.
        mHandler.removeCallbacksAndMessages(null);
        final AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (mPendingIntent != null) {
            am.cancel(mPendingIntent);
        }
        mPendingIntent = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        TLog.d(TAG, "onLowMemory");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TLog.d(TAG, "onStartCommand: intent = " + intent + ", flags = " + flags + ", startIds = " + startId);
        checkComponentStatus();
        return START_STICKY;
    }

    /**
     * Only a setting of exactly DISABLED is changed, so the default state is left alone.
     * DONT_KILL_APP keeps this process running while the change takes effect.
     */
    private void checkComponentStatus() {
        ComponentName bootStartReceiver = new ComponentName(getApplicationContext(), TServiceAutoStarter.class);
        boolean isComponentDisabled = (getPackageManager().getComponentEnabledSetting(bootStartReceiver) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        if (isComponentDisabled) {
            getPackageManager().setComponentEnabledSetting(bootStartReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            return;
        }
    }
}
