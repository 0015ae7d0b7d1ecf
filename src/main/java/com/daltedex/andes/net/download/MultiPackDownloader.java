/*
 * Queues single-file downloads and runs them one at a time. Each download is tracked by a numeric
 * id through updating, finished, failed and install states, with one shared notification per
 * state. download and downloadFile register the id via onStart, append a SingleFileDownloader to
 * the queue and start the queue's head. Each downloader reports back through mProgressHandler,
 * whose onFinished or onFailed removes the head and starts the next. Failed downloaders are parked
 * in a separate list that retry moves back onto the queue. releaseStatus clears per-id tables and,
 * once no notification remains, asks DownloadManager to release this downloader type.
 */
package com.daltedex.andes.net.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.daltedex.andes.net.download.DownloadNotificationManager.DownloadNotification;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * Subclasses supply the notification for each state and the type number that is passed to
 * DownloadManager on release.
 */
public abstract class MultiPackDownloader {

    protected static final String TAG = "MultiDownloader";

    public static final int STATUS_NONEXIST = -1;
    public static final int STATUS_UPDATING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_INSTALL = 3;

    /**
     * Number of status sets; mNotification holds one fewer slot because install-state
     * notifications are kept per key in mInstallNotifications.
     */
    private static final int STATUS_COUNT = 4;

    /**
     * Release id meaning every id in a status set; getId starts at 1, so it never matches a real
     * id.
     */
    private static final int ALL_ID = -1;

    /**
     * Static, so ids are shared across every instance and subclass.
     */
    private static int sId = 0;

    private LinkedList<SingleFileDownloader> mDownloaderList = new LinkedList<>();
    private LinkedList<SingleFileDownloader> mFailedDownloadList = new LinkedList<>();

    /**
     * Pre-increment makes the first id 1.
     */
    protected static final int getId() {
        return (++sId);
    }


    /**
     * Created without a Looper argument, so it binds to the constructing thread and onFinished,
     * onFailed and onProgress run on that thread.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int result = msg.what;
            // The downloader's id travels in obj; arg1 and arg2 carry the current and total size
            // only on progress messages.
            int id = (Integer) msg.obj;
            // 200 = finished, 0..100 = progress percent, -1 / -3 = failure
            if (result == SingleFileDownloader.SUCCESS) {
                onFinished(id);
            } else if (result >= 0 && result <= SingleFileDownloader.MAX_PROGRESS) {
                int currentSize = msg.arg1;
                int totalSize = msg.arg2;
                onProgress(id, result, currentSize, totalSize);
            } else if (result == SingleFileDownloader.FAILED || result == SingleFileDownloader.NO_ENOUGH_SPACE) {
                onFailed(id);
            }
        }
    };

    /**
     * Indexed by the STATUS_ constants from STATUS_UPDATING to STATUS_INSTALL; an id sits in the
     * set matching its current state.
     */
    protected HashSet<Integer>[] mStatusIds;

    private Hashtable<Integer, File> mTargetFileTable;
    /**
     * Ids of live downloads mapped to their keys; onFailed moves an entry to mFailedKeys, so that
     * key no longer blocks a new download, and retry moves it back.
     */
    private Hashtable<Integer, String> mKeys;
    private Hashtable<Integer, String> mFailedKeys;
    private Hashtable<Integer, IDownloaderCallback> mCallbackTable;
    private Hashtable<Integer, Pair<Integer, Integer>> mProgress;
    protected Hashtable<Integer, String> mDisplayNameTable;

    protected final Context mContext;
    protected final boolean mNeedShowNotification;

    protected DownloadNotification[] mNotification;
    /**
     * Install-state notifications, keyed by download key rather than by id.
     */
    protected Hashtable<String, DownloadNotification> mInstallNotifications;

