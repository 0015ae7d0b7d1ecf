/*
 * Turns system and app-specific call broadcasts into one true/false call-state signal for
 * TPTelephonyManager. Outgoing calls and ringing report true, and an idle state reports false.
 */
package com.daltedex.andes.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.telephony.TPTelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * App-defined counterpart of the system phone-state action, handled the same way as that
     * action.
     */
    public static final String ACTION_PHONESTATE_EXTRA = "com.daltedex.smartdialer.action.PHONE_STATE";
    // the following two actions are declared by system.
    public static final String ACTION_PHONESTATE = "android.intent.action.PHONE_STATE";
    /**
     * Alternative phone-state action names, handled the same way as the standard one.
     */
    public static final String ACTION_PHONESTATE_2 = "android.intent.action.PHONE_STATE_2";
    public static final String ACTION_DUAL_PHONESTATE = "android.intent.action.DUAL_PHONE_STATE";
    public static final String ACTION_OUTGOING = "android.intent.action.NEW_OUTGOING_CALL";
    public static final String ACTION_OUTGOING_CALL = "com.daltedex.smartdialer.action.OUTGOING_CALL";
    public static final String ACTION_INCOMING_CALL = "com.daltedex.smartdialer.action.INCOMING_CALL";

    public PhoneStateReceiver() {
        super();
    }

    public void onReceive(Context context, Intent intent) {
        // Runs first, so TPTelephonyManager is reached only after the environment setup.
        ModelManager.setupEnvironment();
        String action = intent.getAction();
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)
                || ACTION_OUTGOING_CALL.equals(action)) {
            // outgoing call.
            TPTelephonyManager.getInst().onCallStateChanged(true);
        } else if (ACTION_PHONESTATE_EXTRA.equals(action) || ACTION_PHONESTATE.equals(action) || ACTION_PHONESTATE_2.equals(action)
                || ACTION_DUAL_PHONESTATE.equals(action) || ACTION_INCOMING_CALL.equals(action)) {
            // incoming call.
            String state = intent.getStringExtra("state");
            // Only RINGING and IDLE change the state. OFFHOOK or a missing state extra leaves it
            // as it is, so an answered call stays reported as true until IDLE arrives.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                TPTelephonyManager.getInst().onCallStateChanged(true);
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                TPTelephonyManager.getInst().onCallStateChanged(false);
            }
        }
    }
}
