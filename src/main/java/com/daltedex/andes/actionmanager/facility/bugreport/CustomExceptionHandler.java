package com.daltedex.andes.actionmanager.facility.bugreport;

import com.daltedex.andes.actionmanager.facility.StorageConsts;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.tools.debug.TLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

// writes each crash into the crash log that bug reports attach, then hands it to the previous handler
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CustomExceptionHandler";

    private final Thread.UncaughtExceptionHandler mDefaultHandler;
    private Set<String> mIgnoreThreadNames = new HashSet<>();

    public CustomExceptionHandler() throws IllegalAccessException {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (mDefaultHandler instanceof CustomExceptionHandler) {
            throw new IllegalAccessException("crash handler already installed");
        }
    }

    public void setIgnoreThread(HashSet<String> threadNames) {
        mIgnoreThreadNames = threadNames == null ? new HashSet<String>() : threadNames;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        writeCrashInfo(thread, ex);
        if (mIgnoreThreadNames.contains(thread.getName())) {
            TLog.e(TAG, "ignore crash in thread " + thread.getName() + ": " + ex);
            return;
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void writeCrashInfo(Thread thread, Throwable ex) {
        File crashFile = StorageManager.getInst().getLogFile(StorageConsts.CRASH_INFO_FILE);
        try (PrintWriter writer = new PrintWriter(new FileWriter(crashFile, true))) {
            writer.println("---- " + new Date() + " thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException | RuntimeException e) {
            TLog.printStackTrace(e);
        }
    }
}
