package com.daltedex.andes.utils.storage;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.daltedex.andes.tools.debug.TLog;

import java.io.File;
import java.io.FilenameFilter;

public class ExternalStorage {
    private static final String TAG = "ExternalStorage";
    private static final String ANDES_DIR = "andes";
    public static boolean isBusy = false;


    public static File getDirectory(String dir) {
        return getDirectory(dir, true);
    }

    // calls Environment.getExternalStorageDirectory()
    public static File getDirectory(String dir, boolean createDir) {
        if (dir == null) {
            return null;
        }

        String externalStorageState;
        try {
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            TLog.printStackTrace(e);
            return null;
        }
        if (externalStorageState != null &&
                externalStorageState.equals(Environment.MEDIA_MOUNTED) && !isBusy) {
  /*
   * if external storage is mounted and not busy
   */
            File sdcard = getSdcardRoot();

            File touchpal = new File(sdcard, ANDES_DIR);

    /*
     * if externalstorage/andes exists but not a directory delete it
     */
            if (!touchpal.isDirectory()) {
                touchpal.delete();
            }

    /*
     * if externalstorage/andes does not exist and createDir is false just return null
     * otherwise create a folder
     */
            if (!touchpal.exists()) {
                if (!createDir) {
                    TLog.e(TAG, "getDirectory: createDir is false and touchpal is not exist, return null");
                    return null;
                } else {
                    deleteTmpFiles(touchpal);
                    File tmp = new File(touchpal.getAbsolutePath() + System.currentTimeMillis());
                    tmp.mkdir();
                    if (!tmp.renameTo(touchpal)) {
                        tmp.delete();
                        TLog.e(TAG, "getDirectory: rename to touchpal failed");
                        return null;
                    }
                }
            }

            File sub = new File(touchpal, dir);

    /*
     * if externalstorage/andes/dir is not a directory, return null when createDir is false,
     * otherwise delete it
     */
            if (!sub.isDirectory()) {
                if (!createDir) {
                    TLog.e(TAG, "getDirectory: createDir is false and sub is not a directory, return null");
                    return null;
                } else {
                    sub.delete();
                }
            }

    /*
     * if externalstorage/andes/dir does not exist and createDir is false just return null
     * otherwise create a folder
     */
            if (!sub.exists()) {
                if (createDir) {
                    File tmp = new File(touchpal, dir + System.currentTimeMillis());
                    tmp.mkdir();
                    if (!tmp.renameTo(sub)) {
                        tmp.delete();
                        TLog.e(TAG, "getDirectory: failed to rename sub and sub is not exist, return null");
                        return null;
                    }
                } else {
                    TLog.e(TAG, "getDirectory: createDir is false and sub is not exist, return null");
                    return null;
                }
            }

            return sub;
        } else {
            TLog.e(TAG, "getDirectory failed: externalStorageState = " + externalStorageState + ", isBusy = " + isBusy);
        }
        return null;
    }

    /**
     * remove tmp files such as "andes" or "dir" when it fail to rename we won't remove them,
     * thus there will be files such as "andes123456789" or "dir987654321" building up
     * those files have exactly same format : the original name with some numbers appended to it ;
     * plus we want to get rid of those files
     *
     * @param file
     */
    private static void deleteTmpFiles(File file) {
        if (file == null) {
            return;
        }
        String name = file.getName();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        File parentFolder = file.getParentFile();
        if (parentFolder == null) {
            return;
        }
        File[] tmpFiles = parentFolder.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                if (filename.startsWith(name) && filename.length() > name.length()) {
                    String postfix = filename.substring(name.length());
                    try {
                        Long.parseLong(postfix);
                        return true;
                    } catch (NumberFormatException e) {
                    }
                }
                return false;
            }

        });

        if (tmpFiles != null) {
            for (File f : tmpFiles) {
                f.delete();
            }
        }
    }

    public static File getSdcardRoot() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Return the available space on the external storage.
     *
     * @return available size in MB
     */
    public static int getAvailableSdSize() {
        StatFs stat = new StatFs(getSdcardRoot().getPath());
        long blockSize = stat.getBlockSize();
        long blocks = stat.getAvailableBlocks();
        return (int) (blocks * blockSize / 1024 / 1024);
    }

    public static boolean isSdcardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
