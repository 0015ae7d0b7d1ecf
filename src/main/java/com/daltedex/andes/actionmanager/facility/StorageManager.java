/*
 * Resolves named directories to File objects. It prefers external storage and falls back to a
 * folder under the app's internal files directory when the SD card is unavailable or returns
 * nothing. If even that folder cannot be created, callers get the internal files root itself, so
 * getDirectory never hands back null. Log files are resolved as plain names inside the log
 * directory that this lookup returns.
 */
package com.daltedex.andes.actionmanager.facility;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.storage.ExternalStorage;

import java.io.File;

public class StorageManager {
    private static final String TAG = "StorageManager";
    private static StorageManager sInstance = null;

    /**
     * Lazily creates one shared instance; synchronized so two first callers cannot build two.
     */
    public static synchronized StorageManager getInst() {
        if (sInstance == null) {
            sInstance = new StorageManager();
        }
        return sInstance;
    }

    public File getDirectory(String dir) {
        return getDirectory(dir, true);
    }

    /**
     * The external result is discarded whenever the SD card is reported disabled, even if a
     * directory came back.
     */
    public File getDirectory(String dir, boolean create) {
        // first try to get in external storage
        File directory = ExternalStorage.getDirectory(dir, create);
        // if cannot get in external storage
        if (!ExternalStorage.isSdcardEnable() || directory == null) {
            directory = getDirFromInternalStorage(dir);
        }
        return directory;
    }

    public File getRootDirForPlayback() {
        return getDirInPlayback(null);
    }

    public File getDirInPlayback(String subDir) {
        String dir = StorageConsts.DIR_NAME_PLAYBACK_AUDIO;
        if (subDir!= null) {
            // For subDir "abc" the relative path becomes "playback/abc", joined with the platform
            // separator.
            dir = String.format("%s%s%s", dir, File.separator, subDir);
        }
        File directory = ExternalStorage.getDirectory(dir);
        // Unlike getDirectory, this also falls back when the external directory does not exist,
        // and the internal fallback is named by subDir alone when one is given.
        if (!ExternalStorage.isSdcardEnable() || directory == null || !directory.exists()) {
            directory = getDirFromInternalStorage(subDir != null ? subDir : dir);
        }
        return directory;
    }

    public File getLogFile(String logFileName) {
        File logDir = getDirectory(StorageConsts.DIR_NAME_LOG_OUTPUT);
        String logFilePath = logDir.getAbsolutePath() + File.separator + logFileName;
        File logFile = new File(logFilePath);
        return logFile;
    }

    private File getDirFromInternalStorage(String dir) {
        String dirInternalStorage = getPathInInternalStorage(dir);
        File externalDir = new File(dirInternalStorage);
        boolean success = false;
        if (externalDir.exists() && externalDir.isDirectory()) {
            success = true;
        } else {
            // A plain file sitting on the path is deleted first, since mkdirs would otherwise fail
            // on it.
            if (externalDir.exists() && !externalDir.isDirectory()) {
                externalDir.delete();
            }
            success = externalDir.mkdirs();
        }
        TLog.d(TAG, "use internal storage for " + dir + ", success = " + success);
        // if cannot create internal storage dir, use internal storage root path instead
        if (!success) {
            externalDir = getInternalStorageRootPath();
        }

        return externalDir;
    }

    private String getPathInInternalStorage(String dir) {
        String rootPathInternal = TPApplication.getAppContext().getFilesDir().getAbsolutePath();
        String dirInternalStorage = String.format("%s%s%s", rootPathInternal, File.separator, dir);
        return dirInternalStorage;
    }

    private File getInternalStorageRootPath() {
        String rootPathInternal = TPApplication.getAppContext().getFilesDir().getAbsolutePath();
        return new File(rootPathInternal);
    }
}
