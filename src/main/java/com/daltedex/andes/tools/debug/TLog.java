/*
 * Thin wrapper over android.util.Log. A Class tag is logged by its simple name and any other tag
 * through String.valueOf. The message is formatted only when arguments are given, and a format
 * that fails falls back to the pattern followed by the arguments.
 */
package com.daltedex.andes.tools.debug;

import android.util.Log;

/**
 * The app's log: android.util.Log with an optional format string ("x=%s", args).
 */
public class TLog {

    public static void v(Object tag, String format, Object... args) {
        Log.v(tagOf(tag), message(format, args));
    }

    public static void d(Object tag, String format, Object... args) {
        Log.d(tagOf(tag), message(format, args));
    }

    public static void i(Object tag, String format, Object... args) {
        Log.i(tagOf(tag), message(format, args));
    }

    public static void w(Object tag, String format, Object... args) {
        Log.w(tagOf(tag), message(format, args));
    }

    /**
     * The format is an Object passed through String.valueOf, so a null becomes "null".
     */
    public static void e(Object tag, Object format, Object... args) {
        Log.e(tagOf(tag), message(String.valueOf(format), args));
    }

    /** Timing lines ("cost=[...]"), logged under the pref tag. */
    public static void pref(String tag, String msg) {
        // Logged at debug under the simple name of PrefTag, with the caller's tag as prefix;
        // pref("Net", "cost=[5]") logs "Net: cost=[5]".
        Log.d(PrefTag.class.getSimpleName(), tag + ": " + msg);
    }

    public static void printStackTrace(Throwable e) {
        Log.e("TLog", Log.getStackTraceString(e));
    }

    static String tagOf(Object tag) {
        return tag instanceof Class ? ((Class<?>) tag).getSimpleName() : String.valueOf(tag);
    }

    static String message(String format, Object... args) {
        // Without arguments the text is returned as is, so a lone "%" in a plain message is never
        // parsed.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            StringBuilder sb = new StringBuilder(String.valueOf(format));
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
