/*
 * Ignores the broadcast's contents and, on every delivery, starts MicroCallService with a
 * network-change action and no extra data.
 */
package com.daltedex.andes.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.voip.MicroCallService;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MicroCallService.startVoipService(context, "action.voip.network_change", null);
    }
}
