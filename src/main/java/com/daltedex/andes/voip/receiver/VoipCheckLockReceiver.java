/*
 * Keeps the CPU awake for a short time when its broadcast arrives. It takes a partial wake lock,
 * asks the call service to start with a CPU-acquired action, and posts a delayed task that
 * releases the lock.
 */
package com.daltedex.andes.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.util.LogUtil;

public class VoipCheckLockReceiver extends BroadcastReceiver {

    public static final String CHECK_ACTION = "com.daltedex.andes.voip.action.checklock";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The 1000 ms is how long the lock is held before the delayed release runs.
        acquireCpu(context, 1000);
    }

    public static void acquireCpu(Context ctx, int timeDuration) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Keep alive wake lock");
        LogUtil.d("VOIPENGINE", "wakup VoipCheckLockReceiver acquire");
        mWakeLock.acquire();

        MicroCallService.startVoipService(ctx, "com.daltedex.andes.voip.action.MICROCALL_CPU_ACQUIRED", null);
        // The Handler uses the calling thread's Looper, so acquireCpu must be called on a thread
        // that has one, such as the main thread in onReceive.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // The isHeld check avoids calling release on a lock that is no longer held, which
                // would throw.
                if (mWakeLock.isHeld()) {
                    LogUtil.d("VOIPENGINE", "wakup VoipCheckLockReceiver release");
                    mWakeLock.release();
                }
            }
        };

        handler.postDelayed(r, timeDuration);
    }
}
