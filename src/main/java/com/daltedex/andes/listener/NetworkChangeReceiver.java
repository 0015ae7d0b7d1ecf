/*
 * Responds to a connectivity broadcast only while the network is available. It refreshes contacts,
 * and on a separate thread it activates when no stored cookie exists.
 */
package com.daltedex.andes.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.tools.Activator;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

  private static final String TAG = "NetworkChangeReceiver";

  public NetworkChangeReceiver() {
		super();
	}

	@Override
  public void onReceive(Context context, Intent intent) {
    if (NetworkUtil.isNetworkAvailable()) {
      TLog.d(TAG, "intent = " + intent);
      // Activation runs on its own thread, so onReceive returns without waiting for it, and the
      // contact update below starts at once.
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Activation is attempted only while the cookie preference is missing or empty. Once it
          // holds a value, later broadcasts skip this step.
          if (TextUtils.isEmpty(PrefEssentialUtil.getKeyString("seattle_tp_cookie", null))) {
            Activator.activate(false);
          }
        }
      }).start();
      ContactManager.getInst().update(false);
    }
  }
}
