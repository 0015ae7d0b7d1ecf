/*
 * Handles the periodic check broadcast. It starts a background thread for work limited to once a
 * day, gated by a timestamp stored under DAILY_CHECK. Then, on the calling thread, it records a
 * friend-count statistic, broadcasts an upload-log request within this package, and may push a
 * new-friend notification.
 */
package com.daltedex.andes.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.tools.debug.Logcat;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.PushMessageUtil;
import com.daltedex.andes.voip.util.LogUtil;
import com.raizlabs.android.dbflow.config.BaseDatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.Calendar;
import java.util.List;

/**
 * AlarmManager callback doing the regular check job
 * businesses stored in this class
 * 1. download sound configs
 * 2. update proxy address
 * 3. upload log file
 */
public class RegularCheckListener extends BroadcastReceiver {

  private static final String TAG = "RegularCheckListener";
  public static final String REGULAR_CHECK = "com.daltedex.andes.action.regualar_check";
  public static final String DAILY_CHECK = "DAILY_CHECK";

  @Override
  public void onReceive(Context context, Intent intent) {
    ModelManager.setupEnvironment();
    String action = intent.getAction();
    TLog.d(TAG, "onReceive: action = " + action);
    if (REGULAR_CHECK.equals(action)) {
      // Only the daily work runs off the main thread. The other three steps run synchronously in
      // onReceive and do not wait for it.
      new Thread(new Runnable() {
        @Override
        public void run() {
          doDailyCheckTask();
        }
      }).start();
      collectAndesFriendCount();
      processPresentation(context);
      newerPushNotify();
    }
  }

  /**
   * here do some things daily
   */
  private void doDailyCheckTask() {
    long current = System.currentTimeMillis();
    long last = PrefUtil.getKeyLong(DAILY_CHECK, 0L);
    // More than one full day must have passed since the stored time, and with the default of 0 the
    // first run always proceeds. Example: if the last run was at 08:00 yesterday and it is now
    // 08:00 today, exactly one day has passed, so the work is skipped until a later broadcast.
    if (current - last > DateUtils.DAY_IN_MILLIS) {
      TLog.d(TAG, "doDailyCheckTask");
      LogUtil.transferLogFile();
      Logcat.transferLogFile();
      AliyunUtil.downloadSoundConfig();
      NetworkUtil.updateProxyAddressIfNeeded();
      // The timestamp is written only after all four tasks return, so an exception from any of
      // them leaves it unchanged and the work is tried again on the next broadcast.
      PrefUtil.setKey(DAILY_CHECK, System.currentTimeMillis());
    }
  }

  private void collectAndesFriendCount() {
    BaseDatabaseDefinition definition = FlowManager.getDatabase("andes");
    // Queries only when the database knows the UserMetaInfo model, and a null query result is
    // recorded as a count of 0.
    if (definition.getModelClassForName(UserMetaInfo.class.getName()) != null) {
      List<UserMetaInfo> persons = SQLite.select().distinct().from(UserMetaInfo.class).queryList();
      UsageUtils.record("/STATISTIC/ACTIVE_INDEX/", "ANDES_FRIENDS_INFO", (persons == null) ? 0L : persons.size());
    }
  }

  private void processPresentation(Context context) {
    Intent intent = new Intent("com.daltedex.walkietalkie.action.UPLOAD_LOG");
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  private void newerPushNotify() {
    Calendar calendar = Calendar.getInstance();
    // Notifications go out only from 08:00 local time until midnight, so earlier broadcasts skip
    // them.
    if (calendar.get(Calendar.HOUR_OF_DAY) >= 8){
      String[] newerIds = ContactManager.getInst().getNewFriendForPush();
      if (newerIds != null && newerIds.length > 0) {
        PushMessageUtil.notifyNewFriendCome(newerIds);
      }
    }
  }
}
