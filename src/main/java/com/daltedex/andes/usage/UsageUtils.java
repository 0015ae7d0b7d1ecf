/*
 * Forwards app usage events and crash details to UsageRecorder, which the static initializer sets
 * up with a UsageAssist when the class first loads. The public overloads join path and key into
 * one path, turn scalar values into text, and pass them to the single-path methods tagged with the
 * andes record type. recordWithType takes its type from the caller, and recordCrashInfo uses the
 * crash type. Exceptions the recorder throws are caught and logged, so callers never see them.
 * send asks the recorder to transmit what it has gathered.
 */
package com.daltedex.andes.usage;

import android.os.Build;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.usage.UsageRecorder;

import java.util.HashMap;
import java.util.Map;

public class UsageUtils {

    private static final String TAG = "UsageUtils";
    private static final String USAGE_RECORD_TYPE_ANDES = "usage_andes";
    private static final String USAGE_RECORD_TYPE_CRASH = "app_crash";

    private static final String CRASH_INFO_KEY_MANUFACTURER = "manufacturer";
    private static final String CRASH_INFO_KEY_DEVICE = "device";
    private static final String CRASH_INFO_KEY_OS_NAME = "os_name";
    private static final String CRASH_INFO_KEY_OS_VERSION = "os_version";
    private static final String CRASH_INFO_KEY_ABSTRACT = "abstract";
    private static final String CRASH_INFO_KEY_DETAIL = "detail";

    static {
        TLog.d(TAG, "UsageRecorder initialize");
        // Catching the IllegalArgumentException here lets class loading finish even when
        // initialize rejects its argument.
        try {
            UsageRecorder.initialize(new UsageAssist());
        } catch (IllegalArgumentException e) {
            TLog.printStackTrace(e);
        }
    }

    public static void record(String path, String key, String value) {
        // Path and key are concatenated with no separator, so path "a/" and key "b" give "a/b";
        // any separator must already be in the arguments.
        record(path + key, value);
    }

    public static void record(String path, String key, boolean value) {
        // A boolean is stored as the uppercase text "TRUE" or "FALSE".
        record(path + key, value ? "TRUE" : "FALSE");
    }

    public static void record(String path, String key, int value) {
        record(path + key, String.valueOf(value));
    }

    public static void record(String path, String key, long value) {
        record(path + key, String.valueOf(value));
    }

    public static void record(String path, String key, Map<String, Object> values) {
        record(path + key, values);
    }

    public static void recordWithType(String type, String path, Map<String, Object> values) {
        TLog.d(TAG, "record: type = " + type + ", path = " + path);
        try {
            UsageRecorder.record(type, path, values);
        } catch (IllegalArgumentException | IllegalStateException e) {
            TLog.printStackTrace(e);
        }
    }

    /**
     * The string, boolean, int and long overloads all end here, so each scalar is recorded as text
     * under the andes type.
     */
    private static void record(String path, String value) {
        TLog.d(TAG, "record: path = " + path + ", value = " + value);
        try {
            UsageRecorder.record(USAGE_RECORD_TYPE_ANDES, path, value);
        } catch (IllegalArgumentException | IllegalStateException e) {
            TLog.printStackTrace(e);
        }
    }

    public static void record(String path, Map<String, Object> values) {
        TLog.d(TAG, "record: path = " + path + ", values = " + values);
        try {
            UsageRecorder.record(USAGE_RECORD_TYPE_ANDES, path, values);
        } catch (IllegalArgumentException | IllegalStateException e) {
            TLog.printStackTrace(e);
        }
    }

    public static void recordCrashInfo(String stackTrace, String threadInfo) {
        // Device fields come from Build, and os_name is the fixed text "Android". The caller's
        // stack trace goes under abstract and the thread info under detail.
        Map<String, Object> crashInfo = new HashMap<>();
        crashInfo.put(CRASH_INFO_KEY_MANUFACTURER, Build.MANUFACTURER);
        crashInfo.put(CRASH_INFO_KEY_DEVICE, Build.MODEL);
        crashInfo.put(CRASH_INFO_KEY_OS_NAME, "Android");
        crashInfo.put(CRASH_INFO_KEY_OS_VERSION, Build.VERSION.RELEASE);
        crashInfo.put(CRASH_INFO_KEY_ABSTRACT, stackTrace);
        crashInfo.put(CRASH_INFO_KEY_DETAIL, threadInfo);
        TLog.d(TAG, "recordCrashInfo: crashInfo = " + crashInfo);
        try {
            UsageRecorder.record(USAGE_RECORD_TYPE_CRASH,
                    UsageConsts.PATH_NOAH_CRASH, crashInfo);
        } catch (IllegalArgumentException | IllegalStateException e) {
            TLog.printStackTrace(e);
        }
    }

    public static void send() {
        TLog.d(TAG, "send usage data");
        // Only IllegalStateException is caught here, so any other exception from send reaches the
        // caller.
        try {
            UsageRecorder.send(false);
        } catch (IllegalStateException e) {
            TLog.printStackTrace(e);
        }
    }

}
