/*
 * Receives the run and cancel broadcasts fired from download notifications and passes type, status
 * and app id to DownloadManager.processPendingIntent. Nothing happens when DownloadManager is not
 * initialized or the action matches neither string.
 */
package com.daltedex.andes.net.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.net.download.DownloadNotificationManager.DownloadNotification;
import com.daltedex.andes.tools.debug.TLog;

public class DownloadReceiver extends BroadcastReceiver {

  private static final String TAG = "SkinDownloadReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    TLog.i(TAG, intent.getAction());

    if(action.equals(DownloadNotification.ACTION_NOTIFICATION[DownloadNotification.ACTION_RUN])) {
      // Missing extras default to 0, and type 0 equals TYPE_IME, which processPendingIntent
      // ignores.
      int type = intent.getIntExtra("TYPE", 0);
      int status = intent.getIntExtra("STATUS", 0);
      String appId = intent.getStringExtra("APPID");
      // Checking first avoids getInstance's assertion when a notification is tapped before init or
      // after destroy.
      if (DownloadManager.isInitialized()) {
        DownloadManager.getInstance().processPendingIntent(type, DownloadNotification.ACTION_RUN, status, appId);
      }
    } else if (action.equals(DownloadNotification.ACTION_NOTIFICATION[DownloadNotification.ACTION_CANCEL])) {
      int type = intent.getIntExtra("TYPE", 0);
      int status = intent.getIntExtra("STATUS", 0);
      String appId = intent.getStringExtra("APPID");
      if (DownloadManager.isInitialized()) {
        DownloadManager.getInstance().processPendingIntent(type, DownloadNotification.ACTION_CANCEL, status, appId);
      }
    }
  }
}
