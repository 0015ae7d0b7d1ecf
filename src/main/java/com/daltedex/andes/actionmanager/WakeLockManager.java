package com.daltedex.andes.actionmanager;

import android.content.Context;
import android.os.PowerManager;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;

public class WakeLockManager {
    private static final String TAG = "WakeLockManager";

    private static WakeLockManager sInstance;

    private PowerManager.WakeLock mWakeLock;

    public static synchronized WakeLockManager getInst() {
        if (sInstance == null) {
            sInstance = new WakeLockManager();
        }
        return sInstance;
    }

    private WakeLockManager() {
    }

    // lights the screen up and keeps it on until releaseWakeLock()
    @SuppressWarnings("deprecation")
    public synchronized void acquireForegroundLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) TPApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
            mWakeLock.setReferenceCounted(false);
        }
        if (!mWakeLock.isHeld()) {
            TLog.d(TAG, "acquireForegroundLock");
            mWakeLock.acquire();
        }
    }

    public synchronized void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            TLog.d(TAG, "releaseWakeLock");
            mWakeLock.release();
        }
    }
}
