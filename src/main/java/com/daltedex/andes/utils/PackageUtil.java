package com.daltedex.andes.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.daltedex.andes.TPApplication;

import java.util.List;

/**
 * Installed packages, the app's place on screen and its permissions.
 */
public class PackageUtil {
    /** Security-centre packages of OPPO ROMs (old and new), in the order of the guide's activity names. */
    public static final String[] OPPO_PERMISSION_SETTING_PACKAGE_NAMES = {"com.oppo.safe", "com.color.safecenter"};

    public static boolean isPackageInstalled(String packageName) {
        try {
            TPApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True while the app's main process is in the foreground. */
    public static boolean isAndesAtTop() {
        Context context = TPApplication.getAppContext();
        List<ActivityManager.RunningAppProcessInfo> processes = getActivityManager().getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** True when the activity of that class is at the top of the app's task. */
    public static boolean isTopActivity(String className) {
        List<ActivityManager.RunningTaskInfo> tasks = getActivityManager().getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName top = tasks.get(0).topActivity;
        return top != null && top.getClassName().equals(className);
    }

    public static boolean isAudioRecordPermissionDeny() {
        Context context = TPApplication.getAppContext();
        return context.checkPermission(Manifest.permission.RECORD_AUDIO, android.os.Process.myPid(),
                android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED;
    }

    private static ActivityManager getActivityManager() {
        return (ActivityManager) TPApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    }
}
