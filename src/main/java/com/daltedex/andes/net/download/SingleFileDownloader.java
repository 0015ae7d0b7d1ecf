/*
 * Downloads one URL into a ".tmp" sibling of a target file on a background task, then renames the
 * temp file into place when the transfer completes. A partial download is resumed when the size
 * and tag records that DownloadManager keeps for the temp file allow it. Status goes to the
 * caller's Handler as messages whose what field is either a status constant or, during transfer, a
 * progress percentage, with the downloader id in obj. The outer object holds the cancel,
 * force-stop and retry state that the inner task reads and updates. Nothing happens until
 * download() is called; after a retryable failure the task calls reset() and schedules download()
 * again three seconds later.
 */
package com.daltedex.andes.net.download;

import android.os.Handler;
import android.os.Message;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.tools.debug.TAsyncTask;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.storage.ExternalStorage;
import com.daltedex.looop.SockAddr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class SingleFileDownloader
{
    /**
     * Status codes sent as Message.what. Progress percentages share that field, but a percentage
     * is only published when it rises above the previous value, which starts at 0, so 0 always
     * means START; SUCCESS (200) lies above MAX_PROGRESS.
     */
    public static final int FAILED = -1;
    public static final int SUCCESS = 200;
    public static final int START = 0;
    public static final int CANCEL = -2;
    public static final int NO_ENOUGH_SPACE = -3;
    public static final int MAX_PROGRESS = 100;
    /**
     * Upper bound for mRetried: with mRetried at 0, 1 and 2 a retry is allowed, so at most three
     * retries follow a run of failures.
     */
    private static int RETRY_COUNT = 3;
    private static String TAG = SingleFileDownloader.class.getSimpleName();

    private String mUrl = null;
    private File mFile = null;
    private int mDownloaderId = 0;
    private boolean mIsCancel = false;
    private boolean mIsForceStop = false;
    private Handler mProgressHandler = null;
    /**
     * Set back to 0 on every chunk read, so it counts consecutive failed attempts that made no
     * progress, not all failures.
     */
    private int mRetried = 0;

    private BackgroundDownloadTask mDownloadTask;
    private boolean mStarted = false;

    /**
     * Captured once at construction; when true, both the start check and needRetry refuse to go on
     * unless the device is still on Wi-Fi.
     */
    private final boolean mStartOnWifi;

    /**
     * Ignores all its arguments and records only whether Wi-Fi is current.
     */
    @Deprecated
    public SingleFileDownloader(String appId, String localVersion, File file, int id,
                                Handler progressHandler)
    {
        mStartOnWifi = NetworkUtil.isWifi();
    }

    public SingleFileDownloader(String url, File targetFile, int downloaderId, Handler handler)
    {
        mUrl = url;
        mFile = targetFile;
        mDownloaderId = downloaderId;
        mIsCancel = false;
        mIsForceStop = false;
        mProgressHandler = handler;
        mRetried = 0;
        mStartOnWifi = NetworkUtil.isWifi();
    }

    /**
     * The URL serves as the identity of this downloader.
     */
    public String getKey(){
        return mUrl;
    }

    /**
     * Marks the downloader as started before the network checks run, so isStarted() is true even
     * when download immediately reports FAILED.
     */
    public void download()
    {
        mStarted = true;
        download(mFile, mUrl);
    }

    /**
     * The flag is set first so the read loop stops at its next check; closing the streams also
     * makes a blocking read throw, and that IOException is ignored while mIsCancel is set.
     */
    public void cancelDownload()
    {
        mIsCancel = true;
        if (mDownloadTask != null)
        {
            mDownloadTask.cancel(false);
            mDownloadTask.closeFiles();
        }
    }

    public boolean isStarted()
    {
        return mStarted;
    }

    /**
     * Clears the flags and drops the task so a later download() starts fresh; getProgress then
     * falls back to mLastProgress.
     */
    public void reset()
    {
        mIsCancel = false;
        mIsForceStop = false;
        mStarted = false;
        mDownloadTask = null;
    }

    /**
     * Unlike cancelDownload, this passes true to cancel and sets mIsForceStop, which makes
     * onCancelled report FAILED instead of CANCEL.
     */
    public void forceStop()
    {
        mIsForceStop = true;
        if (mDownloadTask != null)
        {
            mDownloadTask.cancel(true);
            mDownloadTask.closeFiles();
        }
    }

    /**
     * A plain string prefix test of the target's absolute path against the external storage root's
     * absolute path.
     */
    public boolean isSdcardAssociate()
    {
        TLog.i(TAG, mFile.getAbsolutePath() + ":" + ExternalStorage.getSdcardRoot().getAbsolutePath());
        return mFile.getAbsolutePath().startsWith(ExternalStorage.getSdcardRoot().getAbsolutePath());
    }

    private void download(File file, final String url)
    {
        TLog.i(TAG, "url: " + url);
        // Fails at once without starting a task, and without scheduling a retry, if the network is
        // down or if the downloader was created on Wi-Fi and Wi-Fi is gone.
        if ((mStartOnWifi && !NetworkUtil.isWifi()) || !NetworkUtil.isNetworkAvailable())
        {
            mProgressHandler.sendMessage(Message.obtain(mProgressHandler, FAILED, mDownloaderId));
        } else
        {
            mProgressHandler.sendMessage(Message.obtain(mProgressHandler, START,
                    mDownloaderId));
            mDownloadTask = new BackgroundDownloadTask();
            mDownloadTask.execute(file, url);
        }
    }

    /**
     * Keeps the last progress read so it is still available after reset() has set mDownloadTask to
     * null.
     */
    private int mLastProgress;
    /**
     * If mDownloadTask is not null, mLastProgress also updated 
     */
    public int getProgress()
    {
        if (mDownloadTask == null)
        {
            return mLastProgress;
        }
        // Can read -1 here once the task has reported FAILED or NO_ENOUGH_SPACE.
        mLastProgress = mDownloadTask.mProgress;
        return mLastProgress;
    }

    /**
     * Takes (File target, String url) as parameters and returns null for success, cancellation or
     * an already complete file, or the Exception that ended the attempt.
     */
    private class BackgroundDownloadTask extends TAsyncTask<Object, Integer, Object>
    {
        private File mTargetFile = null;
        private File mTempFile = null;
        private RandomAccessFile mRAF = null;
        private InputStream mIS = null;
        private BufferedInputStream mBIS = null;
        /**
         * Expected full file size in bytes; replaced by the stored whole size when an existing
         * temp file is resumed.
         */
        private int mLength = 0;
        private int mProgress = 0;
        private int mDownloadLen = 0;
        private URLConnection mConnection = null;

        @Override
        protected Object doInBackground(Object... params)
        {
            mTargetFile = (File) params[0];
            mTempFile = new File(mTargetFile.getAbsolutePath() + ".tmp");
            File file = mTempFile;
            String urlString = (String) params[1];
            // Byte offset at which writing into the temp file starts; stays 0 unless a range
            // request is made and honoured.
            int pos = 0;
            
            try
            {
                // Clears any cancel flag left from an earlier run before this attempt starts.
                mIsCancel = false;
                
                // open url connection
                try
                {
                    mConnection = openConnection(urlString);
                } catch (MalformedURLException e) {
                    TLog.e(TAG, "OpenConnection Fail, error message : " + e.getMessage());
                    return e;
                } catch (IOException e) {
                    TLog.e(TAG, "OpenConnection Fail, error message : " + e.getMessage());
                    return e;
                }
                
                // resume a partial download if possible
                String storedETag = DownloadManager.getInstance().getETag(file);
                // Resume rules: a temp file with no stored tag has unknown origin and is deleted;
                // with a tag and stored whole size 1000 but part size 400, a "bytes=400-" Range
                // header is added and pos becomes 400; a stored tag whose temp file is gone is
                // removed. The Range header must be set here, before getInputStream, because the
                // request is sent at that call.
                int wholeFileHave = DownloadManager.getInstance().getWholeFileSize(file);
                int partFileHave = DownloadManager.getInstance().getPartFileSize(file);
                
                if (file.exists())
                {
                    if (storedETag == null)
                    {
                        file.delete();
                    }
                    else if (wholeFileHave > partFileHave)
                    {
                        mConnection.setRequestProperty("Range", "bytes=" + partFileHave + "-");
                        pos = partFileHave;
                        TLog.d(TAG, "continue to download: startPos = " + pos);
                    }
                } else if (storedETag != null)
                {
                    DownloadManager.getInstance().removeETagFile(file);
                }
                
                try
                {
                    mIS = mConnection.getInputStream();
                    // A server that ignores the range answers with something other than 206
                    // Partial Content and sends the whole body, so writing must restart at offset
                    // 0.
                    if (pos > 0 && mConnection instanceof HttpURLConnection
                            && ((HttpURLConnection) mConnection).getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                    {
                        pos = 0;
                    }
                } catch (Exception e)
                {
                    TLog.e(TAG, "Get input stream from URL connection fail, error message : "
                            + e.getMessage());
                    return e;
                }
                
                // check data
                mLength = mConnection.getContentLength();
                // getContentLength gives -1 when the length is unknown; such a response is
                // returned as an error, which may lead to a retry.
                if (mLength < 0)
                {
                    TLog.e(TAG, "Server return a invalid stream");
                    return new IOException("Server return a invalid stream");
                }
                // The tag is the Last-Modified time as a string, "0" when the header is absent,
                // and is what identifies the server's copy of the file.
                String etag = String.valueOf(mConnection.getLastModified());
                
                // don't download if already
                if (storedETag != null && storedETag.equals(etag)
                        && wholeFileHave == partFileHave)
                {
                    TLog.d(TAG, "already downloaded and could work");
                    return null;
                } else if (mIsCancel || mIsForceStop)
                {
                    return null;
                }

                // check the ETag & reconnect if needed
                if (storedETag != null && !storedETag.equals(etag))
                {
                    DownloadManager.getInstance().removeETagFile(file);
                    if (file.exists())
                    {
                        file.delete();
                    }
                    
                    try
                    {
                        mIS.close();
                        mConnection = openConnection(urlString);
                        mIS = mConnection.getInputStream();
                        mLength = mConnection.getContentLength();
                        pos = 0;
                    } catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        return e;
                    }
                }
                
                // tag the download process
                if (!file.exists())
                {
                    try
                    {
                        file.createNewFile();
                        DownloadManager.getInstance().createETagFile(file, etag, mLength);
                    } catch (IOException e)
                    {
                        TLog.e("", "IOException, error message : " + e.getMessage());
                        return e;
                    }
                } else
                {
                    // For a resumed file the content length covers only the remaining bytes, e.g.
                    // 600 of 1000; the stored whole size of 1000 is used so progress and the
                    // completion check count the bytes already on disk.
                    mLength = DownloadManager.getInstance().getWholeFileSize(file);
                }
    
                // download file
                try
                {
                    // Opened in "rw" mode so existing bytes are kept, then positioned at pos so
                    // resumed data follows the part already saved.
                    mRAF = new RandomAccessFile(file, "rw");
                    mRAF.seek(pos);
                } catch (FileNotFoundException e)
                {
                    TLog.e("", "FileNotFoundException, error message : " + e.getMessage());
                    return e;
                } catch (IOException e)
                {
                    e.printStackTrace();
                    return e;
                }

                mBIS = new BufferedInputStream(mIS);
                mDownloadLen = pos;
                byte[] buf = new byte[8192];
                int len = 0;
                try
                {
                    // Stops at end of stream, where read returns -1, or as soon as a cancel is
                    // seen.
                    while ((len = mBIS.read(buf)) > 0 && !mIsCancel)
                    {
                        mRetried = 0;
                        mRAF.write(buf, 0, len);
                        mDownloadLen += len;

                        // Float division keeps the fraction: 4096 of 10000 bytes gives 40.96,
                        // truncated to 40; integer division would give 0 until the end.
                        int currentProgress = (int) (mDownloadLen / ((float) mLength) * 100F);
                        if (currentProgress > mProgress && currentProgress <= MAX_PROGRESS)
                        {
                            // Publish the progress, only if it changes and don't break the clean up process
                            if (!mIsCancel)
                                publishProgress(new Integer[] {currentProgress, mDownloadLen,
                                        mLength});
                        }
                        // Updated even when nothing is published, so the next publish needs a
                        // strictly higher percentage.
                        mProgress = currentProgress;
                    }
                    // Only a full-length transfer removes the record; a short stream keeps it, so
                    // the retry that follows can resume from what was written.
                    if (mDownloadLen == mLength)
                    {
                        DownloadManager.getInstance().removeETagFile(mTempFile);
                    } else if (!mIsCancel && !mIsForceStop)
                    {
                        return new IOException("Stream ended before expected length");
                    }
                } catch (IOException e)
                {
                    // Closing the streams during a cancel makes read or write throw; that
                    // exception is swallowed and the method falls through to return null.
                    if (!mIsCancel)
                    {
                        TLog.e("", "Write file to disk IOException, error message : "
                                + e.getMessage());
                        return e;
                    }
                }
            }
            finally {
                // Runs on every exit, including the early returns, so the file and streams are
                // released whatever the outcome.
                closeFiles();
            }

            return null;
        }

        /**
         * Turns a progress triple into a Message: what holds the percentage, arg1 the bytes so
         * far, arg2 the total and obj the downloader id; nothing is sent once a cancel or force
         * stop is flagged.
         */
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            if (mIsCancel || mIsForceStop)
            {
                return;
            }
            int progress = values[0];
            int readed = values[1];
            int total = values[2];

            Message msg = Message.obtain();
            msg.what = progress;
            msg.arg1 = readed;
            msg.arg2 = total;
            msg.obj = mDownloaderId;
            mProgressHandler.sendMessage(msg);
        }

        /**
         * A force stop is reported as FAILED with progress set to -1; an ordinary cancel is
         * reported as CANCEL.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            if (mIsForceStop)
            {
                mProgressHandler.sendMessage(Message.obtain(mProgressHandler, FAILED, mDownloaderId));
                mProgress = -1;
            } else
            {
                mProgressHandler.sendMessage(Message.obtain(mProgressHandler, CANCEL, mDownloaderId));
            }
            closeFiles();
        }

        /**
         * Routes through the HTTP proxy from ProxyProvider when one is set; the returned
         * connection has not yet sent the request, which happens at getInputStream.
         */
        private URLConnection openConnection(String urlString) throws IOException
        {
            SockAddr addr = ProxyProvider.getHttpProxy();
            if (addr != null) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP,
                                        new InetSocketAddress(addr.ip, addr.port));
                return new URL(urlString).openConnection(proxy);
            }
            return new URL(urlString).openConnection();
        }

        /**
         * Each stream is closed in its own try so a failure on one does not leave the others open;
         * this can run more than once for the same task.
         */
        private void closeFiles()
        {
            try {
                if (mBIS != null) {
                    mBIS.close();
                }
            } catch (IOException e) {
                TLog.e("", "Release Streams IOException, error message : " + e.getMessage());
            } catch (NullPointerException e) {
                TLog.e(TAG, "Release Streams NullPointerException, error message : " + e.getMessage());
            }

            try {
                if (mIS != null) {
                    mIS.close();
                }
            } catch (IOException e) {
                TLog.e("", "Release Streams IOException, error message : " + e.getMessage());
            }

            try {
                if (mRAF != null) {
                    mRAF.close();
                }
            } catch (IOException e) {
                TLog.e("", "Release Streams IOException, error message : " + e.getMessage());
            }
        }

        /**
         * A non-null result is the failure; it is either retried after three seconds on
         * ModelManager's handler, following reset(), or reported as NO_ENOUGH_SPACE or FAILED. A
         * null result renames the temp file to the target and reports SUCCESS, unless a cancel was
         * flagged, in which case CANCEL is sent.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            if (result != null)
            {
                if (needRetry(result))
                {
                    reset();
                    // try again later
                    ModelManager.getInst().getHandler().postDelayed(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            download();
                        }
                    }, 3000);
                    // Incremented after the retry is posted; the retry runs three seconds later,
                    // so needRetry sees the new count when that attempt fails.
                    ++mRetried;
                } else
                {
                    if (result != null && result instanceof Exception
                            && ((Exception) result).getMessage() != null
                            && ((Exception) result).getMessage().contains("ENOSPC"))
                    {
                        mProgressHandler.sendMessage(Message.obtain(mProgressHandler, NO_ENOUGH_SPACE,
                                mDownloaderId));
                    } else
                    {
                        mProgressHandler.sendMessage(Message.obtain(mProgressHandler, FAILED,
                                mDownloaderId));
                    }
                    mProgress = -1;
                }
            } else
            {
                if (!mIsCancel && !mIsForceStop)
                {
                    mTempFile.renameTo(mTargetFile);
                    mProgressHandler.sendMessage(Message.obtain(mProgressHandler, SUCCESS, mDownloaderId));
                } else
                {
                    mProgressHandler.sendMessage(Message.obtain(mProgressHandler, CANCEL, mDownloaderId));
                }
            }
            cancel(true);
        }

        /**
         * A message containing "ENOSPC" means the disk is full and is never retried; any other
         * failure is retried while mRetried is below RETRY_COUNT and, for a download started on
         * Wi-Fi, while Wi-Fi is still connected.
         */
        private boolean needRetry(Object resultError)
        {
            if (resultError != null && resultError instanceof Exception
                    && ((Exception) resultError).getMessage() != null
                    && ((Exception) resultError).getMessage().contains("ENOSPC"))
                return false;
            return mRetried < RETRY_COUNT && (!mStartOnWifi || NetworkUtil.isWifi());
        }

    }
}
