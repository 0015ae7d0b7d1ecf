/*
 * Sends the user to system screens in the com.meizu.safe package for the autoboot, toast and
 * background permissions, and each action runs the base class step first. Autoboot and toast then
 * start OuterPermissionActivity with a viewstub_id layout. That layout is picked by
 * getMeizuSystemManagerVersion, which maps the installed versionName of com.meizu.safe to 0, 1 or
 * 2 and reads it again on every call. The background action instead shows an inflated popup
 * through popupWindow, 1000 ms later on the ModelManager handler.
 */
package com.daltedex.andes.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class MeizuPermissionGuideStrategy extends IPermissionGuideStrategy {
    public MeizuPermissionGuideStrategy(Context context) {
        super(context);
    }

    @Override
    protected void actionAutoBootPermission() {
        super.actionAutoBootPermission();

        Intent sysIntent = new Intent();
        sysIntent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
        sysIntent.putExtra("packageName", "com.daltedex.walkietalkie");
        mContext.startActivity(sysIntent);

        Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
        // Version 0 or 1 uses the v1 layout and version 2 uses the v2 layout. The version method
        // returns only 0, 1 or 2, so one branch always applies.
        if (getMeizuSystemManagerVersion() == 1 || getMeizuSystemManagerVersion() == 0) {
            guideIntent.putExtra("viewstub_id", R.layout.scr_meizu_permission_autoboot_v1);
        } else if (getMeizuSystemManagerVersion() == 2) {
            guideIntent.putExtra("viewstub_id", R.layout.scr_meizu_permission_autoboot_v2);
        }
        mContext.startActivity(guideIntent);
    }

    @Override
    protected void actionProcessProtect() {
        super.actionProcessProtect();
        Intent intent = new Intent(mContext, MeizuLockPermissionActivity.class);
        // mx5 is true only when the version is 2.
        intent.putExtra("mx5", getMeizuSystemManagerVersion() == 2 ? true : false);
        mContext.startActivity(intent);
    }

    @Override
    protected void actionToastPermission() {
        super.actionToastPermission();
        Intent sysIntent = new Intent();
        sysIntent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
        sysIntent.putExtra("packageName", "com.daltedex.walkietalkie");
        mContext.startActivity(sysIntent);

        Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
        // Version 0 maps to toast_v1 and version 1 to toast_v2. For version 2 no viewstub_id extra
        // is added before the guide starts.
        if (getMeizuSystemManagerVersion() == 0) {
            guideIntent.putExtra("viewstub_id", R.layout.scr_meizu_permission_toast_v1);
        } else if (getMeizuSystemManagerVersion() == 1) {
            guideIntent.putExtra("viewstub_id", R.layout.scr_meizu_permission_toast_v2);
        }
        mContext.startActivity(guideIntent);
    }

    @Override
    protected void actionBackgroundPermisssion() {
        super.actionBackgroundPermisssion();
        Intent sysIntent = new Intent();

        // Version 2 opens AppPowerManagerActivity, while versions 0 and 1 open
        // RubbishCleanMainActivity.
        if (getMeizuSystemManagerVersion() == 2) {
            sysIntent.setClassName("com.meizu.safe", "com.meizu.safe.powerui.AppPowerManagerActivity");
        } else {
            sysIntent.setClassName("com.meizu.safe", "com.meizu.safe.cleaner.RubbishCleanMainActivity");
        }

        sysIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(sysIntent);

        // The version is read again when the runnable fires, so the popup layout follows the
        // version at that moment.
        ModelManager.getInst().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getMeizuSystemManagerVersion() == 2) {
                    popupWindow(SkinManager.getInst().inflate(mContext, R.layout.scr_meizu_background_permission_toast_v2));
                } else {
                    popupWindow(SkinManager.getInst().inflate(mContext, R.layout.scr_meizu_background_permission_toast_v1));
                }
            }
        }, 1000);
    }

    @Override
    protected ArrayList<String> getPermissionList() {
        // Builds a new list on each call, with three keys in this order.
        ArrayList<String> ret = new ArrayList<>();
        ret.add("autoboot_permission");
        ret.add("background_protect_permission_huawei");
        ret.add("meizu_process_protect_persmission");
        return ret;
    }

    /**
     * Reads the first two dot-separated parts of versionName. Major 1 or 2 gives 0, and major 3
     * gives 1 when the second part is below 2, else 2. Any other major, a missing package or an
     * unparsable major gives 0. For example, "3.1.5" gives 1 and "3.4" gives 2. With "3" the
     * second index throws after the major is set, so the second part stays 0 and the result is 1.
     */
    private int getMeizuSystemManagerVersion() {
        int version = 0;
        int versionNum = 0, thirdPartFirtDigit = 0;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo("com.meizu.safe", 0);
            // split takes a regular expression, so the dot is escaped to split on literal dots
            // only.
            String[] versionTmp = info.versionName.split("\\.");
            versionNum = Integer.parseInt(versionTmp[0]);
            thirdPartFirtDigit = Integer.parseInt(versionTmp[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (versionNum == 2 || versionNum == 1) {
            version = 0;
        } else if (versionNum == 3) {
            if (thirdPartFirtDigit < 2)
                version = 1;
            else
                version = 2;
        }
        return version;
    }
}
