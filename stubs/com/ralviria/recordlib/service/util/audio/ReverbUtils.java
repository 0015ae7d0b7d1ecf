// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the reverb effect, a native library ("reverb") that is not rebuilt: a handle is handed out and the
// audio passes through unchanged.
package com.ralviria.recordlib.service.util.audio;

import java.util.concurrent.atomic.AtomicLong;

public class ReverbUtils {
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    public static long create(int sampleRate) {
        return sNextHandle.getAndIncrement();
    }

    public static void setLevel(long handle, int level) {
    }

    public static short[] process(long handle, short[] data, int size) {
        return data;
    }

    public static void delete(long handle) {
    }
}
