/*
 * Checks for and installs app updates. A manual check runs NetEngine's update query off the UI
 * thread, saves the answer in preferences, and either opens AppUpdateActivity or shows a result
 * dialog. A download runs on a DownloadApkThread. That thread starts a SingleFileDownloader, whose
 * Handler messages drive the notification, the caller's UpdateCallback and the shared flags
 * mIsAppUpdateRunning, mDownloaded and mDownload. Broadcast receivers tied to the notification
 * handle cancel, retry, dismiss and connectivity changes. For the Wi-Fi background path,
 * setBackgroundWifiDownload must come before downBackgroundWifi; the finished APK path is saved
 * for extisApk and installApk.
 */
package com.daltedex.andes.tools.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.model.basic.AppUpdateData;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.download.DownloadManager;
import com.daltedex.andes.net.download.SingleFileDownloader;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TAsyncTask;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.PerformanceTrackUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One shared instance holds the download state, so preCheck and download both refuse to start
 * while mIsAppUpdateRunning is set. That flag is raised by start and progress messages and lowered
 * on finish, failure or cancel.
 */
public class AppUpdaterNew {
    private static final String TAG = "AppUpdaterNew";
    /**
     * Created lazily by getInst; downBackgroundWifi does nothing until it exists.
     */
    private static AppUpdaterNew mInstance = null;
    /**
     * Set false when a download begins and true after success or cancel. Once true, onProgress
     * drops any late progress messages.
     */
    private boolean mDownloaded = false;
    /**
     * Static so that cancel, running on another thread, reaches the downloader created by the
     * latest downloadApk call, including one restarted by continueDownload.
     */
    private static SingleFileDownloader singleDownloader;
    /**
     * The current worker. It is cleared on finish, failure, cancel, or when run finds the wrong
     * network type. isDownloading treats a non-null value with mDownloaded false as a download in
     * progress.
     */
    private DownloadApkThread mDownload;
    private static final String UPDATE_APK_DIR = "updateDir";
    public static final String UPDATE_CANCEL_ACTION = "com.daltedex.andes.update_cancel";
    public static final String UPDATE_CONTINUE_ACTION = "com.daltedex.andes.update_continue";
    public static final String UPDATE_CONTINUE_CANCEL_ACTION = "com.daltedex.andes.update_continue_cancel";

    public static final String KEY_CONTENT = "content";
    public static final String KEY_DATE = "date";
    public static final String KEY_SIZE = "size";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TYPE = "type";
    public static final String KEY_UPDATE = "update_type";
    public static final String KEY_URL = "url";
    public static final String KEY_VERSION = "version";

    public static final int UPDATE_WEAK = 0;
    public static final int UPDATE_NORAML = 1;
    public static final int UPDATE_FORCE = 2;

    /**
     * Result codes passed from doInBackground to onPostExecute inside an AppUpdateResult.
     */
    private static final int PROCESS_ONGOING = 1;
    private static final int PROCESS_NO_NEED_UPDATE = 2;
    private static final int PROCESS_GO_TO_UPDATE = 3;
    private static final int PROCESS_NETWORK_ERROR = 4;
    /**
     * Start, progress, failure and install notices all use this one id, so each notify replaces
     * the previous notice; installApk and notifyStart cancel it.
     */
    private static final int APP_UPDATER_ID = 100;
    private boolean mIsAppUpdateRunning;

    /**
     * Starts as the application context; setConext and downBackgroundWifi replace it. It is used
     * for toasts, the notification manager, pending intents and the install after a foreground
     * download.
     */
    private Context mCtx;
    /**
     * A non-null value marks the current download as a background Wi-Fi one. onFinished reads it
     * to choose between an install notification and an immediate install, then clears it.
     */
    private String mDownloadedUrl = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AppUpdaterNew getInst() {
        if (mInstance == null) {
            mInstance = new AppUpdaterNew();
        }

        return mInstance;
    }

