/*
 * Gathers the app's two log files, compresses each one into a zip beside it under the external
 * storage root, and hands them to an email app the user picks. sendLogByEmail drives the flow: it
 * zips first, then builds a multi-attachment send intent. The intent body holds device and app
 * version details followed by a localized description string. Every log path comes from one base
 * name plus either a .txt or a .zip suffix, so the zip step and the attach step agree on file
 * names only through getLogFilePath.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.utils.storage.ExternalStorage;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EmailUtil {
    private static final String INBOX_EMAIL_NAME = "support@mail.example";
    private static final String FILE_URI_PREFIX = "file://";

    /**
     * Base names shared by zipping and attaching; each maps to name.txt for the plain log and
     * name.zip for its archive.
     */
    private static final String ATTACHMENT_NAME_LOG_UTIL = "logutil";
    private static final String ATTACHMENT_NAME_ANDES_LOG = "andeslog";
    private static final String FILE_SUFFIX_PLAIN_LOG = ".txt";
    private static final String FILE_SUFFIX_ZIP_FILE = ".zip";



    /**
     * Runs zipLogFile before checking attachments so the zips match the current logs. A log that
     * has no zip at that point is left out, and if neither zip exists the intent carries an empty
     * stream list.
     */
    public static final void sendLogByEmail() {
        zipLogFile();

        Context context = TPApplication.getAppContext();
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        String[] tos = { INBOX_EMAIL_NAME };
        emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailContent());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Andes Log");

        ArrayList<Uri> imageUris = new ArrayList<Uri>();

        if (isLogFileExist(ATTACHMENT_NAME_ANDES_LOG, true)) {
            imageUris.add(Uri.parse(getPathUri(getLogFilePath(ATTACHMENT_NAME_ANDES_LOG, true))));
        }
        if (isLogFileExist(ATTACHMENT_NAME_LOG_UTIL, true)) {
            imageUris.add(Uri.parse(getPathUri(getLogFilePath(ATTACHMENT_NAME_LOG_UTIL, true))));
        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        emailIntent.setType("application/octet-stream");

        // The context is the application's, not an activity's, so starting an activity from it
        // needs FLAG_ACTIVITY_NEW_TASK. The flag is set on the chooser as well, because the
        // chooser is what actually gets started.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(emailIntent, "Choose Email Client");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * The body is a newline, the device block, a newline, the description text and a trailing
     * newline.
     */
    private static String getEmailContent() {
        String content = "";
        String mobileInfo = "\n" + getMobileInfo();
        String descriptionContent = "\n" + getDescriptionContent();

        content = mobileInfo + descriptionContent + "\n";
        return content;
    }

    private static String getDescriptionContent() {
        Context context = TPApplication.getAppContext();
        return context.getResources().getString(R.string.feedback_email_description);
    }

    private static String getMobileInfo() {
        String mobileInfo = "";
        mobileInfo = "----------------------------" +
                String.format("\nBrand: %s", Build.BRAND) +
                String.format("\nManufacturer: %s", Build.MANUFACTURER) +
                String.format("\nModel: %s", Build.MODEL) +
                String.format("\nSystem: %s", Build.VERSION.RELEASE) +
                String.format("\nVersion: %s", getVersionInfo(TPApplication.getAppContext())) +
                "\n----------------------------";

        return mobileInfo;
    }

    /**
     * Formats as name(code): versionName 2.1 with versionCode 14 gives 2.1(14). If the package
     * lookup fails, both parts stay empty and the result is ().
     */
    public static String getVersionInfo(Context context) {
        String versionName = "";
        String versionCode = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode + "";
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return String.format("%s(%s)", new String[]{versionName, versionCode});
    }

    public static void zipLogFile() {
        doZipLogFile(ATTACHMENT_NAME_LOG_UTIL);
        doZipLogFile(ATTACHMENT_NAME_ANDES_LOG);
    }

    /**
     * Rebuilds name.zip from name.txt, deleting the old zip first so a stale archive is not kept.
     * If the plain log is absent nothing happens, and any existing zip stays and is still attached
     * later. An IOException from zipping is only printed.
     */
    private static void doZipLogFile(String zippedFileName) {
        if (isLogFileExist(zippedFileName, false)) {
            String unzippedLogFilePath = getLogFilePath(zippedFileName, false);
            String zippedLogFilePath = getLogFilePath(zippedFileName, true);

            File zipFile = new File(zippedLogFilePath);
            if (FileUtils.isFileExists(zipFile)) {
                zipFile.delete();
            }

            try {
                ZipCompressor.zip(unzippedLogFilePath, zippedLogFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private static String getPathUri(String logFilePath) {
        return String.format("%s%s", new String[]{FILE_URI_PREFIX, logFilePath});
    }

    /**
     * Joins the storage root, a separator, the base name and the suffix chosen by zippedFile. With
     * root /sdcard, ("logutil", true) gives /sdcard/logutil.zip and ("logutil", false) gives
     * /sdcard/logutil.txt.
     */
    private static String getLogFilePath(String fileName, boolean zippedFile) {
        String sdcardPath = ExternalStorage.getSdcardRoot().getAbsolutePath();
        String logFileName = "";
        logFileName = String.format("%s%s%s%s",new String[]{sdcardPath, File.separator, fileName, zippedFile ? FILE_SUFFIX_ZIP_FILE : FILE_SUFFIX_PLAIN_LOG});
        return logFileName;
    }

    private static boolean isLogFileExist(String fileName, boolean zippedFile) {
        String logFileName = getLogFilePath(fileName, zippedFile);
        File logFile = new File(logFileName);
        return FileUtils.isFileExists(logFile);
    }

}
