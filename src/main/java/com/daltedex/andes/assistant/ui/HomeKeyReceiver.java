/*
 * Turns close-system-dialogs broadcasts into key callbacks. The intent's "reason" extra picks
 * pressHomeKey for "homekey" or pressRecentAppKey for "recentapps". Any other or missing reason is
 * ignored, as is every broadcast when the callback is null. Both activities in this package
 * register it in onResume and unregister it in onDestroy.
 */
package com.daltedex.andes.assistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.tools.debug.TLog;

public class HomeKeyReceiver extends BroadcastReceiver {

    private final String SYSTEM_REASON = "reason";
    private final String SYSTEM_HOME_KEY = "homekey";
    private final String SYSTEM_RECENT_APPS = "recentapps";
    private final String TAG = "HomeKeyReceiver";

    /**
     * May be null; each call site checks before invoking it.
     */
    private IHomeKeyCallback  mHomeKeyCallback;

    public HomeKeyReceiver(IHomeKeyCallback  callback) {

        mHomeKeyCallback  = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ( action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {

            String reason = intent.getStringExtra(SYSTEM_REASON);
            // Broadcasts without a reason extra are dropped here.
            if ( reason != null ) {

                if (reason.equals(SYSTEM_HOME_KEY)) {

                    TLog.i(TAG, "home key");
                    if( mHomeKeyCallback != null ) {
                        mHomeKeyCallback.pressHomeKey();
                    }
                } else if (reason.equals(SYSTEM_RECENT_APPS)) {

                    TLog.i(TAG, "app key");
                    if( mHomeKeyCallback != null ) {
                        mHomeKeyCallback.pressRecentAppKey();
                    }
                }
            }
        }
    }
}