    private AppUpdaterNew() {
        mCtx = TPApplication.getAppContext();
    }

    public void setConext(Context ctx) {
        this.mCtx = ctx;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    /**
     * Only records the URL; nothing downloads until downBackgroundWifi is called on Wi-Fi.
     */
    public void setBackgroundWifiDownload(String url) {
        TLog.d(TAG, "setBackgroundWifiDownload URL=" + url);
        mDownloadedUrl = url;
    }

    /*
     * Starts the pending background download when connected to Wi-Fi.
     */
    public void downBackgroundWifi(Context ctx) {
        // The context is replaced before any check, so even when nothing starts, later toasts and
        // notifications use this context.
        this.mCtx = ctx;
        boolean isWifi = NetworkUtil.isWifi();
        // Needs Wi-Fi now and no active run. The download is started Wi-Fi-only, so run checks
        // Wi-Fi again and a later connectivity change can cancel it.
        if (mInstance != null && isWifi && !mIsAppUpdateRunning) {
            if (mDownloadedUrl != null && mDownloadedUrl.length() > 0) {
                TLog.d(TAG, "downBackgroundWifi start....");
                // No callback is passed, so progress reaches only the notification unless
                // setDownLoadCallback attaches one later.
                mInstance.download(mDownloadedUrl, true, null);
            }
        }

    }

    /**
     * True only when onFinished has stored a path and that file still exists; the empty default
     * fails the length test before any file lookup.
     */
    public boolean extisApk() {
        String path = PrefUtil.getKeyString("app_background_apk_path", "");
        return path.length() > 0 && FileUtils.isFileExists(path);
    }

    /**
     * Removes the notification through mCtx but starts the install with the given ctx, using the
     * path saved by onFinished.
     */
    public void installApk(Context ctx) {
        TLog.d(TAG, "installApk start....");
        NotificationManager notiManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.cancel(APP_UPDATER_ID);
        String path = PrefUtil.getKeyString("app_background_apk_path", "");
        FileUtils.installApp(ctx, path);
    }

    /**
     * Manual update check with UI. doInBackground decides the state, publishProgress opens the
     * waiting dialog, and onPostExecute turns the state into either the update screen or a message
     * in the same dialog.
     */
    public void preCheck(final Context ctx) {
        new TAsyncTask<Void, Integer, AppUpdateResult>() {

            TDialog dialog = null;
            View dialogPositive = null;
            // True while the waiting dialog is up. It is cleared by the result or by cancelling
            // the dialog, which stops the dot animation from reposting itself.
            private boolean manualChecking = false;

            private final int SHOW_WAITING_DIALOG = 1;

            // Builds the dialog on the UI thread but does not show it; it appears only when
            // SHOW_WAITING_DIALOG is published or in onPostExecute. The positive button stays
            // hidden while waiting.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                dialog = new TDialog(ctx, 1);
                dialog.setTitle(R.string.update_title);
                dialog.setContentView(R.layout.dlg_update_check);

                dialogPositive = dialog.findViewById(R.id.positiveBtn);
                dialogPositive.setVisibility(View.GONE);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // SHOW_WAITING_DIALOG is the only value doInBackground publishes.
                int message = values[0];
                switch (message) {
                    case SHOW_WAITING_DIALOG:
                        manualChecking = true;

                        // Animates the waiting dots while the manual check is running
                        new Runnable() {
                            int maxPoint = 3;
                            int pointCount = 1;

                            @Override
                            public void run() {
                                // The runnable is run directly once, so the first frame draws at
                                // once, and then reposts itself every 500 ms on ModelManager's
                                // handler. pointCount goes 1, 2, 3 and back to 1, so the text
                                // cycles ".", "..", "...". If the view is not found, nothing is
                                // reposted and the loop ends.
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < pointCount; i++) {
                                    sb.append(".");
                                }
                                TextView process = (TextView) dialog.getContainer()
                                        .findViewById(R.id.process_text_point);
                                if (process != null) {
                                    process.setText(sb.toString());
                                    pointCount++;
                                    if (pointCount > maxPoint) {
                                        pointCount = 1;
                                    }

                                    if (manualChecking) {
                                        ModelManager.getInst().getHandler().postDelayed(this, 500);
                                    }
                                }


                            }
                        }.run();

                        // cancel(false) lets the background check run to its end; the isCancelled
                        // test in onPostExecute then throws the result away.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                manualChecking = false;
                                cancel(false);
                            }
                        });