    @SuppressLint("HandlerLeak")
    public MultiPackDownloader(Context context, boolean needShowNotification) {
        // Java cannot create a generic array, so a raw HashSet array is built and each slot is
        // filled.
        mStatusIds = new HashSet[STATUS_COUNT];
        for (int i = 0; i < STATUS_COUNT; i++) {
            mStatusIds[i] = new HashSet<>();
        }

        mKeys = new Hashtable<>();
        mFailedKeys = new Hashtable<>();
        mProgress = new Hashtable<>();
        mDisplayNameTable = new Hashtable<>();
        mTargetFileTable = new Hashtable<>();
        mCallbackTable = new Hashtable<>();

        mContext = context;
        mNeedShowNotification = needShowNotification;

        mNotification = new DownloadNotification[STATUS_COUNT - 1];
        mInstallNotifications = new Hashtable<>();
    }

    protected Pair<Integer, SingleFileDownloader> download(String key, String version, String displayName, IDownloaderCallback callback) {
        TLog.i(TAG, "appId: " + key + ", version: " + version + ", displayName: " + displayName);

        // A key already queued or running returns null; finished and failed keys have left mKeys
        // and can be downloaded again.
        if (!mKeys.containsValue(key)) {
            int id = getId();
            onStart(id, key, displayName, callback);
            // Without a callback the file gets an .apk suffix, and onFinished will route the id to
            // the install state.
            File file = new File(getDownloadDirectory(key), getFullName(key) + (callback == null ? ".apk" : ""));

            mTargetFileTable.put(id, file);
            SingleFileDownloader fd = new SingleFileDownloader(key, version, file, id, mProgressHandler);
            mDownloaderList.add(fd);
            // Starts work only if the head is idle; a new entry behind a running one waits its
            // turn.
            runDownloadList();
            return new Pair<>(id, fd);
        }
        return null;
    }

    protected Pair<Integer, SingleFileDownloader> downloadFile(String key, File targetFile, String displayName, IDownloaderCallback callback) {
        if (!mKeys.containsValue(key)) {
            int id = getId();
            onStart(id, key, displayName, callback);
            mTargetFileTable.put(id, targetFile);
            SingleFileDownloader fd = new SingleFileDownloader(key, targetFile, id, mProgressHandler);
            mDownloaderList.add(fd);
            runDownloadList();
            return new Pair<>(id, fd);
        }
        return null;
    }

