/*
 * Opens screens of the com.miui.securitycenter package, or an action-based power screen, for
 * autoboot, toast, audio, video, a denied contact permission and the network permission. Each
 * screen is followed by an OuterPermissionActivity guide whose extras choose its layout and, for
 * the general layout, a picture and two hints. The system launch and the guide launch share one
 * try block, so a caught failure is logged and shows neither. Autoboot, toast and network run a
 * base step first, while audio, video and permission deny run it after the try. getPermissionList
 * reports two keys.
 */
package com.daltedex.andes.permission;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class MiuiV7PermissionGuideStrategy extends IPermissionGuideStrategy {

    public MiuiV7PermissionGuideStrategy(Context context) {
        super(context);
    }

    @Override
    protected void actionAutoBootPermission() {
        super.actionAutoBootPermission();
        // A missing or refused system screen is logged, and the guide is then skipped because it
        // sits in the same try.
        try {
            Intent sysIntent = new Intent();
            sysIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            mContext.startActivity(sysIntent);
            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.miui6_general_permission);
            guideIntent.putExtra("guidepic_id", R.drawable.miui6_permission_autoboot);
            // Fills the guide template with the app_name string from the com.andview.refreshview R
            // class.
            guideIntent.putExtra("guide_hintone", mContext.getString(R.string.miui_permission_guide_template_one, mContext.getString(com.andview.refreshview.R.string.app_name)));
            guideIntent.putExtra("miui_guide_hinttwo", mContext.getString(R.string.miui_permission_action_switch_on));
            mContext.startActivity(guideIntent);
        } catch (ActivityNotFoundException e) {
            TLog.printStackTrace(e);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }
    }

    @Override
    protected void actionToastPermission() {
        super.actionToastPermission();
        try {
            Intent sysIntent = new Intent();
            // extra_pkgname points the permission editor at this app's own package.
            sysIntent.putExtra("extra_pkgname", mContext.getPackageName());
            sysIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            mContext.startActivity(sysIntent);
            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.miui_v6_toast_permission);
            mContext.startActivity(guideIntent);
        } catch (ActivityNotFoundException e) {
            TLog.printStackTrace(e);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }
    }

    @Override
    protected void actionAudioRecord() {
        try {
            Intent sysIntent = new Intent();
            sysIntent.putExtra("extra_pkgname", mContext.getPackageName());
            sysIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            mContext.startActivity(sysIntent);
            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.miui_general_audio_record);
            mContext.startActivity(guideIntent);
        } catch (ActivityNotFoundException e) {
            TLog.printStackTrace(e);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }
        // The base step runs after the try, so a failed launch does not skip it.
        super.actionAudioRecord();
    }

    @Override
    protected void actionVideoRecord() {
        try {
            Intent sysIntent = new Intent();
            sysIntent.putExtra("extra_pkgname", mContext.getPackageName());
            sysIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            mContext.startActivity(sysIntent);
            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            // Video uses the same permission editor as audio but a different guide layout.
            guideIntent.putExtra("viewstub_id", R.layout.miui_v7_audio_record);
            mContext.startActivity(guideIntent);
        } catch (ActivityNotFoundException e) {
            TLog.printStackTrace(e);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }
        // The base step runs last, as in actionAudioRecord.
        super.actionVideoRecord();
    }

    @Override
    protected void actionPermissionDeny(int type) {
        // only the contact permission guide is supported
        if (1 != type) {
            // Only type 1 passes. Any other type throws before any activity starts or the base
            // step runs.
            throw new IllegalArgumentException();
        }
        try {
            Intent sysIntent = new Intent();
            sysIntent.putExtra("extra_pkgname", mContext.getPackageName());
            sysIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            mContext.startActivity(sysIntent);
            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            // Only case 1 can be reached because of the guard above.
            switch (type) {
                case 1:
                    guideIntent.putExtra("viewstub_id", R.layout.miui6_general_permission);
                    guideIntent.putExtra("guidepic_id", R.drawable.miui_contact_permission_guide_pic);
                    guideIntent.putExtra("guide_hintone", mContext.getString(R.string.miui_permission_guide_template_one, mContext.getString(R.string.deny_permission_contact)));
                    guideIntent.putExtra("miui_guide_hinttwo", mContext.getString(R.string.miui_permission_action_set_allowed));
                    break;
            }
            mContext.startActivity(guideIntent);
        } catch (ActivityNotFoundException e) {
            TLog.printStackTrace(e);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }
        // Runs after the guide, even when a launch was caught and logged.
        super.actionPermissionDeny(type);
    }

    @Override
    protected void actionNetworkPermission() {
        // The base background-permission step runs before the power list is opened.
        super.actionBackgroundPermisssion();
        try {
            // Opens the screen by action name rather than by component, with a group_id extra of
            // 5.
            Intent it = new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST");
            it.putExtra("group_id", 5);
            mContext.startActivity(it);
            Intent guideIntent = new Intent(mContext, OuterPermissionActivity.class);
            guideIntent.putExtra("viewstub_id", R.layout.scr_miui_power_permission);
            mContext.startActivity(guideIntent);
        } catch (ActivityNotFoundException e) {
            TLog.printStackTrace(e);
        }
    }

    @Override
    protected void actionBackgroundPermisssion() {
        // Adds nothing, so only the base behaviour runs.
        super.actionBackgroundPermisssion();
    }

    @Override
    protected ArrayList<String> getPermissionList() {
        // Returns a new list with the autoboot and toast keys on each call. Video and network are
        // not listed.
        ArrayList<String> ret = new ArrayList<>();
        ret.add("autoboot_permission");
        ret.add("toast_permission");
        return ret;
    }
}
