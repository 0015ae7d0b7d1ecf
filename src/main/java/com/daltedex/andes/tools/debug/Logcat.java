/*
 * Captures the device log into a file by running the logcat command as a child process. It rotates
 * log files by copying each one to a ".hist" backup and then deleting it. Loading the class first
 * deletes leftover log files at fixed sdcard paths.
 */
package com.daltedex.andes.tools.debug;

import android.util.Log;

import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.utils.storage.FileUtils;

import java.io.File;
import java.io.IOException;

public class Logcat {
    private static final String TAG = "Logcat";
    private static Process sLogProcess;

    static {
        clearOldLogFile();
    }

    public static void startLogToFile() {
        try {
            Log.v(TAG, "startLogToFile");
            // Only one logcat child is kept; any previous one is ended before a new one starts
            // writing.
            if (sLogProcess != null) {
                sLogProcess.destroy();
            }
            // The threadtime format adds date, time, process and thread ids to each line; an
            // IOException from exec is only logged.
            sLogProcess = Runtime.getRuntime().exec(String.format("logcat -f %s -v threadtime", StorageManager.getInst().getLogFile("andeslog.txt")));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void transferLogFile() {
        doTransferLogFile("loooplog.txt");
        doTransferLogFile("andeslog.txt");
        doTransferLogFile("crash.txt");
        // Logging restarts after rotation so a new process writes a fresh andeslog.txt in place of
        // the deleted one.
        startLogToFile();
    }

    private static void doTransferLogFile(String fileName) {
        File current = StorageManager.getInst().getLogFile(fileName);
        File backup = StorageManager.getInst().getLogFile(fileName + ".hist");
        FileUtils.copyFile(current, backup);
        FileUtils.deleteFile(current);
    }

    private static void clearOldLogFile() {
        File oldAndesLogcatFile = new File("/mnt/sdcard/andeslog.txt");
        File oldLooopLogFile = new File("/mnt/sdcard/loooplog.txt");
        File oldLogUtilFile = new File("/mnt/sdcard/logutil.txt");
        if (FileUtils.isFileExists(oldAndesLogcatFile))
            FileUtils.deleteFile(oldAndesLogcatFile);
        if (FileUtils.isFileExists(oldLooopLogFile))
            FileUtils.deleteFile(oldLooopLogFile);
        if (FileUtils.isFileExists(oldLogUtilFile))
            FileUtils.deleteFile(oldLogUtilFile);
    }
}
