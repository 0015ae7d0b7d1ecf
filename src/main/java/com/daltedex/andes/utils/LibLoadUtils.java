package com.daltedex.andes.utils;

import com.daltedex.andes.tools.debug.TLog;

/**
 * Loads a native library of the app. A library that cannot be loaded is logged, not thrown: the
 * class that asked for it still loads, and only its native methods are unavailable.
 */
public class LibLoadUtils {
    private static final String TAG = "LibLoadUtils";

    public static void loadLibrary(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            TLog.e(TAG, "loadLibrary %s failed: %s", name, e.getMessage());
        }
    }
}
