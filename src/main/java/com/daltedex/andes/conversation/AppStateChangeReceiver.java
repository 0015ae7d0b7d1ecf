/*
 * Receives app background and foreground broadcasts and forwards each one to AppStateManager. Any
 * other action is ignored.
 */
package com.daltedex.andes.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.actionmanager.AppStateManager;
import com.daltedex.andes.actionmanager.ModelManager;

public class AppStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The environment is set up on every broadcast before the action is checked, including
        // broadcasts that match neither constant.
        ModelManager.setupEnvironment();
        String action = intent.getAction();
        // The constant is on the left of equals(), so a null action simply matches nothing.
        if (ACTION_MOVE_MOVE_BACKGROUND.equals(action)) {
            AppStateManager.getInst().respondAppMoveToBackground();
        } else if (ACTION_MOVE_MOVE_FOREGROUND.equals(action)) {
            AppStateManager.getInst().respondAppMoveToForeground();
        }
    }
    public static final String ACTION_MOVE_MOVE_BACKGROUND = "com.daltedex.andes.app.action.move_background";
    public static final String ACTION_MOVE_MOVE_FOREGROUND = "com.daltedex.andes.app.action.move_foreground";
    public static final String ACTION_EXTRA = "normalized_number";
}