                        if (!dialog.isShowing()) {
                            dialog.show();
                        }

                        break;
                    default:
                        break;
                }
            }

            @Override
            protected void onPostExecute(AppUpdateResult result) {
                super.onPostExecute(result);
                // After the user cancels, no update screen or message is shown.
                if (isCancelled()) {
                    return;
                }

                manualChecking = false;
                int resultCode = result.state;
                switch (resultCode) {
                    // NEW_TASK is set because ctx need not be an Activity. The fetched data goes
                    // to AppUpdateActivity as "update_data".
                    case PROCESS_GO_TO_UPDATE:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Intent it = new Intent(ctx, AppUpdateActivity.class);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.putExtra("show_type", AppUpdateActivity.SHOWTYPE_SETTING);
                        it.putExtra("update_data",
                                result.data);
                        it.putExtra("show_weak_update", true);
                        ctx.startActivity(it);

                        break;
                    case PROCESS_ONGOING:
                    case PROCESS_NO_NEED_UPDATE:
                    case PROCESS_NETWORK_ERROR:
                    default:
                        // The same dialog is reused with a standard container. ONGOING and
                        // NETWORK_ERROR return before the waiting dialog is published, so for them
                        // the dialog first appears here. NO_NEED_UPDATE and any unknown code show
                        // the up-to-date text.
                        dialog.setContentView(
                                SkinManager.getInst().inflate(ctx, R.layout.dlg_standard_container));

                        TextView msg = (TextView) dialog.getContainer().findViewById(R.id.msg);
                        if (resultCode == PROCESS_ONGOING) {
                            msg.setText(R.string.update_ongoing);
                        } else if (resultCode == PROCESS_NETWORK_ERROR) {
                            msg.setText(R.string.update_no_network);
                        } else {
                            msg.setText(R.string.update_uptodate);
                        }
                        // The button only closes the dialog; no state changes.
                        dialogPositive.setVisibility(View.VISIBLE);
                        dialogPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View view) {
                                VdsAgent.onClick(this, view);
                                dialog.dismiss();
                            }
                        });

                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                        break;
                }
            }

            @Override
            protected AppUpdaterNew.AppUpdateResult doInBackground(Void... params) {
                AppUpdaterNew.AppUpdateResult ret;
                // The running and network checks come before the waiting dialog and the sleep, so
                // those two answers come back without the delay.
                if (mIsAppUpdateRunning) {
                    ret = new AppUpdaterNew.AppUpdateResult(PROCESS_ONGOING, null);
                    return ret;
                }

                if (!NetworkUtil.isNetworkAvailable()) {
                    ret = new AppUpdaterNew.AppUpdateResult(PROCESS_NETWORK_ERROR, null);
                    return ret;
                }

                publishProgress(SHOW_WAITING_DIALOG);

                // Waits 1500 ms after asking for the waiting dialog and before the network
                // request.
                PerformanceTrackUtil.sleep(1500);

                // A null result means no update is offered.
                AppUpdateData appUpdateData = checkUpdate();

                if (appUpdateData != null) {
                    ret = new AppUpdaterNew.AppUpdateResult(PROCESS_GO_TO_UPDATE, appUpdateData);
                } else {
                    ret = new AppUpdaterNew.AppUpdateResult(PROCESS_NO_NEED_UPDATE, null);
                }

                return ret;
            }
        }.execute();
    }

    /**
     * Blocking query through NetEngine, called here from doInBackground. A non-null result is
     * saved as JSON under "app_updater_info_manual" using the KEY_ names. A null result saves
     * nothing, so any earlier saved value stays.
     */
    public static AppUpdateData checkUpdate() {
        AppUpdateData appUpdateData = NetEngine.getInst().appUpdate();
        Log.d(TAG, "appUpdateData = " + appUpdateData);
        if (appUpdateData != null) {
            Map<String, Object> map = new HashMap<>();
            map.put(KEY_URL, appUpdateData.url);
            map.put(KEY_TITLE, appUpdateData.title);
            map.put(KEY_SIZE, appUpdateData.size);
            map.put(KEY_DATE, appUpdateData.date);
            map.put(KEY_CONTENT, appUpdateData.content);
            map.put(KEY_UPDATE, appUpdateData.updateType);

            PrefUtil.setKey("app_updater_info_manual", new JSONObject(map).toString());
        }
        return appUpdateData;
    }

    /**
     * Order matters: reject while a run is active or a worker exists, reject without a network,
     * reset mDownloaded, then build the worker. prepareHandler runs on the calling thread before
     * start, so the Handler binds to the caller's Looper, and this method must be called from a
     * thread that has one.
     */
    public void download(String url, boolean isWifiOnly, UpdateCallback callback) {
        //正在更新
        if (mIsAppUpdateRunning || isDownloading()) {
            // Shows a toast and returns without touching the current download.
            Toast toast = Toast.makeText(mCtx, R.string.update_ongoing, Toast.LENGTH_LONG);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
            return;
        }
        //网络问题
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast toast = Toast.makeText(mCtx, R.string.update_no_network, Toast.LENGTH_LONG);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
            return;
        }
        // Reset first so that isDownloading reports true as soon as mDownload is assigned.
        mDownloaded = false;
        mDownload = new DownloadApkThread(url, isWifiOnly, callback);
        // getApkName keeps the text after the last slash: "a/b/app.apk" gives "app.apk". A URL
        // with no slash gives lastIndexOf -1, so the whole string is used.
        boolean ret = mDownload.prepareApkFile(getApkName(url));
        if (ret) {
            mDownload.prepareHandler();
            mDownload.start();
            TLog.d(TAG, "download task start.....");
        }
    }

    /**
     * True from download until a finish, failure or cancel clears mDownload or sets mDownloaded.
     */
    public boolean isDownloading() {
        return mDownload != null && !mDownloaded;
    }

    /**
     * Replaces the current worker's callback, so later messages go to the new one. It does nothing
     * when there is no worker.
     */
    public void setDownLoadCallback(UpdateCallback callback) {
        if (mDownload != null) {
            mDownload.setCallback(callback);
        }
    }

    /**
     * Last percentage stored by onProgress, or 0 when no worker exists.
     */
    public int downloadProcess() {
        int process = 0;
        if (mDownload != null) {
            process = mDownload.downloadProcess();
        }
        return process;
    }

    private String getApkName(String url) {
        int index = url.lastIndexOf('/');
        return url.substring(index + 1, url.length());
    }

    /**
     * Expects a current worker: mDownload is dereferenced without a null check.
     */
    public void cancelDownload() {
        mDownload.cancel();
    }

    /**
     * Invoked from the progress Handler, meaning on the thread whose Looper the Handler bound to
     * in download.
     */
    public interface UpdateCallback {

        void onDownloadStart();

        void onDownloadFailed();

        void onDownloadSuccess();

        void onDownloadCanceled();

        void onDownloadProgress(int process);
    }

    /**
     * The thread only decides whether to start. Results then arrive as Handler messages from
     * SingleFileDownloader, and all state changes happen in those message handlers on the
     * Handler's thread.
     */
    private class DownloadApkThread extends Thread {
        private File mApkFile;
        private Handler mProgressHandler;
        private NotificationManager mNotiManager;
        private Notification mNotification;
        private String mUrl;
        private boolean mWifiOnly;
        /**
         * Last percentage received, read by downloadProcess.
         */
        private int mProcess;
        private UpdateCallback mCallback;

        public DownloadApkThread(String url, boolean isWifiOnly, UpdateCallback callback) {
            TLog.d(TAG, "DownloadApkThread = " + callback);
            mUrl = url;
            mWifiOnly = isWifiOnly;
            mCallback = callback;

        }

        /**
         * Runs once per thread start; a retry goes through continueDownload, not run.
         */
        @Override
        public void run() {
            TLog.d(TAG, "DownloadApkThread run = " + mUrl);
            if (mIsAppUpdateRunning) {
                return;
            }
            // A normal download needs any network; a Wi-Fi-only one needs Wi-Fi. Otherwise
            // mDownload is cleared only if it still points here, so a newer worker is not wiped.
            if (!mWifiOnly && NetworkUtil.isNetworkAvailable() || mWifiOnly && NetworkUtil.isWifi()) {
                TLog.d(TAG, "DownloadApkThread downloadApk = " + mUrl);
                downloadApk(mUrl);
            } else if (mDownload == this) {
                mDownload = null;
            }

        }


        public int downloadProcess() {
            return mProcess;
        }

        public void setCallback(UpdateCallback callback) {
            TLog.d(TAG, "setCallback = " + callback);
            mCallback = callback;
        }

        /**
         * Called from the retry broadcast after onFailed cleared mDownload. It makes this worker
         * current again and restarts into the same file with the same Handler, on the receiver's
         * thread instead of a new worker thread.
         */
        private void continueDownload() {
            if (mIsAppUpdateRunning) {
                return;
            }
            if (!mWifiOnly && NetworkUtil.isNetworkAvailable() || mWifiOnly && NetworkUtil.isWifi()) {
                mDownloaded = false;
                mDownload = this;
                downloadApk(mUrl);
            }
        }

        /**
         * DownloadManager is set up on first use. A fresh SingleFileDownloader is made for each
         * attempt and stored in the static field so that cancel can reach it.
         */
        private void downloadApk(String url) {
            if (!DownloadManager.isInitialized()) {
                DownloadManager.init(mCtx);
            }
            singleDownloader = new SingleFileDownloader(url, mApkFile, 0, mProgressHandler);
            singleDownloader.download();
        }

        /**
         * cancelDownload runs on its own thread, so the caller returns without waiting for it. The
         * flags are then reset so that new checks and downloads can start, and mDownloaded true
         * makes onProgress drop any progress still queued.
         */
        private void cancel() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (singleDownloader != null) {
                        singleDownloader.cancelDownload();
                    }
                }
            }).start();
            if (mCallback != null) {
                mCallback.onDownloadCanceled();
            }
            if (processReceiver != null) {
                TPApplication.getAppContext().unregisterReceiver(processReceiver);
                processReceiver = null;
            }
            mIsAppUpdateRunning = false;
            mDownloaded = true;
            mDownload = null;
        }

        /**
         * Builds the target file under the "updateDir" storage directory and deletes any file of
         * the same name. It returns true whatever the delete returns.
         */
        private boolean prepareApkFile(String name) {
            File parentfile = StorageManager.getInst().getDirectory(UPDATE_APK_DIR);
            mApkFile = new File(parentfile, name);

            if (mApkFile.exists()) {
                mApkFile.delete();

            }
            return true;
        }

        /**
         * Created once per worker. The Handler binds to the calling thread's Looper, so every
         * callback and flag change below happens on that thread.
         */
        @SuppressLint("HandlerLeak")
        private void prepareHandler() {
            if (mProgressHandler == null) {
                mProgressHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // SUCCESS and START are tested before the 0..MAX_PROGRESS range, so if
                        // either value falls inside that range it still goes to onFinished or
                        // onStart rather than onProgress.
                        int state = msg.what;
                        // what: 0 start, 200 complete, 0..100 progress, -1 error, -3 no free space
                        if (state == SingleFileDownloader.START) {
                            onStart();
                        } else if (state == SingleFileDownloader.SUCCESS) {
                            onFinished();
                        } else if (state >= 0 && state <= SingleFileDownloader.MAX_PROGRESS) {
                            // arg1 and arg2 carry the byte counts; onProgress takes them but only
                            // uses the percentage.
                            int recevedBytes = msg.arg1;
                            int totalBytes = msg.arg2;
                            onProgress(state, recevedBytes, totalBytes);
                        } else if (state == SingleFileDownloader.FAILED) {
                            onFailed();
                        } else if (state == SingleFileDownloader.NO_ENOUGH_SPACE) {
                            Toast toast = Toast.makeText(TPApplication.getAppContext(),
                                    TPApplication.getAppContext()
                                            .getString(R.string.download_app_failed_no_space),
                                    Toast.LENGTH_LONG);
                            if (!(toast instanceof Toast)) {
                                toast.show();
                            } else {
                                VdsAgent.showToast(toast);
                            }
                            // Running out of space shows a toast and then takes the same failure
                            // path as an error.
                            onFailed();
                        }
                    }
                };
            }
        }


        /**
         * Marks the update as running, then builds and posts the progress notification before
         * telling the callback.
         */
        private void onStart() {
            mIsAppUpdateRunning = true;
            notifyStart();
            if (mCallback != null) {
                mCallback.onDownloadStart();
            }

        }

        /**
         * Saves the APK path for extisApk and installApk. A foreground download (mDownloadedUrl
         * null) removes the notification and installs at once. A background one turns the
         * notification into an install prompt and clears the URL, so the next download is treated
         * as foreground. The worker then unregisters its receiver and clears mDownload.
         */
        private void onFinished() {
            FileUtils.chmod("604", mApkFile.getAbsolutePath());
            mIsAppUpdateRunning = false;
            String path = mApkFile.getAbsolutePath();
            PrefUtil.setKey("app_background_apk_path", path);
            TLog.i(TAG, "download app success, path = " + path);
            if (mDownloadedUrl == null) {
                if (mNotiManager != null) {
                    mNotiManager.cancel(APP_UPDATER_ID);
                }
                FileUtils.installApp(mCtx, mApkFile.getAbsolutePath());
            } else {

                notifyInstall();
                mDownloadedUrl = null;

            }
            mDownloaded = true;
            if (mCallback != null) {
                mCallback.onDownloadSuccess();
            }
            if (processReceiver != null) {
                TPApplication.getAppContext().unregisterReceiver(processReceiver);
                processReceiver = null;
            }

            mDownload = null;
        }


        private void onProgress(int process, int recevedBytes, int totalBytes) {
            // Ignores messages that arrive after success or cancel.
            if (mDownloaded) {
                return;
            }
            TLog.d(TAG, "onProgress = " + process + ",back=" + mCallback);

            mProcess = process;
            notifyProgress(process);
            // Set again on every progress message, so preCheck and download keep reporting an
            // ongoing update while messages arrive.
            mIsAppUpdateRunning = true;
            if (mCallback != null) {
                mCallback.onDownloadProgress(process);
            }

        }

        /**
         * Turns the notification into a retry prompt and clears mDownload. The worker stays
         * reachable through the cancelReceiver that notifyFailed registers, which is how the retry
         * broadcast reaches continueDownload.
         */
        private void onFailed() {
            mIsAppUpdateRunning = false;
            notifyFailed();
            if (mCallback != null) {
                mCallback.onDownloadFailed();
            }
            if (processReceiver != null) {
                TPApplication.getAppContext().unregisterReceiver(processReceiver);
                processReceiver = null;
            }
            mDownload = null;
        }

        /**
         * Does nothing unless onStart built a notification. Tapping the notice launches the
         * install intent for the downloaded file.
         */
        private void notifyInstall() {
            TLog.d(TAG, "notifyInstall......notification=" + mNotification);
            if (mNotification != null) {
                Intent intent = FileUtils.installIntent(mApkFile.getAbsolutePath());
                PendingIntent pendingIntent = PendingIntent.getActivity(mCtx, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mNotification.contentIntent = pendingIntent;
                mNotification.contentView.setTextViewText(android.support.design.R.id.text,
                        mCtx.getString(R.string.download_app_install));
                mNotiManager.notify(APP_UPDATER_ID, mNotification);

            }
        }

        /**
         * Registers cancelReceiver for the retry and dismiss actions. Tapping the notice
         * broadcasts UPDATE_CONTINUE_ACTION and swiping it away broadcasts
         * UPDATE_CONTINUE_CANCEL_ACTION. Both PendingIntents use request code 0, but their actions
         * differ, so they stay distinct PendingIntents.
         */
        private void notifyFailed() {

            if (mNotification != null) {
                IntentFilter filter = new IntentFilter();
                cancelReceiver = new UpdateReceiver();
                filter.addAction(UPDATE_CONTINUE_ACTION);
                filter.addAction(UPDATE_CONTINUE_CANCEL_ACTION);
                TPApplication.getAppContext().registerReceiver(cancelReceiver, filter);

                Intent intent = new Intent(UPDATE_CONTINUE_ACTION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mCtx, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mNotification.contentIntent = pendingIntent;

                Intent intentCancel = new Intent(UPDATE_CONTINUE_CANCEL_ACTION);
                PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(mCtx, 0, intentCancel,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mNotification.deleteIntent = pendingIntentCancel;
                mNotification.contentView.setTextViewText(android.support.design.R.id.text,
                        mCtx.getString(R.string.download_app_failed));
                mNotiManager.notify(APP_UPDATER_ID, mNotification);

            }
        }


        /**
         * The first progress after a retry unregisters the leftover cancelReceiver. A
         * processReceiver is registered only if none exists; newNotification normally made one
         * already. Example: process 42 sets the bar to 42 of 100 and the text to the percentage
         * string followed by "42%".
         */
        private void notifyProgress(int process) {
            if (mNotification != null) {
                if (cancelReceiver != null) {
                    TPApplication.getAppContext().unregisterReceiver(cancelReceiver);
                    cancelReceiver = null;
                }
                if (processReceiver == null) {
                    processReceiver = new UpdateReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(UPDATE_CANCEL_ACTION);
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    TPApplication.getAppContext().registerReceiver(processReceiver, filter);
                    Intent intent = new Intent(UPDATE_CANCEL_ACTION);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mCtx, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    mNotification.deleteIntent = pendingIntent;

                }
                mNotification.contentView.setProgressBar(R.id.process, 100, process, false);
                String progressText =
                        mCtx.getString(R.string.download_app_percentage) + process + "%";
                mNotification.contentView.setTextViewText(android.support.design.R.id.text, progressText);
                mNotiManager.notify(APP_UPDATER_ID, mNotification);

            }
        }

        /**
         * Gets the manager on first use and cancels any earlier notice, such as a retry or install
         * prompt. It drops a leftover cancelReceiver, then posts a fresh notification with its bar
         * at 2 of 100.
         */
        private void notifyStart() {
            if (mNotiManager == null) {
                mNotiManager = (NotificationManager) mCtx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            }

            mNotiManager.cancel(APP_UPDATER_ID);

            if (cancelReceiver != null) {
                TPApplication.getAppContext().unregisterReceiver(cancelReceiver);
                cancelReceiver = null;
            }
            mNotification = newNotification(
                    mCtx.getString(R.string.download_app_in_progress),
                    2);
            mNotification.contentView.setTextViewText(android.support.design.R.id.text,
                    mCtx.getString(R.string.download_app_in_progress));
            mNotiManager.notify(APP_UPDATER_ID, mNotification);

        }

        /**
         * One receiver class serves both roles; which actions reach an instance depends on the
         * filter it was registered with.
         */
        private class UpdateReceiver extends BroadcastReceiver {
            /**
             * Counts connectivity broadcasts. CONNECTIVITY_ACTION is sticky, so registering
             * delivers the current state at once, and that first delivery only increments the
             * count.
             */
            int changeTime = 0;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UPDATE_CANCEL_ACTION.equals(action)) {
                    cancel();

                }
                // Example: on a Wi-Fi-only download, a later broadcast showing no Wi-Fi calls
                // cancel, which unregisters this receiver and resets the flags. onFailed then
                // posts the retry notice and registers cancelReceiver.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (changeTime > 0 && mWifiOnly && !NetworkUtil.isWifi()) {
                        cancel();
                        onFailed();

                    } else {
                        changeTime++;
                    }
                }

                // Restarts the download and drops the retry receiver; the next progress message
                // registers a processReceiver again.
                if (UPDATE_CONTINUE_ACTION.equals(action)) {
                    continueDownload();

                    if (cancelReceiver != null) {
                        TPApplication.getAppContext().unregisterReceiver(cancelReceiver);
                        cancelReceiver = null;
                    }

                }
                // Dismissing the retry notice only unregisters its receiver; mDownload stays null
                // from onFailed.
                if (UPDATE_CONTINUE_CANCEL_ACTION.equals(action)) {
                    if (cancelReceiver != null) {
                        TPApplication.getAppContext().unregisterReceiver(cancelReceiver);
                        cancelReceiver = null;
                    }
                }
            }
        }

        /**
         * processReceiver listens for cancel and connectivity during a run; cancelReceiver listens
         * for retry and dismiss after a failure. Each is set to null after being unregistered, so
         * it is not unregistered twice.
         */
        UpdateReceiver processReceiver = null;
        UpdateReceiver cancelReceiver = null;

        /**
         * Registers a processReceiver as a side effect. On API levels above 10 it builds through
         * NotificationCompat with only the small icon. Older levels use the legacy constructor
         * with an empty broadcast as contentIntent. Both get a deleteIntent broadcasting
         * UPDATE_CANCEL_ACTION, so swiping the progress notice away cancels the download.
         */
        private Notification newNotification(String reminderText, int progressRate) {
            processReceiver = new UpdateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(UPDATE_CANCEL_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            TPApplication.getAppContext().registerReceiver(processReceiver, filter);
            Notification noti;
            if (Build.VERSION.SDK_INT > 10) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mCtx);
                builder.setSmallIcon(R.drawable.notification_bar_app_icon);
                noti = builder.build();
            } else {
                noti = new Notification(R.drawable.notification_bar_app_icon,
                        reminderText, System.currentTimeMillis());
                Intent pending = new Intent();
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mCtx, 0, pending,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                noti.contentIntent = pendingIntent;
            }

            Intent intent = new Intent(UPDATE_CANCEL_ACTION);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mCtx, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            noti.deleteIntent = pendingIntent;

            // A custom layout holds the progress bar and text that the notify methods update; the
            // bar starts at progressRate of 100.
            noti.contentView = new RemoteViews(mCtx.getPackageName(), R.layout.download_progress_widget);
            noti.contentView.setProgressBar(R.id.process, 100, progressRate, false);
            return noti;
        }
    }

    /**
     * Pairs a PROCESS_ code with its data; data is non-null only for PROCESS_GO_TO_UPDATE.
     */
    private static class AppUpdateResult {
        int state;
        AppUpdateData data;

        public AppUpdateResult(int state, AppUpdateData data) {
            this.state = state;
            this.data = data;
        }
    }
}
