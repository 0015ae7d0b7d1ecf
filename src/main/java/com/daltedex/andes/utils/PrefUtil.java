/*
 * Typed get and set for SharedPreferences of this process.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltedex.andes.TPApplication;

/**
 * The app's settings: the default SharedPreferences of the application context.
 */
public class PrefUtil {

    private static SharedPreferences getPref() {
        Context context = TPApplication.getAppContext();
        // The file is named the package name plus "_preferences", the file Android uses for the
        // default preferences, in private mode.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean containsKey(String key) {
        return getPref().contains(key);
    }

    public static void deleteKey(String key) {
        // apply() writes to disk asynchronously, and reads in this process see the change at once.
        getPref().edit().remove(key).apply();
    }

    public static boolean getKeyBoolean(String key, boolean defValue) {
        return getPref().getBoolean(key, defValue);
    }

    public static int getKeyInt(String key, int defValue) {
        return getPref().getInt(key, defValue);
    }

    /** An int whose default is the integer resource {@code defResId}. */
    public static int getKeyIntRes(String key, int defResId) {
        SharedPreferences pref = getPref();
        // The key is checked first because the default comes from a resource, not from an
        // argument.
        if (pref.contains(key)) {
            return pref.getInt(key, 0);
        }
        // Read only when the key is absent, so a stored value always wins.
        return TPApplication.getAppContext().getResources().getInteger(defResId);
    }

    public static long getKeyLong(String key, long defValue) {
        return getPref().getLong(key, defValue);
    }

    public static String getKeyString(String key, String defValue) {
        return getPref().getString(key, defValue);
    }

    public static void setKey(String key, boolean value) {
        getPref().edit().putBoolean(key, value).apply();
    }

    public static void setKey(String key, int value) {
        getPref().edit().putInt(key, value).apply();
    }

    public static void setKey(String key, long value) {
        getPref().edit().putLong(key, value).apply();
    }

    public static void setKey(String key, float value) {
        getPref().edit().putFloat(key, value).apply();
    }

    public static void setKey(String key, String value) {
        // Storing a different type under a key already used can make the matching typed getter
        // throw ClassCastException.
        getPref().edit().putString(key, value).apply();
    }
}
