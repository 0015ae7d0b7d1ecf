package com.daltedex.andes.presentation;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.tools.debug.TLog;

/**
 * The presentation system's calls back into the app: its messages are ready (run the waiting tasks,
 * refresh the toolbar banners), or a status bar presentation is to be taken down.
 */
public class ActionCallbackReceiver extends BroadcastReceiver {
    private static final String TAG = "ActionCallbackReceiver";
    public static final String TOAST_ID = "toast_id";
    public static final String ACTION_MESSAGE_READY = "com.daltedex.presentation.action.MESSAGE_READY";
    public static final String ACTION_CANCEL_STATUSBAR = "com.daltedex.presentation.cancel.STATUSBAR";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        TLog.d(TAG, "onReceive: %s", action);
        if (ACTION_MESSAGE_READY.equals(action)) {
            if (PresentationClient.isInitialized()) {
                PresentationClient.getInstance().onMessageReady();
                PresentationClient.getInstance().updateToolbarToast();
            }
        } else if (ACTION_CANCEL_STATUSBAR.equals(action)) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(intent.getStringExtra(TOAST_ID), 0);
        }
    }
}
