/*
 * Sleeps for a given number of milliseconds without throwing.
 */
package com.daltedex.andes.utils;

import com.daltedex.andes.tools.debug.TLog;

/**
 * Timing helpers.
 */
public class PerformanceTrackUtil {

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early and is only logged, and the thread's interrupt
            // flag stays cleared.
            TLog.printStackTrace(e);
        }
    }
}
