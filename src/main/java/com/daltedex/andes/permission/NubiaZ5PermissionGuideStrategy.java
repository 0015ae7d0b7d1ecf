/*
 * Defines the permission guide steps for one device family. The background permission opens
 * NubiaBackgroundPermissGuide. The autostart permission opens the security package's main screen,
 * then OuterPermissionActivity with a layout id under the "viewstub_id" extra. Each override runs
 * the superclass version first.
 */
package com.daltedex.andes.permission;

import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class NubiaZ5PermissionGuideStrategy extends IPermissionGuideStrategy {
    public NubiaZ5PermissionGuideStrategy(Context context) {
        super(context);
    }

    @Override
    protected void actionBackgroundPermisssion() {
        super.actionBackgroundPermisssion();

        TLog.d("CHAT", "actionBackgroundPermisssion...");

        Intent guideIntent = new Intent(mContext, NubiaBackgroundPermissGuide.class);
        mContext.startActivity(guideIntent);
    }

    @Override
    protected void actionAutoBootPermission() {
        super.actionAutoBootPermission();
        // Any exception is swallowed; if the security screen fails to start, the guide is skipped
        // as well, because it is started second.
        try {
            Intent sysIntent = new Intent();
            sysIntent.setPackage("cn.nubia.security");
            sysIntent.setClassName("cn.nubia.security", "cn.nubia.security.NubiaSecurity");
            mContext.startActivity(sysIntent);

            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.scr_nubiaz5_autoboot_permission);
            mContext.startActivity(guideIntent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds a new list on each call holding the two permission keys this strategy handles.
     */
    @Override
    protected ArrayList<String> getPermissionList() {
        ArrayList<String> permissList = new ArrayList<String>();
        permissList.add("autoboot_permission_miui5");
        permissList.add("background_protect_permission_huawei");
        return permissList;
    }
}
