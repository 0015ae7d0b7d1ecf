/*
 * Detects a first install or a version change at startup by comparing the version code stored
 * under "apk_version" with the running one, runs one-time install or upgrade work, then records
 * the current version. Install work saves the install type and time. Upgrade work resets
 * permission-guide and activation state, starts a background re-activation, may upload a
 * compressed avatar, and resets several preference flags. It also opens a device-specific or
 * generic permission guide screen.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.permission.PermissionGuideAcitivity;
import com.daltedex.andes.permission.PermissionGuideGenerator;
import com.daltedex.andes.permission.SamSungS6PermissionGuide;
import com.daltedex.andes.tools.Activator;
import com.daltedex.andes.tools.debug.TLog;

public class StartupUtil {
    private static final String TAG = "StartupUtil";
    public static final String INSTALL_TYPE = "install_type";
    public static final int INSTALL_TYPE_NEW = 1;
    public static final int INSTALL_TYPE_UPGRADE = 2;
    private static final String START_TIMES = "start_times";
    private static final String LAST_UPDATE_HR = "last_update_hr";

    public static void init()
    {
        TLog.d(TAG, "init");
        String oldVersion = PrefEssentialUtil.getKeyString("apk_version", "");
        String newVersion = String.valueOf(TPApplication.getCurVersionCode());
        TLog.d(TAG, "oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        // Empty means no version was ever saved, so this is a fresh install. Any other difference,
        // higher or lower, counts as an upgrade, and an equal value does nothing. The version is
        // saved only after the hook returns, so a hook that throws runs again on the next start.
        // Both strings must parse as int for the upgrade branch.
        if (TextUtils.isEmpty(oldVersion)) {
            onInstall();
            PrefEssentialUtil.setKey("apk_version", newVersion);
        } else if (!oldVersion.equals(newVersion)){
            onUpgrade(Integer.parseInt(oldVersion), Integer.parseInt(newVersion));
            PrefEssentialUtil.setKey("apk_version", newVersion);
        }
    }

    private static void onInstall()
    {
        TLog.i(TAG, "onInstall");
        // Set install type
        PrefUtil.setKey(StartupUtil.INSTALL_TYPE, StartupUtil.INSTALL_TYPE_NEW);

        long current = System.currentTimeMillis();
        PrefUtil.setKey("first_time_to_install", current);
    }

    private static void onUpgrade(int oldVer,int newVer) {
        PermissionGuideGenerator.setOnNeedUpgradte();
        PrefUtil.deleteKey("is_mckinley_activated");

        // Runs on its own thread, so onUpgrade goes on to the next steps without waiting for
        // activation to finish.
        doRefreshActivate("upgrade");
        // upload a compressed avatar once when upgrading from version 196 or older
        if (oldVer <= 196 && !PrefUtil.getKeyBoolean("compress_large_avatar", false)) {
            PersonalInfoUtils.uploadCompressedAvatar(TPApplication.getAppContext());
            PrefUtil.setKey("compress_large_avatar", true);
        }
        // Runs on every upgrade, so these keys are reset each time the version changes.
        updatePrefKeys();
    }

    public static void showPermissionActivity(Context context) {

        // The model match is case-insensitive and may occur anywhere in the string, so "SM-G920F"
        // matches. The Samsung guide also needs the com.samsung.android.sm package installed;
        // otherwise the generic guide opens.
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.matches("(?i).*SM-G920.*")
                && PackageUtil.isPackageInstalled("com.samsung.android.sm")) {
            Intent intent = new Intent(context, SamSungS6PermissionGuide.class);
            // NEW_TASK lets callers pass a non-Activity context, such as the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        Intent permissionIntent = new Intent(context, PermissionGuideAcitivity.class);
        permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(permissionIntent);
    }

    /**
     * calls the refresh activate api on a background thread
     */
    private static void doRefreshActivate(final String message){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Activator.freshActivate(message);
            }
        }).start();
    }

    private static void updatePrefKeys() {
        PrefUtil.deleteKey("invite_code_restore");
        PrefUtil.setKey("FIRST_SHOW_IMPORT_HINT", true);
        PrefUtil.setKey("personal_need_to_check", true);
    }

}
