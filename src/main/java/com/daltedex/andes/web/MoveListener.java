/*
 * Forwards accelerometer readings to one OnMoveListener, throttled to at most one delivery per
 * UPDATE_INTERVAL_TIME milliseconds. start looks up the default accelerometer and registers this
 * object with the SensorManager, and stop unregisters it. onSensorChanged drops any event that
 * arrives too soon after the last one it passed on.
 */
package com.daltedex.andes.web;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.daltedex.andes.tools.debug.TLog;

public class MoveListener  implements SensorEventListener {
    static final int UPDATE_INTERVAL_TIME = 200; // 200毫秒
    static final int MOVE_TYPE_ACCELER = 0;
    static final int MOVE_TYPE_ROTATION = 1;

    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private long mLastUpdateTime;
    private OnMoveListener mMoveListener;
    public interface OnMoveListener{
        void onMove(float x,float y,float z);
    }

    public MoveListener(Context context){
        mContext = context;
        mLastUpdateTime = 0;
    }

    public void start(){
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // Without an accelerometer mSensor stays null, nothing is registered and no callbacks
        // arrive.
        if (mSensor != null) {
            try {
                mSensorManager.registerListener(MoveListener.this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void stop(){
        if (mSensorManager != null) {
            // unregisterListener(this) removes this listener from every sensor it was registered
            // for.
            mSensorManager.unregisterListener(this);
        }
    }

    public void setOnMoveListener(OnMoveListener listener){
        this.mMoveListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        long currentUpdateTime = System.currentTimeMillis();
        // Example: after a delivery at 1000 ms, an event at 1150 ms is dropped (150 < 200) and one
        // at 1200 ms goes through.
        if (currentUpdateTime - mLastUpdateTime < UPDATE_INTERVAL_TIME)
            return;

        // Accelerometer values are accelerations in m/s² along the device's x, y and z axes,
        // gravity included.
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        if (mMoveListener != null){
            TLog.i("MoveListener","onMove:" + x + "," + y + "," + z);
            mMoveListener.onMove(x,y,z);
        }
        // Advanced even when no listener is set, so the throttle runs whether or not anyone
        // receives the values.
        mLastUpdateTime = currentUpdateTime;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
