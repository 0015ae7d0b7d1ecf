/*
 * Drives the system vibrator through one lazily created instance that posts a single shared
 * runnable on a main-looper handler. startVibrate first calls stopVibrate, then sets the
 * runnable's type and posts it. RING keeps reposting itself, while QUICK_VIBRATE and RING_SAMPLE
 * give one pulse whose length comes from a preference. stopVibrate removes any pending post and
 * cancels the vibrator, which is the only way to end a RING cycle.
 */
package com.daltedex.andes.tools.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.walkietalkie.R;

public class VibrateManager {

    private static VibrateManager mInstance = null;
    private Vibrator mVibrator = null;
    private VibrateRunnable mVibrateRunnable = null;
    private Handler mHandler = null;
    private static int VIBRATE_DURATION_RINGING = 1000;

    public static VibrateManager getInst() {
        if (null == mInstance) {
            mInstance = new VibrateManager();
        }
        return mInstance;
    }

    private VibrateManager() {
        mVibrator = (Vibrator) TPApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        mVibrateRunnable = new VibrateRunnable();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null or NONE type returns without stopping a vibration that is already running.
     */
    public void startVibrate(VibrateType vibrateType) {
        if (vibrateType == null || vibrateType == VibrateType.NONE) {
            return;
        }

        stopVibrate();
        mVibrateRunnable.setVibrateType(vibrateType);
        mHandler.post(mVibrateRunnable);
    }

    public void stopVibrate() {
        mHandler.removeCallbacks(mVibrateRunnable);
        mVibrator.cancel();
    }

    /**
     * Maps the vibrate_setting preference to milliseconds: 0, 1, 2 and 3 give 0, 50, 100 and 150,
     * and any other value gives 100.
     */
    private int getShortVibrateDuration() {
        int res = PrefUtil.getKeyIntRes("vibrate_setting", R.integer.pref_vibrate_default);
        switch(res) {
            case 0:
                return 0;
            case 1:
                return 50;
            case 2:
                return 100;
            case 3:
                return 150;
        }
        return 100;
    }

    private class VibrateRunnable implements Runnable {
        private VibrateType mVibrateType;

        @Override
        public void run() {
            if (mVibrateType == VibrateType.RING) {
                mVibrator.vibrate(VIBRATE_DURATION_RINGING);
                // Vibrates for 1000 ms and reposts after 2000 ms, so each cycle is one second on
                // and one second off.
                mHandler.postDelayed(this, VIBRATE_DURATION_RINGING + 1000);
            } else if (mVibrateType == VibrateType.QUICK_VIBRATE) {
                mVibrator.vibrate(getShortVibrateDuration());
            } else if (mVibrateType == VibrateType.RING_SAMPLE) {
                mVibrator.vibrate(getShortVibrateDuration());
            }
        }

        public void setVibrateType(VibrateType vibrateType) {
            mVibrateType = vibrateType;
        }
    }

    public enum VibrateType {
        NONE,
        QUICK_VIBRATE,
        RING,
        RING_SAMPLE
    }
}
