/*
 * Device-specific permission guide in which each action first calls the parent's version and then
 * opens screens through mContext. The trust and auto-boot actions start the system manager
 * activity by explicit component name, then OuterPermissionActivity with a layout id naming the
 * instructions to show. The background action opens the animated guide activity, and
 * getPermissionList names the permission keys this strategy handles.
 */
package com.daltedex.andes.permission;

import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class LetvPermissionGuideStrategy extends IPermissionGuideStrategy {

    public LetvPermissionGuideStrategy(Context context) {
        super(context);
    }

    @Override
    protected void actionBackgroundPermisssion() {
        super.actionBackgroundPermisssion();
        TLog.d("CHAT", "actionBackgroundPermisssion...");
        // Opens the three-page guide instead of a system screen; unlike the other two actions, no
        // exception is caught here.
        Intent intent = new Intent(mContext, LetvPermissionGuideActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void actionTrustApplicationPermission() {
        super.actionTrustApplicationPermission();
        try {
            Intent sys_intent = new Intent();
            // If that component is absent, startActivity throws, the catch prints the trace, and
            // the guide below is never started because it comes afterwards.
            sys_intent.setClassName("com.letv.android.supermanager", "com.letv.android.supermanager.activity.SuperManagerActivity");
            mContext.startActivity(sys_intent);

            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            // Started second so it opens above the system screen; the layout id under viewstub_id
            // chooses its instructions.
            guideIntent.putExtra("viewstub_id", R.layout.scr_letv_protect_permission);
            mContext.startActivity(guideIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
     }

    @Override
    protected void actionAutoBootPermission() {
        super.actionAutoBootPermission();
        try {
            Intent sys_intent = new Intent();
            sys_intent.setClassName("com.letv.android.supermanager", "com.letv.android.supermanager.activity.SuperManagerActivity");
            mContext.startActivity(sys_intent);

            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.scr_letv_autoboost);
            mContext.startActivity(guideIntent);
         } catch (Exception e) {
            e.printStackTrace();
        }
     }


    @Override
    protected ArrayList<String> getPermissionList() {
        // A new list is built on each call, so a caller's changes do not carry over to later
        // calls.
        ArrayList<String> permissionList = new ArrayList<>();

        permissionList.add("autoboot_permission");
        permissionList.add("background_protect_permission_huawei");
        permissionList.add("background_protect_permission");

        return permissionList;
    }
}
