/*
 * Sends a badge-count broadcast naming the app's launcher activity, found through the package
 * manager; launchers that do not listen for it ignore it.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.TPApplication;

/**
 * The count on the launcher icon, told to launchers that take the badge-count broadcast.
 */
public class IconBadgeUtil {

    public static void setBadge(int count) {
        Context context = TPApplication.getAppContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity there is no icon class to name, so nothing is sent.
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
