/*
 * Detects MIUI or EMUI by reading a vendor system property through reflection on
 * android.os.SystemProperties; a non-empty value means that ROM is present.
 */
package com.daltedex.andes.looop.push;

import android.text.TextUtils;

import com.daltedex.andes.tools.debug.TLog;

/**
 * Tells which vendor ROM the device runs, to pick the push channel that works on it.
 */
public class PushUtils {
    private static final String TAG = "PushUtils";

    public static boolean isMIUIRom() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isEMUIRom() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
    }

    private static String getSystemProperty(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, key);
        } catch (Exception e) {
            TLog.w(TAG, "read %s failed: %s", key, e.getMessage());
            // Any reflection or lookup failure is logged and reported as null, which the checks
            // above treat as the property being absent.
            return null;
        }
    }
}
