/*
 * Wraps Context registration of a BroadcastReceiver and records whether it is registered, so
 * unregisterReceiver reaches the Context only after a register call and further unregister calls
 * do nothing.
 */
package com.daltedex.andes.tools.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class SafeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set by a register call with non-null arguments and cleared by the matching unregister.
     */
    private boolean mIsRegistered = false;

    public void registerReceiver(Context context, IntentFilter filter) {
        if (context != null && filter != null) {
            context.registerReceiver(this, filter);
            mIsRegistered = true;
        }
    }

    public void unregisterReceiver(Context context) {
        if (context != null && mIsRegistered) {
            context.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }
}
