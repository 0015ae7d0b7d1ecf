/*
 * Forwards screen-off, screen-on and user-present broadcasts to ScreenStateManager after setting
 * up the environment, keeping ScreenStateUtil's screen flag in step.
 */
package com.daltedex.andes.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.ScreenStateManager;
import com.daltedex.andes.conversation.FlowWindowQuickSpeak;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ScreenStateUtil;

public class ScreenStateReceiver extends BroadcastReceiver {
  private static final String TAG = "ScreenStateReceiver";

  public ScreenStateReceiver() {
    super();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ModelManager.setupEnvironment();
    String action = intent.getAction();
    TLog.d(TAG, "onReceive: action = " + action);
    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
        // The flag is set before the manager is told, so anything the manager runs can read the
        // new screen state.
        ScreenStateUtil.setsSreenOn(false);
        ScreenStateManager.getInst().changeToScreenOff();
    } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
        ScreenStateUtil.setsSreenOn(true);
        ScreenStateManager.getInst().changeToScreenOn();
    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
        // On unlock the quick-speak key view is removed before the manager handles user presence,
        // and the screen flag is left unchanged here.
        FlowWindowQuickSpeak.getInst().removeKeyView();
        ScreenStateManager.getInst().changeToUserPresent();
    }
  }
}
