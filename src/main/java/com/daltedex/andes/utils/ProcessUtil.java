/*
 * Finds which of the app's processes the code is running in by matching this process's pid against
 * the ActivityManager's list of running app processes. The name is looked up on the first call and
 * cached in a static field, so isMainProcess and isRemoteProcess compare fixed process names
 * against the cached value after that.
 */
package com.daltedex.andes.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.daltedex.andes.TPApplication;

public class ProcessUtil {

    private final static String TAG = ProcessUtil.class.getSimpleName();

    /**
     * Stays null until a scan finds an entry with this pid; if no entry matches, every call
     * repeats the scan and returns null.
     */
    private static String sCurrentProcessName = null;

    /**
     * 是否是主进程
     */
    public static boolean isMainProcess() {
        return "com.daltedex.walkietalkie".equals(getCurProcessName());
    }

    /**
     * 是否是远程进程
     */
    public static boolean isRemoteProcess() {
        return "com.daltedex.walkietalkie:andesremote".equals(getCurProcessName());
    }

    public static String getCurProcessName() {
        if (sCurrentProcessName == null) {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = getActivityManager();
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    sCurrentProcessName = appProcess.processName;
                }
            }
        }
        return sCurrentProcessName;
    }

    public static String getTopProcessName() {
        ActivityManager mActivityManager = getActivityManager();
        // Takes the name of whichever entry the system lists first in the running-process list.
        ActivityManager.RunningAppProcessInfo appProcess = mActivityManager.getRunningAppProcesses().get(0);
        return appProcess.processName;
    }

    public static int getCurrentProcessId() {
        return android.os.Process.myPid();
    }

    private static ActivityManager getActivityManager() {
        return (ActivityManager) TPApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

}
