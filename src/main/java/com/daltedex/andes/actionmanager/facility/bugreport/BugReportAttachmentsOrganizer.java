/*
 * Builds a feedback bundle. It empties the output directory, copies the app's log files with their
 * historic companions, a system trace file and database files into it, trims the copies to a size
 * budget, writes the user's reason next to them and zips the whole directory into one archive
 * beside it. organizeFeedbackLogs, writeFeedbackReasonToFile and zipLogFiles must run in that
 * order, as the uploader does, because organizing wipes the directory that the reason file and the
 * zip depend on. getZippedLogFilePath then names the archive to send.
 */
package com.daltedex.andes.actionmanager.facility.bugreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.facility.StorageConsts;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ZipCompressor;
import com.daltedex.andes.utils.storage.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BugReportAttachmentsOrganizer {
    private static final String TAG = "BugReportAttachmentsOrganizer";
    /**
     * Per-log budget of 30 MiB, shared in the output directory between a log copy and its historic
     * companion.
     */
    private static final int TRUNCATED_LOG_SIZE = 30 * 1024 * 1024;    // 30M
    private static final String ZIPPED_LOG_FILE_NAME = "output.zip";
    private static final String REASON_FILE_NAME = "feedback_reason.txt";

    public void organizeFeedbackLogs() {
        StorageManager storageManager = StorageManager.getInst();
        File outputDir = storageManager.getDirectory(StorageConsts.DIR_NAME_OUTPUT);
        // Deleting and recreating the directory clears every file from a previous report;
        // getDirectory would create the directory anyway if it were missing.
        if (outputDir.exists()) {
            FileUtils.deleteDir(outputDir);
            storageManager.getDirectory(StorageConsts.DIR_NAME_OUTPUT, true);
        }

        // All copies happen before any truncation, and truncation only touches the copies in the
        // output directory, so the live logs are left as they are.
        copyLogsToOutputDir(StorageConsts.LOG_FILE_ANDES_LOGCAT);
        copyLogsToOutputDir(StorageConsts.LOG_FILE_LOG_UTIL);
        copyLogsToOutputDir(StorageConsts.LOG_FILE_LOOOP);
        copyLogsToOutputDir(StorageConsts.CRASH_INFO_FILE);

        truncateLogFile(StorageConsts.LOG_FILE_ANDES_LOGCAT);
        truncateLogFile(StorageConsts.LOG_FILE_LOG_UTIL);
        truncateLogFile(StorageConsts.LOG_FILE_LOOOP);
        truncateLogFile(StorageConsts.CRASH_INFO_FILE);
        copyTraceFile();
        copyDatabaseFile();
    }

    private void copyLogsToOutputDir(final String logFileName) {
        StorageManager storageManager = StorageManager.getInst();
        File logFile = storageManager.getLogFile(logFileName);
        File historicLogFile = storageManager.getLogFile(logFileName + StorageConsts.HISTORIC_LOG_FILE_SUFFIX);
        File outputLogFile = getLogFileInOutputDir(logFileName);
        File outputHistoricLogFile = getLogFileInOutputDir(logFileName + StorageConsts.HISTORIC_LOG_FILE_SUFFIX);

        // The historic file is skipped entirely when the current log alone already reaches the 30
        // MiB budget, since it would get no room after truncation.
        long logFileLength = FileUtils.getFileLength(logFile.getAbsolutePath());
        if (logFileLength < TRUNCATED_LOG_SIZE) {
            FileUtils.copyFile(historicLogFile, outputHistoricLogFile);
        }
        FileUtils.copyFile(logFile, outputLogFile);
    }

    private void truncateLogFile(final String logFileName) {
        File logFile = getLogFileInOutputDir(logFileName);
        File histLogFile = getLogFileInOutputDir(logFileName + StorageConsts.HISTORIC_LOG_FILE_SUFFIX);

        long logFileTotalSize = FileUtils.getFileLength(logFile.getAbsolutePath());
        // The historic copy gets whatever the current log leaves of the budget. A 10 MiB log
        // leaves 20 MiB for the historic file. A 35 MiB log gives a negative value, so the
        // historic copy is not trimmed here, and it was not copied either.
        long logFileTruncateSize = TRUNCATED_LOG_SIZE - logFileTotalSize;
        if (logFileTruncateSize > 0) {
            FileUtils.truncateFileFromEnd(histLogFile.getAbsolutePath(), (int)logFileTruncateSize);
        }
        FileUtils.truncateFileFromEnd(logFile.getAbsolutePath(), TRUNCATED_LOG_SIZE);
    }

    private void copyTraceFile() {
        // Takes the system ANR traces file from its fixed platform location into the bundle.
        File traceFile = new File("/data/anr/" + StorageConsts.SYSTEM_TRACE_FILE);
        File dstFile = getLogFileInOutputDir(StorageConsts.SYSTEM_TRACE_FILE);
        FileUtils.copyFile(traceFile, dstFile);
    }

    private void copyDatabaseFile() {
        // The database file and its journal file are both copied, so the bundle carries what the
        // database held when the report was made.
        File andesDbFile = new File("/data/data/com.daltedex.walkietalkie/databases/andes.db");
        File andesDbJournalFile = new File("/data/data/com.daltedex.walkietalkie/databases/andes.db-journal");
        File dstAndesDbFile = getLogFileInOutputDir("andes.db");
        File dstAndesDbJournalFile = getLogFileInOutputDir("andes.db-journal");
        FileUtils.copyFile(andesDbFile, dstAndesDbFile);
        FileUtils.copyFile(andesDbJournalFile, dstAndesDbJournalFile);
    }

    /**
     * Resolves each name against the output directory afresh, so the directory is recreated if
     * something removed it between calls.
     */
    private File getLogFileInOutputDir(final String logFileName) {
        File outputLogDir = StorageManager.getInst().getDirectory(StorageConsts.DIR_NAME_OUTPUT);
        String logFilePath = outputLogDir.getAbsolutePath() + File.separator + logFileName;
        File logFile = new File(logFilePath);
        return logFile;
    }

    public void zipLogFiles() {
        File outputLogDir = StorageManager.getInst().getDirectory(StorageConsts.DIR_NAME_OUTPUT);
        String zipFilePath = getZippedLogFilePath();
        doZipFile(outputLogDir.getAbsolutePath(), zipFilePath);
    }

    private void doZipFile(final String originalFilePath, final String dstFilePath) {
        File zipFile = new File(dstFilePath);
        // A previous archive is removed first so the new zip starts from an empty file.
        if (FileUtils.isFileExists(zipFile)) {
            zipFile.delete();
        }

        try {
            long currentTimestamp = System.currentTimeMillis();
            TLog.d(TAG, "before zip file: originalFilePath = " + originalFilePath + ", dstFilePath = " + dstFilePath);
            ZipCompressor.zip(originalFilePath, dstFilePath);
            TLog.d(TAG, "after zip file: time cost = "  + (System.currentTimeMillis() - currentTimestamp));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getZippedLogFilePath() {
        // The archive sits in the storage root named "/", outside the output directory, so zipping
        // that directory does not pull the archive into itself.
        return StorageManager.getInst().getDirectory("/") + File.separator + ZIPPED_LOG_FILE_NAME;
    }

    public void writeFeedbackReasonToFile(final String reason) {
        String filePath = StorageManager.getInst().getDirectory(StorageConsts.DIR_NAME_OUTPUT) + File.separator + REASON_FILE_NAME;
        try {
            FileOutputStream fos = new FileOutputStream(new File(filePath));
            try {
                fos.write(reason.getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With reason "crash on start" the result is the device and account block, a blank line, then
     * "crash on start"; a null reason leaves only the block followed by two newlines.
     */
    public String getCompletedReasonStr(String reason) {
        String strUserBasicInfo = getUserBasicInfo();
        String strFeedbackMsg = reason == null ? "" : reason;
        return strUserBasicInfo + "\n\n" + strFeedbackMsg;
    }

    /**
     * Builds a dashed-framed block from Build fields, the app version and three stored account
     * values, each defaulting to an empty string when unset.
     */
    private String getUserBasicInfo() {
        String info = "----------------------------";
        info += String.format("\nBrand: %s", Build.BRAND);
        info += String.format("\n\nManufacturer: %s", Build.MANUFACTURER);
        info += String.format("\n\nModel: %s", Build.MODEL);
        info += String.format("\n\nSystem: %s", Build.VERSION.RELEASE);
        info += String.format("\n\nVersion: %s", getVersionInfo(TPApplication.getAppContext()));
        String strNickName = PrefUtil.getKeyString("personal_nickname", "");
        info += String.format("\n\nNick name: %s", strNickName);
        String strPhoneNumber = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
        info += String.format("\n\nPhone number: %s", strPhoneNumber);
        String strUserId = PrefEssentialUtil.getKeyString("account_user_id", "");
        info += String.format("\n\nUser ID: %s", strUserId);
        info += "\n----------------------------";
        return info;
    }

    private String getVersionInfo(Context ctx) {
        String versionCode = "";
        String versionName = "";

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = "" + pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Yields "versionName(versionCode)"; if the package lookup fails, both parts stay empty
        // and the result is "()".
        return String.format("%s(%s)", versionName, versionCode);
    }
}
