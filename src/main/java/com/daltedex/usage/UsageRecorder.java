/*
 * Static entry point for usage recording. initialize must be called with an assist before any
 * record or send; otherwise they throw IllegalStateException. Each record goes into one shared
 * collector. Once 100 or more records are waiting, a send starts on a new thread.
 */
package com.daltedex.usage;

import android.text.TextUtils;

import java.util.Map;

/** Records usage events of the app and sends them to the usage server. */
public final class UsageRecorder {
    private static final int SEND_BATCH = 100;
    private static final UsageCollector sCollector = new UsageCollector();
    private static volatile AbsUsageAssist sAssist;

    private UsageRecorder() {
    }

    public static void initialize(AbsUsageAssist assist) {
        if (assist == null) {
            throw new IllegalArgumentException("assist is null");
        }
        sAssist = assist;
    }

    public static void record(String type, String path, String value) {
        add(type, path, value);
    }

    public static void record(String type, String path, Map<String, Object> values) {
        add(type, path, values);
    }

    /** Sends the pending records on a worker thread (also done by itself once a batch is pending). */
    public static void send(boolean force) {
        // Each call starts a new thread. The collector returns at once if a send is already
        // running.
        final AbsUsageAssist assist = checkInitialized();
        new Thread(() -> sCollector.send(assist), "UsageSend").start();
    }

    private static void add(String type, String path, Object value) {
        checkInitialized();
        // Initialization is checked first, so an uninitialized recorder throws
        // IllegalStateException even for an empty type or path.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("type and path are required");
        }
        // From 100 waiting records on, every further record starts a send. For example, the 100th
        // record starts one, and so does the 101st if that send has not yet removed the records.
        if (sCollector.add(type, path, value) >= SEND_BATCH) {
            send(false);
        }
    }

    private static AbsUsageAssist checkInitialized() {
        if (sAssist == null) {
            throw new IllegalStateException("UsageRecorder is not initialized");
        }
        return sAssist;
    }
}
