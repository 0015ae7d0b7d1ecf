/*
 * A downloader with no updating or install notification. Only the finished and failed states get
 * notifications, each built as an inner class that reads the outer downloader's status sets for
 * its text and releases that status when opened or dismissed. It reports TYPE_APK to
 * DownloadManager and stores files in the base class's default directory.
 */
package com.daltedex.andes.net.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.daltedex.andes.net.download.DownloadNotificationManager.DownloadNotification;
import com.daltedex.walkietalkie.R;

import java.io.File;

public class NonApkDownloader extends MultiPackDownloader {

    public static final int TYPE_SKIN = 1;
    public static final int TYPE_APK = 2;

    public NonApkDownloader(Context context, boolean needShowNotification) {
        super(context, needShowNotification);
    }

    @Override
    protected int getDownloaderType() {
        return TYPE_APK;
    }

    @Override
    protected DownloadNotification getUpdatingNotification() {
        // With null, the updating slot stays empty, so releaseStatus can reach the all-clear
        // without waiting on an updating notification.
        return null;
    }

    @Override
    protected DownloadNotification getFinishedNotification() {
        return new FinishNotification();
    }

    @Override
    protected DownloadNotification getFailedNotification() {
        return new FailedNotification();
    }

    @Override
    protected DownloadNotification getInstallNotification(int id, String key, int status) {
        // Returning null means onFinished stores no install notification, so a callback-less
        // download leaves only an install id behind.
        return null;
    }

    @Override
    protected File getDownloadDirectory(String key) {
        return super.getDownloadDirectory(key);
    }

    public class FinishNotification extends DownloadNotification {

        public PendingIntent mPending;

        @SuppressWarnings("deprecation")
        public FinishNotification() {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // action 0 = content click, 1 = delete
            mPending = getPendingIntent(getDownloaderType(), DownloadNotification.ACTION_RUN, STATUS_FINISHED);
            notification.deleteIntent = getPendingIntent(getDownloaderType(), DownloadNotification.ACTION_CANCEL,
                    STATUS_FINISHED);
        }

        @Override
        public void updateTitle() {
            // The title shows how many ids have finished; the content lists their joined display
            // names.
            String title = mContext.getString(R.string.notification_download_finish_title, getCount(STATUS_FINISHED));
            String content = getFilenames(NonApkDownloader.STATUS_FINISHED);

            notification.tickerText = title;
            notification.setLatestEventInfo(mContext, title, content, mPending);
        }

        @Override
        public void run() {
            // Opening or dismissing both release every finished id and may release the downloader.
            releaseStatus(NonApkDownloader.STATUS_FINISHED);
        }

        @Override
        public void cancel() {
            releaseStatus(NonApkDownloader.STATUS_FINISHED);
        }
    }

    public class FailedNotification extends DownloadNotification {

        public PendingIntent mPending;

        @SuppressWarnings("deprecation")
        public FailedNotification() {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The sound plays on the first post only; MultiPackDownloader.onFailed clears defaults
            // when it reuses this notification.
            notification.defaults = Notification.DEFAULT_SOUND;
            // action 0 = content click, 1 = delete
            mPending = getPendingIntent(getDownloaderType(), DownloadNotification.ACTION_RUN, STATUS_FAILED);
            notification.deleteIntent = getPendingIntent(getDownloaderType(), DownloadNotification.ACTION_CANCEL, STATUS_FAILED);
        }

        @Override
        public void updateTitle() {
            String title = mContext.getString(R.string.notification_download_failed_title, getCount(STATUS_FAILED));
            String content = getFilenames(NonApkDownloader.STATUS_FAILED);

            notification.tickerText = title;
            notification.setLatestEventInfo(mContext, title, content, mPending);
        }

        @Override
        public void run() {
            // Both actions drop every failed id and parked downloader, so a later retry has
            // nothing to restart.
            releaseStatus(NonApkDownloader.STATUS_FAILED);
        }

        @Override
        public void cancel() {
            releaseStatus(NonApkDownloader.STATUS_FAILED);
        }

    }
}
