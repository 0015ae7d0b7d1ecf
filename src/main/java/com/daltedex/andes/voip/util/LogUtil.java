/*
 * Each level method logs through TLog and then hands the same message to toFile, which appends a
 * timestamped line only after setLog2File has been called. The flag is volatile, so setting it on
 * any thread is seen by the others. transferLogFile keeps a single history copy by overwriting
 * logutil.txt.hist and then removing the current file.
 */
package com.daltedex.andes.voip.util;

import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.storage.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The voip side's log: TLog, and after setLog2File() also a copy in the log folder (logutil.txt).
 */
public class LogUtil {
    private static final String LOG_FILE = "logutil.txt";
    private static volatile boolean sLog2File = false;

    public static void setLog2File() {
        sLog2File = true;
    }

    public static void transferLogFile() {
        File current = StorageManager.getInst().getLogFile(LOG_FILE);
        FileUtils.copyFile(current, StorageManager.getInst().getLogFile(LOG_FILE + ".hist"));
        FileUtils.deleteFile(current);
    }

    public static void v(Object tag, String format, Object... args) {
        TLog.v(tag, format, args);
        toFile("V", tag, format, args);
    }

    public static void d(Object tag, String format, Object... args) {
        TLog.d(tag, format, args);
        toFile("D", tag, format, args);
    }

    public static void i(Object tag, String format, Object... args) {
        TLog.i(tag, format, args);
        toFile("I", tag, format, args);
    }

    public static void w(Object tag, String format, Object... args) {
        TLog.w(tag, format, args);
        toFile("W", tag, format, args);
    }

    public static void e(Object tag, String format, Object... args) {
        TLog.e(tag, format, args);
        toFile("E", tag, format, args);
    }

    public static void printStackTrace(Throwable e) {
        TLog.printStackTrace(e);
    }

    /**
     * Synchronized so lines from concurrent threads are appended whole and one at a time; the file
     * is reopened in append mode for each line.
     */
    private static synchronized void toFile(String level, Object tag, String format, Object... args) {
        if (!sLog2File) {
            return;
        }
        // A line reads like "MM-dd HH:mm:ss.SSS D/EdgeSelector: text". A Class tag prints its
        // simple name, and without args the format is written literally, so a stray % cannot make
        // it fail.
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + "/" + (tag instanceof Class ? ((Class<?>) tag).getSimpleName() : tag)
                + ": " + (args.length == 0 ? format : String.format(format, args)) + "\n";
        try (FileWriter writer = new FileWriter(StorageManager.getInst().getLogFile(LOG_FILE), true)) {
            writer.write(line);
        } catch (IOException | RuntimeException e) {
            TLog.printStackTrace(e);
        }
    }
}
