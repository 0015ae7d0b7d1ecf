/*
 * Keeps one shared instance that posts and cancels download notifications through the system
 * NotificationManager, remembering posted ids so teardown can cancel them. DownloadManager's init
 * and destroy create and clear that instance. DownloadNotification gives each notification an id
 * from a static counter, offers empty updateTitle, run and cancel hooks, and builds broadcast
 * PendingIntents aimed at DownloadReceiver, which hands them back to DownloadManager.
 */
package com.daltedex.andes.net.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

import java.util.HashSet;

public class DownloadNotificationManager {

  private static final String TAG = "DownloadNotification";

  /**
   * Starts at 0 and is never reset by init or destory, so ids stay distinct across
   * re-initialisation within the process.
   */
  private static int sId = 0;
  private Context mContext;
  private NotificationManager mNotificationManager;
  /**
   * Ids posted through notify and not yet cancelled one by one.
   */
  private HashSet<Integer> mIds;
  private static DownloadNotificationManager sInst;

  private static int generateId() {
    return sId++;
  }

  static void init(Context context) {
    sInst = new DownloadNotificationManager(context);
  }

  public static DownloadNotificationManager getInst() {
    return sInst;
  }

  static void destory() {
    // Needs a prior init; a second call without one throws NullPointerException.
    sInst.removeAllNotification();
    sInst = null;
  }

  public DownloadNotificationManager(Context context) {
    mContext = context;
    mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    mIds = new HashSet<Integer>();
  }

  public void notify(DownloadNotification download) {
    if (download != null) {
      // Refreshes the title before posting so changes appear; posting an id already shown replaces
      // that notification.
      download.updateTitle();
      mNotificationManager.notify(download.id, download.notification);
      mIds.add(download.id);
    }
  }

  public void cancel(DownloadNotification download) {
    if (download != null) {
      TLog.i(TAG, "cancel: " + download.id);
      mNotificationManager.cancel(download.id);
      mIds.remove(download.id);
    }
  }

  public void removeAllNotification() {
    // Cancels every remembered id but leaves mIds as it is.
    for (int id : mIds) {
      mNotificationManager.cancel(id);
    }
  }

  public static class DownloadNotification {
    public static final int ACTION_RUN = 0;
    public static final int ACTION_CANCEL = 1;

    /**
     * Indexed by ACTION_RUN and ACTION_CANCEL; DownloadReceiver compares incoming actions with
     * these same strings.
     */
    public static final String[] ACTION_NOTIFICATION = {
        "com.daltedex.smartdialer.action.download_notification.run",
        "com.daltedex.smartdialer.action.download_notification.cancel"
    };

    public final int id;
    public final Notification notification;
    public RemoteViews mRemoteView;

    /**
     * Extra keys; DownloadReceiver reads them with the same literal names.
     */
    private static final String STATUS = "STATUS";
    private static final String APPID = "APPID";
    private static final String TYPE = "TYPE";

    public DownloadNotification() {
      id = generateId();
      notification = new Notification();
      notification.icon = R.drawable.notification_bar_app_icon;
    }

    public void updateTitle(){}

    public void run() {}

    public void cancel() {}

    protected PendingIntent getPendingIntent(int type, int action, int status){
      // Depends on sInst, so it only works between init and destory.
      Intent intent = new Intent(sInst.mContext, DownloadReceiver.class);
      intent.setAction(ACTION_NOTIFICATION[action]);
      intent.putExtra(TYPE, type);
      intent.putExtra(STATUS, status);
      // The notification id is the request code, so each notification keeps its own run and cancel
      // intents, and FLAG_UPDATE_CURRENT swaps in new extras for an existing one.
      PendingIntent pi = PendingIntent.getBroadcast(sInst.mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      return pi;
    }

    /**
     * Same as above plus the APPID extra; without it the receiver gets a null app id.
     */
    protected PendingIntent getPendingIntent(int type, int action, int status, String appId){
      Intent intent = new Intent(sInst.mContext, DownloadReceiver.class);
      intent.setAction(ACTION_NOTIFICATION[action]);
      intent.putExtra(TYPE, type);
      intent.putExtra(STATUS, status);
      intent.putExtra(APPID, appId);
      PendingIntent pi = PendingIntent.getBroadcast(sInst.mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      return pi;
    }
  }
}
