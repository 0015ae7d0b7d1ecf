/*
 * Implements five permission actions for devices whose permission settings app may exist under one
 * of several package names. Most actions call getPermissionPackageIndex to find the first
 * installed package and use that index in the parallel activity-name arrays here. They start that
 * settings screen, then start OuterPermissionActivity with a guide layout under "viewstub_id". The
 * process-protection action uses a fixed settings activity instead, and the background action
 * opens this app's system details page. Each override runs the superclass version first.
 */
package com.daltedex.andes.permission;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class OppoPermissionGuideStrategy extends IPermissionGuideStrategy {
    /**
     * Parallel to PackageUtil.OPPO_PERMISSION_SETTING_PACKAGE_NAMES: entry i names the activity
     * inside package i. The order must match that list, and each array here needs an entry for
     * every index getPermissionPackageIndex can return.
     */
    public static final String[] OPPO_AUTOBOOT_ACTIVITY_NAMES = {
            "com.oppo.safe.permission.startup.StartupAppListActivity",
            "com.color.safecenter.permission.startup.StartupAppListActivity"
    };

    /**
     * Indexed the same way as OPPO_AUTOBOOT_ACTIVITY_NAMES; for example, index 1 pairs the second
     * settings package with the second name here.
     */
    public static final String[] OPPO_TRUST_APPLICATION_ACTIVITY_NAMES = {
            "com.oppo.safe.permission.PermissionSettingsActivity",
            "com.color.safecenter.permission.PermissionManagerActivity"
    };

    /**
     * Also aligned by index with the package list; index 0 additionally selects the first toast
     * guide layout in actionToastPermission.
     */
    public static final String[] OPPO_TOAST_ACTIVITY_NAMES = {
            "com.oppo.safe.permission.PermissionTopActivity",
            "com.color.safecenter.SecureSafeMainActivity"
    };

    public OppoPermissionGuideStrategy(Context context) {
        super(context);
    }

    @Override
    protected void actionTrustApplicationPermission() {
        super.actionTrustApplicationPermission();

        try {
            int startupIndex = getPermissionPackageIndex();
            // When no listed settings package is installed, the method returns after the
            // superclass call and opens nothing.
            if (startupIndex < 0) return;
            Intent sysIntent = new Intent();
            sysIntent.setClassName(PackageUtil.OPPO_PERMISSION_SETTING_PACKAGE_NAMES[startupIndex], OPPO_TRUST_APPLICATION_ACTIVITY_NAMES[startupIndex]);
            mContext.startActivity(sysIntent);

            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.scr_oppo_permission_backgroundprotect_guide);
            mContext.startActivity(guideIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void actionProcessProtect() {
        super.actionProcessProtect();
        try {
            Intent sysIntent = new Intent();
            // Uses a fixed package and class, independent of getPermissionPackageIndex, so this
            // action is tried even when no listed package is installed.
            sysIntent.setClassName("com.color.safecenter", "com.color.powermanager.settings.PowerMgrSettingsActivity");
            mContext.startActivity(sysIntent);

            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.scr_oppo_process_protect_guide);
            mContext.startActivity(guideIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void actionAutoBootPermission() {
        super.actionAutoBootPermission();
        try {
            int startupIndex = getPermissionPackageIndex();
            if (startupIndex < 0) return;
            Intent sysIntent = new Intent();
            sysIntent.setClassName(PackageUtil.OPPO_PERMISSION_SETTING_PACKAGE_NAMES[startupIndex], OPPO_AUTOBOOT_ACTIVITY_NAMES[startupIndex]);
            mContext.startActivity(sysIntent);

            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.scr_oppo_auto_startup_setting_guide);
            mContext.startActivity(guideIntent);
        } catch (ActivityNotFoundException ignore) {
            Intent sysIntent = new Intent();
            sysIntent.setClassName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupManagerActivity");
            mContext.startActivity(sysIntent);
        }
    }

    @Override
    protected void actionToastPermission() {
        super.actionToastPermission();

        // No try block here, so an ActivityNotFoundException from either start reaches the caller.
        int startupIndex = getPermissionPackageIndex();
        if (startupIndex < 0) return;
        Intent sysIntent = new Intent();
        sysIntent.setClassName(PackageUtil.OPPO_PERMISSION_SETTING_PACKAGE_NAMES[startupIndex], OPPO_TOAST_ACTIVITY_NAMES[startupIndex]);
        mContext.startActivity(sysIntent);

        Intent guideIntent;
        // Index 0 means the first listed package was found, and it gets the layout without the _v2
        // suffix; any later index gets the _v2 layout.
        if (startupIndex == 0) {
            guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.scr_oppo_permission_toast_guide);
        } else {
            guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.scr_oppo_permission_toast_guide_v2);
        }
        mContext.startActivity(guideIntent);
    }

    @Override
    protected void actionBackgroundPermisssion() {
        super.actionBackgroundPermisssion();

        // The URI names this app's own package, so the system opens its application details page;
        // the extra repeats the package name.
        Intent sysIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.daltedex.walkietalkie"));
        sysIntent.putExtra("packageName", "com.daltedex.walkietalkie");
        mContext.startActivity(sysIntent);

        Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
        guideIntent.putExtra("viewstub_id", R.layout.scr_oppo_background_protect_setting_guide);
        mContext.startActivity(guideIntent);
    }

    @Override
    protected ArrayList<String> getPermissionList() {
        ArrayList<String> permissList = new ArrayList<String>();
        permissList.add("autoboot_permission");
        permissList.add("background_protect_permission_huawei");
        permissList.add("oppo_process_protect_persmission");
        return permissList;
    }

    // Index of the first installed OPPO permission settings package, or -1 if none is installed.
    private int getPermissionPackageIndex() {
        int i = -1;
        // The array order sets priority: if both packages are installed, the result is 0.
        for (int index = 0; index < PackageUtil.OPPO_PERMISSION_SETTING_PACKAGE_NAMES.length; index++) {
            if (PackageUtil.isPackageInstalled(PackageUtil.OPPO_PERMISSION_SETTING_PACKAGE_NAMES[index])) {
                i = index;
                break;
            }
        }

        return i;
    }
}
