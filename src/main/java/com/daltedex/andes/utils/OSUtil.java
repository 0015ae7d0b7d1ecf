package com.daltedex.andes.utils;

import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

/**
 * The device's system and whether its ROM needs the background-permission guide.
 */
public class OSUtil {
    /** Makers whose ROMs have a guide in the permission package. */
    private static final String[] GUIDED_MANUFACTURERS = {"xiaomi", "meizu", "letv", "nubia", "oppo"};

    public static String getOSName() {
        return "android";
    }

    public static boolean isModelNeedPermissionGuide() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        if (Arrays.asList(GUIDED_MANUFACTURERS).contains(manufacturer)) {
            return true;
        }
        return "samsung".equals(manufacturer) && Build.MODEL.matches("(?i).*SM-G920.*")
                && PackageUtil.isPackageInstalled("com.samsung.android.sm");
    }

    /** True when the device needs no guide or the user has gone through it. */
    public static boolean hasCompletedPermissionGuide() {
        return !isModelNeedPermissionGuide() || PrefUtil.getKeyBoolean("permission_shown", false);
    }
}
