package com.daltedex.andes.permission;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;

import java.util.Locale;

/** Picks the permission guide of the device's maker and answers which guides the device has. */
public class PermissionGuideGenerator {
    private static final String TAG = "PermissionGuideGenerator";
    private static final String KEY_CONTACT_PERMISSION_GRANTED = "contact_permission_granted";

    /** The guide of this maker's ROM, or null when the ROM has none. */
    public static IPermissionGuideStrategy generateGuideStratagy(Context context) {
        switch (maker()) {
            case "xiaomi":
                return miuiVersion() >= 7 ? new MiuiV7PermissionGuideStrategy(context) : new MiuiV6PermissionGuideStrategy(context);
            case "meizu":
                return new MeizuPermissionGuideStrategy(context);
            case "letv":
                return new LetvPermissionGuideStrategy(context);
            case "oppo":
                return new OppoPermissionGuideStrategy(context);
            case "nubia":
                return Build.MODEL.matches("(?i).*NX50[1-4].*") ? new NubiaZ5PermissionGuideStrategy(context)
                        : new NubiaZ7PermissionGuideStrategy(context);
            default:
                return null;
        }
    }

    /** Only MIUI has a guide to its own contact permission setting. */
    public static boolean canGoToContactPermissionSetting() {
        return "xiaomi".equals(maker());
    }

    public static void gotoReadContactPermission(Context context) {
        if (canGoToContactPermissionSetting()) {
            generateGuideStratagy(context).actionPermissionDeny(1);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TLog.printStackTrace(e);
        }
    }

    /** MIUI keeps its own record permission, which needs a guide. */
    public static boolean needAudioRecordGuide() {
        return "xiaomi".equals(maker());
    }

    public static boolean needContactGuide() {
        return !isContactPermissionGranted();
    }

    /** Reloads the contacts when the contact permission was granted since the last check. */
    public static void sysConatactPermissionChanged() {
        boolean granted = isContactPermissionGranted();
        boolean before = PrefUtil.getKeyBoolean(KEY_CONTACT_PERMISSION_GRANTED, granted);
        PrefUtil.setKey(KEY_CONTACT_PERMISSION_GRANTED, granted);
        if (granted && !before) {
            TLog.i(TAG, "contact permission granted, reload contacts");
            ContactManager.getInst().update(true);
        }
    }

    /** After an upgrade the guide is shown again. */
    public static void setOnNeedUpgradte() {
        PrefUtil.setKey("permission_shown", false);
    }

    private static boolean isContactPermissionGranted() {
        return TPApplication.getAppContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private static String maker() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    // MIUI names its version "V6", "V7", ... in a system property.
    private static int miuiVersion() {
        try {
            String name = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "ro.miui.ui.version.name");
            return Integer.parseInt(name.replaceAll("\\D", ""));
        } catch (Exception e) {
            return 0;
        }
    }
}
