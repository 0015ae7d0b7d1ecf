package com.daltedex.andes.voip.util;

import android.content.Context;
import android.provider.Settings;

import com.daltedex.andes.voip.tools.GeneralGuard;

/**
 * Small helpers of the voip core: system settings and the screen/proximity guards of a call.
 */
public class VoipCoreUtil {

    /**
     * @return the value of the system setting; defValue when the setting exists but may not be read
     * @throws Settings.SettingNotFoundException when the device has no such setting
     */
    public static int getSystemSetting(Context context, String name, int defValue) throws Settings.SettingNotFoundException {
        try {
            return Settings.System.getInt(context.getContentResolver(), name);
        } catch (SecurityException e) {
            return defValue;
        }
    }

    public static void turnOnGuard(GeneralGuard guard) {
        if (guard != null) {
            guard.on();
        }
    }

    /** Releases the guard once nothing is near the proximity sensor any more. */
    public static void turnOffGuard(GeneralGuard guard) {
        if (guard != null) {
            guard.off(false);
        }
    }
}
