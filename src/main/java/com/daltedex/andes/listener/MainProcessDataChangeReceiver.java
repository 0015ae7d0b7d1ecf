/*
 * Routes app-defined broadcasts to the component each one concerns: a contact change triggers a
 * ContactManager update, and two toggle changes make ScreenStateUtil recheck its registrations.
 */
package com.daltedex.andes.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.utils.ScreenStateUtil;

public class MainProcessDataChangeReceiver extends BroadcastReceiver {
  public static final String ACTION_CONTACT_CHANGE = "com.daltedex.andes.system_contact_change";
  public static final String ACTION_SENSOR_MODE_CHANGE = "com.daltedex.andes_sensor_mode_change";
  public static final String ACTION_PAOPAO_ENABLE_CHANGE = "com.daltedex.andes_paopao_enable_change";
  public static final String ACTION_VOLUMN_MODE_CHANGE = "com.daltedex.andes_volumn_mode_change";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Each branch compares a constant with the intent's action, so a null action or any unlisted
    // one matches nothing and the broadcast has no effect.
    if (ACTION_CONTACT_CHANGE.equals(intent.getAction())) {
      // Passes false to update, the same call NetworkChangeReceiver makes when the network is
      // available.
      ContactManager.getInst().update(false);
    } else if (ACTION_SENSOR_MODE_CHANGE.equals(intent.getAction())) {
    } else if (ACTION_PAOPAO_ENABLE_CHANGE.equals(intent.getAction())) {
      ScreenStateUtil.checkPaoPao();
    } else if(ACTION_VOLUMN_MODE_CHANGE.equals(intent.getAction())) {
      ScreenStateUtil.checkVolumnUpRegister();
    }
  }
}
