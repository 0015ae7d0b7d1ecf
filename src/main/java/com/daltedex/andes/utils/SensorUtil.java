/*
 * Drives talk from a shake-then-raise gesture. An accelerometer spike past 14.5 on any axis arms a
 * flag for 2.5 seconds. While the flag is armed, a proximity reading of 0 applies talk to the
 * first entry of the current talking list, and a non-zero reading releases it and disarms the
 * flag. All state is static and shared. Register and unregister are guarded by sRegisterAdded, so
 * repeated calls add or remove the listeners at most once.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.tools.debug.TLog;

public class SensorUtil {

    public static boolean sIsScreenOn;

    private static boolean sRegisterAdded = false;
    /**
     * The armed flag. A shake sets it, and it is cleared by the 2.5 s timeout or by the proximity
     * sensor reading far.
     */
    private static boolean sAccelerometerChecked = false;

    /**
     * Compared against each axis separately, in m/s². Gravity alone, about 9.8, stays below it, so
     * a phone at rest never arms.
     */
    private static final float ACCELEROMETER_STANDARD = (float) 14.5;

    /**
     * Created at class load with the no-argument constructor, so it binds to the Looper of the
     * thread that first touches this class.
     */
    private static Handler mHandler = new Handler();

    // Near proximity after a recent shake starts talking; moving away again releases the talk.
    private static SensorEventListener proximitySensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

                float x = event.values[0];
                SensorManager sManager = (SensorManager)TPApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);

                // Reading 0 means near. Cancelling the timeout keeps the flag armed while the
                // phone stays close.
                if (x == 0 && sAccelerometerChecked) {
                    mHandler.removeCallbacks(runnable);
                    sAccelerometerChecked = true;
                    // An empty list starts no talk, but the flag stays armed.
                    if (FlowWindowModelManager.getInst().getCurrentTalkingList().size() > 0) {
                        TLog.i(SensorUtil.class, "sensor apply talk");
                        FlowWindowModelManager.getInst().applyTalk(FlowWindowModelManager.getInst().getCurrentTalkingList().get(0));
                    }
                } else if (x != 0 && sAccelerometerChecked) {
                    if (FlowWindowModelManager.getInst().getCurrentTalkingList().size() > 0) {
                        FlowWindowModelManager.getInst().releaseTalk(FlowWindowModelManager.getInst().getCurrentTalkingList().get(0));
                        TLog.i(SensorUtil.class, "sensor release talk");
                    }
                    sAccelerometerChecked = false;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    private static SensorEventListener accelerometerSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] values = event.values;
                float x = values[0];
                float y = values[1];
                float z = values[2];

                // Example: (0, 9.8, 15) arms on z. (10, 10, 0) does not arm, even though its
                // magnitude is about 14.1, because no single axis exceeds 14.5.
                if (Math.abs(x) > ACCELEROMETER_STANDARD || Math.abs(y) > ACCELEROMETER_STANDARD || Math.abs(z) > ACCELEROMETER_STANDARD) {
                    sAccelerometerChecked = true;
                    // Remove-then-post restarts the 2.5 s window on each further spike, instead of
                    // queuing several timeouts.
                    mHandler.removeCallbacks(runnable);
                    mHandler.postDelayed(runnable, 2500);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    public static void registerLightSensor() {
        if (!sRegisterAdded) {
            SensorManager sm = (SensorManager)TPApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            sm.registerListener(proximitySensorEventListener, sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);
            sm.registerListener(accelerometerSensorEventListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            // Prevents a second register call from adding the same listeners twice.
            sRegisterAdded = true;
        }
    }

    public static void unregisterLightSensor() {
        if (sRegisterAdded) {
            SensorManager sm = (SensorManager)TPApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(proximitySensorEventListener);
            sm.unregisterListener(accelerometerSensorEventListener);
            sRegisterAdded = false;
        }
    }

    /**
     * The timeout disarms the gesture if no near reading arrives in time.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            sAccelerometerChecked = false;
        }
    };
}
