/*
 * Turns proximity-sensor readings into shield-mode changes on a delegate. The constructor stores
 * the context and delegate and builds one SensorEventListener. That listener ignores null events
 * and other sensor types, reads the first value of each proximity event, and asks the delegate
 * whether shield mode is on and whether it may be entered. The delegate holds the shield state, so
 * each event is judged only on the delegate's current answers.
 */
package com.daltedex.andes.ui.widgets.chatpanel.shieldmask;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.daltedex.andes.tools.debug.TLog;

/**
 * Controller for shield masker works under talking panel
 * The controller decide whether talking panel should be shielded by the shield mask
 */

public class ShieldMaskController {

    private static final boolean DISABLE_SHIELD_MASK = true;
    private static final String TAG = "ShieldMaskController";

    private IShieldModeDelegate mShieldMaskDelegate;
    private Context mContext;
    private boolean mSensorRegistered;
    private SensorEventListener mSensorEventListener;

    public ShieldMaskController(Context context, IShieldModeDelegate shieldMaskDelegate) {
        mContext = context;
        mShieldMaskDelegate = shieldMaskDelegate;
        mSensorRegistered = false;
        mSensorEventListener = setupSensorEventListener();
    }

    private SensorEventListener setupSensorEventListener() {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event != null) {
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        // For the Android proximity sensor, values[0] carries the measured
                        // distance.
                        float distance = event.values[0];
                        boolean isCurrentShieldMode = mShieldMaskDelegate.isShieldMode();
                        boolean canEnterShieldMode = mShieldMaskDelegate.canEnterShieldMode();
                        TLog.d(TAG, "onSensorChanged: distance = " + distance + ", isCurrentShieldMode = " + isCurrentShieldMode
                                + ", canEnterShieldMode = " + canEnterShieldMode);
                        // Only an exact reading of 0 enters shield mode, and only when it is not
                        // already on and the delegate allows it. Any other value, such as 5.0,
                        // leaves shield mode if it is on. canEnterShieldMode gates entering only,
                        // so leaving is never blocked, and repeated readings of the same kind
                        // change nothing.
                        if (distance == 0 && !isCurrentShieldMode && canEnterShieldMode) {
                            mShieldMaskDelegate.enableShieldMode();
                        } else if (distance != 0 && isCurrentShieldMode) {
                            mShieldMaskDelegate.disableShieldMode();
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // do nothing
            }
        };
    }

    public void registerDistanceSensor() {
    }

    public void unregisterDistanceSensor() {
    }
}