    /**
     * @return null if no downloader is found for the key
     */
    protected Pair<Integer, SingleFileDownloader> getDownloader(String key) {
        // Hashtable.contains tests values, so this asks whether any live id maps to the key.
        if (!keyExist(key)) {
            return null;
        }
        Pair<Integer, SingleFileDownloader> result = null;
        for (SingleFileDownloader fd : mDownloaderList) {
            if (fd.getKey().equals(key)) {
                // Pairs the queued downloader with the id that mKeys maps to the same key.
                for (Map.Entry<Integer, String> entry : mKeys.entrySet()) {
                    if (entry.getValue().equals(key)) {
                        result = new Pair<>(entry.getKey(), fd);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only the queue head is ever started, so downloads run one at a time; onFinished and onFailed
     * remove the head before calling this again.
     */
    private void runDownloadList() {
        if (!mDownloaderList.isEmpty()) {
            SingleFileDownloader fd = mDownloaderList.getFirst();
            if (!fd.isStarted()) {
                fd.download();
            }
        }
    }

    public boolean keyExist(String key) {
        return mKeys.contains(key);
    }

    /**
     * Stops every queued downloader; parked failed ones in mFailedDownloadList are left as they
     * are.
     */
    public void cancelDownload() {
        for (SingleFileDownloader fd : mDownloaderList) {
            fd.cancelDownload();
        }
        mDownloaderList.clear();
        onCancel();
    }

    public void cancelDownload(int id) {
        String key = mKeys.get(id);
        for (SingleFileDownloader fd : mDownloaderList) {
            if (fd.getKey().equals(key)) {
                fd.cancelDownload();
                // The loop breaks right after removing, so the iterator never advances past the
                // change.
                mDownloaderList.remove(fd);
                break;
            }
        }
        // If the cancelled entry was the running head, this starts the next one.
        runDownloadList();
        onCancel(id);
    }

    public void onSdcardEject() {
        if (!mDownloaderList.isEmpty()) {
            // Only the head is checked because only the head has been started.
            SingleFileDownloader fd = mDownloaderList.getFirst();
            if (fd.isSdcardAssociate()) {
                fd.forceStop();
            }
        }
    }

    public void retry() {
        TLog.i(TAG, "retry");
        // Each failed id returns to the updating set and gets its key back in mKeys, so download
        // calls for that key are rejected again.
        for (Integer tmp : mStatusIds[STATUS_FAILED]) {
            mStatusIds[STATUS_UPDATING].add(tmp);
            String failedKey = mFailedKeys.remove(tmp);
            if (failedKey != null) {
                mKeys.put(tmp, failedKey);
            }
        }
        mStatusIds[STATUS_FAILED].clear();

        if (mNotification[STATUS_UPDATING] == null) {
            mNotification[STATUS_UPDATING] = getUpdatingNotification();
        }
        DownloadNotificationManager.getInst().notify(mNotification[STATUS_UPDATING]);

        // reset lets runDownloadList start these again; they are appended after any downloads
        // already queued.
        for (SingleFileDownloader fd : mFailedDownloadList) {
            fd.reset();
            mDownloaderList.add(fd);
        }
        mFailedDownloadList.clear();

        if (mNotification[STATUS_FAILED] != null) {
            DownloadNotificationManager.getInst().cancel(mNotification[STATUS_FAILED]);
        }
        // mStatusIds[STATUS_FAILED] is already empty here, so this only drops the failed
        // notification slot and may release the downloader if nothing else is shown.
        releaseStatus(STATUS_FAILED);

        runDownloadList();
    }

    /**
     * The default location is the app's internal files directory; subclasses can choose one per
     * key.
     */
    protected File getDownloadDirectory(String key) {
        return mContext.getFilesDir();
    }

    /**
     * Registers the id in the lookup tables before its downloader is created; all updating
     * downloads share one lazily created notification.
     */
    protected void onStart(int id, String key, String displayName, IDownloaderCallback callback) {
        TLog.i(TAG, "id: " + id + ", key: " + key);
        mStatusIds[STATUS_UPDATING].add(id);
        mDisplayNameTable.put(id, displayName);
        mKeys.put(id, key);
        if (callback != null) {
            mCallbackTable.put(id, callback);
        }

        if (mNotification[STATUS_UPDATING] == null) {
            mNotification[STATUS_UPDATING] = getUpdatingNotification();
        }
        DownloadNotificationManager.getInst().notify(mNotification[STATUS_UPDATING]);
    }

    protected void onProgress(int id, int result, int currentSize, int totalSize) {
        // Stores only the sizes; the percent in result is not kept here.
        mProgress.put(id, new Pair<>(currentSize, totalSize));
    }

    protected void onFinished(int id) {
        TLog.i(TAG, "finished id: " + id);

        // The updating notification is dropped only when this was the last updating id.
        mStatusIds[STATUS_UPDATING].remove(id);
        if (mStatusIds[STATUS_UPDATING].isEmpty()) {
            DownloadNotificationManager.getInst().cancel(mNotification[STATUS_UPDATING]);
            mNotification[STATUS_UPDATING] = null;
        }

        DownloadNotification tmp;

        // With a callback the id goes to the finished state and the callback gets the target file;
        // without one it goes to the install state with its own notification, keyed by the
        // download key.
        IDownloaderCallback callback = mCallbackTable.get(id);
        if (callback != null) {
            mStatusIds[STATUS_FINISHED].add(id);
            callback.onFileDownloaded(mTargetFileTable.get(id));
            mCallbackTable.remove(id);
            if (mNotification[STATUS_FINISHED] == null) {
                mNotification[STATUS_FINISHED] = getFinishedNotification();
            }
            tmp = mNotification[STATUS_FINISHED];
        } else {
            mStatusIds[STATUS_INSTALL].add(id);
            tmp = getInstallNotification(id, mKeys.get(id), 2);
            if (tmp != null) {
                mInstallNotifications.put(mKeys.get(id), tmp);
            }
        }

        // mKeys is cleared only after the install-notification lookup above has read it.
        mProgress.remove(id);
        mKeys.remove(id);

        // The head is the download that just finished, since only the head runs.
        if (!mDownloaderList.isEmpty()) {
            mDownloaderList.removeFirst();
        }

        runDownloadList();

        DownloadNotificationManager.getInst().notify(tmp);
    }

    protected void onFailed(int id) {
        TLog.i(TAG, "onFailed");

        mStatusIds[STATUS_UPDATING].remove(id);
        mProgress.remove(id);
        // The key moves to mFailedKeys so retry can restore it.
        String failedKey = mKeys.remove(id);
        if (failedKey != null) {
            mFailedKeys.put(id, failedKey);
        }

        if (mStatusIds[STATUS_UPDATING].isEmpty()) {
            DownloadNotificationManager.getInst().cancel(mNotification[STATUS_UPDATING]);
            mNotification[STATUS_UPDATING] = null;
        }
        if (mNotification[STATUS_FAILED] == null) {
            mNotification[STATUS_FAILED] = getFailedNotification();
        } else {
            // Repeat failures reuse the existing notification with defaults cleared, so a
            // subclass's default sound plays only on the first failure.
            mNotification[STATUS_FAILED].notification.defaults = 0;
        }
        mStatusIds[STATUS_FAILED].add(id);

        if (!mDownloaderList.isEmpty()) {
            // The failed head is parked for retry rather than discarded.
            mFailedDownloadList.add(mDownloaderList.removeFirst());
        }

        runDownloadList();

        // When notifications are off, the failure goes to the callback instead; the callback entry
        // stays until releaseStatus removes it.
        if (!mNeedShowNotification) {
            IDownloaderCallback callback = mCallbackTable.get(id);
            if (callback != null) {
                callback.OnFileDownloadFailed(mTargetFileTable.get(id));
            }
        } else {
            DownloadNotificationManager.getInst().notify(mNotification[STATUS_FAILED]);
        }
    }

    /**
     * cancelDownload has already emptied the queue; this drops every updating id and its table
     * entries.
     */
    protected void onCancel() {
        if (mNotification[STATUS_UPDATING] != null) {
            DownloadNotificationManager.getInst().cancel(mNotification[STATUS_UPDATING]);
        }
        releaseStatus(STATUS_UPDATING);
        mProgress.clear();
    }

    protected void onCancel(int id) {
        HashSet<Integer> updatingIds = mStatusIds[STATUS_UPDATING];
        if (mNotification[STATUS_UPDATING] != null
                && updatingIds.size() - (updatingIds.contains(id) ? 1 : 0) == 0) {
            DownloadNotificationManager.getInst().cancel(mNotification[STATUS_UPDATING]);
        }
        releaseStatus(STATUS_UPDATING, id);
        mProgress.remove(id);
    }

    protected abstract DownloadNotification getUpdatingNotification();

    protected abstract DownloadNotification getFinishedNotification();

    protected abstract DownloadNotification getFailedNotification();

    protected abstract DownloadNotification getInstallNotification(int id, String key, int status);

    /**
     * Base name of the target file built in download; by default this is the key itself.
     */
    protected String getFullName(String key) {
        return key;
    }

    protected abstract int getDownloaderType();

    /**
     * Indexes up to STATUS_FAILED address the shared notifications in mNotification; higher
     * indexes look up the install notification by key.
     */
    public void processPendingIntent(int intentType, int index, String key) {
        TLog.i(TAG, "pending action: " + intentType + ", status: " + index);
        // intentType: 0 = content click, 1 = delete
        if (index <= STATUS_FAILED) {
            if (intentType == DownloadNotification.ACTION_RUN) {
                if (mNotification[index] != null) {
                    mNotification[index].run();
                }
            } else if (intentType == DownloadNotification.ACTION_CANCEL) {
                if (mNotification[index] != null) {
                    mNotification[index].cancel();
                }
            }
        } else {
            DownloadNotification tmp = mInstallNotifications.get(key);
            if (tmp != null) {
                if (intentType == DownloadNotification.ACTION_RUN) {
                    tmp.run();
                }
                else if (intentType == DownloadNotification.ACTION_CANCEL) {
                    tmp.cancel();
                }
            }
        }
    }

    /**
     * Joins the display names of the set's ids, skipping empty ones, then trims the trailing
     * separator: names A and B with separator S build ASBS, and cutting one S leaves ASB. HashSet
     * order is undefined, so the name order can vary.
     */
    protected String getFilenames(int type) {
        HashSet<Integer> statusIds = mStatusIds[type];
        if (statusIds.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String splitWord = mContext.getString(R.string.split_word);
        for (int id : statusIds) {
            String tmp = mDisplayNameTable.get(id);
            if (!TextUtils.isEmpty(tmp)) {
                sb.append(tmp).append(splitWord);
            }
        }
        if (sb.length() == 0) {
            return "";
        }
        sb.setLength(sb.length() - splitWord.length());
        return sb.toString();
    }

    protected int getCount(int type) {
        return mStatusIds[type].size();
    }

    protected void releaseStatus(int type, int releaseId) {
        // Install ids have no per-id data removed here and no slot in mNotification.
        if (type < STATUS_INSTALL) {
            if (releaseId == ALL_ID) {
                for (int id : mStatusIds[type]) {
                    mDisplayNameTable.remove(id);
                    mTargetFileTable.remove(id);
                    mKeys.remove(id);
                    mFailedKeys.remove(id);
                    mCallbackTable.remove(id);
                }
            } else {
                mDisplayNameTable.remove(releaseId);
                mTargetFileTable.remove(releaseId);
                mKeys.remove(releaseId);
                mFailedKeys.remove(releaseId);
                mCallbackTable.remove(releaseId);
            }

            if (type == STATUS_FAILED) {
                // Releasing failed ids also drops every parked downloader, so retry has nothing
                // left to requeue.
                mFailedDownloadList.clear();
            }
        }

        if (releaseId == ALL_ID) {
            mStatusIds[type].clear();
        } else {
            mStatusIds[type].remove(releaseId);
        }
        if (type < STATUS_INSTALL && mStatusIds[type].isEmpty()) {
            // An emptied set loses its notification, so the next event creates a fresh one.
            mNotification[type] = null;
        }

        // When no shared or install notification is left, DownloadManager is asked to release this
        // downloader type.
        boolean totalClear = true;
        for (int i = 0; i < STATUS_COUNT - 1; i++) {
            if (mNotification[i] != null) {
                totalClear = false;
                break;
            }
        }
        if (!mInstallNotifications.isEmpty()) {
            totalClear = false;
        }

        if (totalClear) {
            releaseDownloader();
        }
    }
    
    
    protected void releaseStatus(int type) {
        releaseStatus(type, ALL_ID);
    }

    private void releaseDownloader() {
        DownloadManager.getInstance().releaseDownloader(getDownloaderType());
    }

    protected File getFile(int id) {
        return mTargetFileTable.get(id);
    }

    /**
     * Passed to download or downloadFile; its presence decides between the finished and install
     * states on success, and it hears of failure only when notifications are off.
     */
    public interface IDownloaderCallback {
        void onFileDownloaded(File file);

        void OnFileDownloadFailed(File file);
    }
}
