/*
 * Sends a feedback report in the background. An AsyncTask has the attachments organizer build and
 * zip the bundle, PUTs the archive to a storage URL fixed when the task is created, then POSTs a
 * JSON notice holding the reason text and that URL to the report API. Both requests go through the
 * app's HTTP proxy when one is set. The outcome is folded into one of three result codes and
 * handed to the listener on the main thread; only the most recent task is kept, so cancelUpload
 * affects just that one.
 */
package com.daltedex.andes.actionmanager.facility.bugreport;

import android.os.AsyncTask;

import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.TimeUtils;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.looop.SockAddr;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BugReportUploader {
    private static final String TAG = "BugReportUploader";
    // the bug-report API and the OSS bucket, on the host the setting "andes.upload.server" names
    private static final String UPLOAD_SERVER = System.getProperty("andes.upload.server", "127.0.0.1");
    private static final String URL_BUG_REPORT_REQUEST = "http://" + UPLOAD_SERVER + "/pushtalk/uploadBugReport";
    private static final String URL_ALIYUN_UPLOAD = "http://" + UPLOAD_SERVER + "/example-bucket/test/feedback/android/bibilog";

    /**
     * Results passed to the listener: 200 when both steps succeed, 4400 when the archive upload
     * does not return 200, and 4401 when the upload worked but the notice did not.
     */
    public static final int RET_CODE_SUCCESS = 200;
    public static final int RET_CODE_FAILED_TO_UPLOAD = 4400;
    public static final int RET_CODE_FAILED_TO_NOTIFY_SERVER = 4401;

    /**
     * Replaced by each uploadBugReport call; an earlier task keeps running but can no longer be
     * cancelled through this object.
     */
    private UploadFileTask mUploadFileTask;

    public void uploadBugReport(final String reason, final IBugReportUploadListener uploadListener) {
        mUploadFileTask = new UploadFileTask(reason, uploadListener);
        mUploadFileTask.execute();
    }

    /**
     * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask runs onCancelled
     * instead of onPostExecute, so the listener is not called.
     */
    public void cancelUpload() {
        if (mUploadFileTask != null
                && mUploadFileTask.getStatus() != AsyncTask.Status.FINISHED) {
            mUploadFileTask.cancel(true);
        }
    }

    private int uploadUserFile(File file, String uploadUrl) {
        // -1 is returned when the file is missing or an exception occurs before a response code is
        // read; otherwise the HTTP status is returned as is.
        int retCode = -1;

        if (!FileUtils.isFileExists(file)) {
            return retCode;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uploadUrl);
            TLog.d(TAG, "uploadUrl = " + uploadUrl);
            SockAddr http_proxy = ProxyProvider.getHttpProxy();
            if (http_proxy != null) {
                Proxy proxy = new Proxy(
                        Proxy.Type.HTTP, new InetSocketAddress(http_proxy.ip, http_proxy.port));
                urlConnection = (HttpURLConnection) url.openConnection(proxy);
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // The archive goes out as the raw body of a PUT to the object URL, not as a multipart
            // form.
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlConnection.setConnectTimeout(15 * 1000);
            try (FileInputStream fis = new FileInputStream(file);
                 DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream())) {

                // Chunks are capped at 1 MiB and sized by available(). A 2.5 MiB file goes out as
                // 1 MiB, 1 MiB and 0.5 MiB; after that available() is 0, read asks for 0 bytes and
                // returns 0, which ends the loop.
                int bytesAvailable = fis.available();
                int maxBufferSize = 1024 * 1024;
                int bufferSize = Math.min(maxBufferSize, bytesAvailable);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fis.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    os.write(buffer, 0, bytesRead);
                    bytesAvailable = fis.available();
                    bufferSize = Math.min(maxBufferSize, bytesAvailable);
                    bytesRead = fis.read(buffer, 0, bufferSize);
                }
                os.flush();
            }

            // Reading the status code completes the request; the try-with-resources block has
            // already closed both streams.
            retCode = urlConnection.getResponseCode();
            TLog.d(TAG, "uploadUserFile: retCode = " + retCode);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return retCode;
    }

    /**
     * Same proxy and error handling as uploadUserFile, but posts the JSON as UTF-8 with a 5 second
     * connect timeout; it returns the response code, or -1 on any exception.
     */
    private int notifyHttpServerBugReport(final String jsonContent) {
        int retCode = -1;
        HttpURLConnection urlConnection = null;
        try {
            String notifyUrl = getNotifyHttpServerUrl();
            URL url = new URL(notifyUrl);
            TLog.d(TAG, "notifyUrl = " + notifyUrl);
            SockAddr http_proxy = ProxyProvider.getHttpProxy();
            if (http_proxy != null) {
                Proxy proxy = new Proxy(
                        Proxy.Type.HTTP, new InetSocketAddress(http_proxy.ip, http_proxy.port));
                urlConnection = (HttpURLConnection) url.openConnection(proxy);
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            OutputStream os = urlConnection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
            writer.write(jsonContent);
            writer.flush();
            writer.close();

            retCode = urlConnection.getResponseCode();
            TLog.d(TAG, "notifyHttpServerBugReport: retCode = " + retCode);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return retCode;
    }

    private String getNotifyHttpServerUrl() {
        String token = PrefEssentialUtil.getKeyString("eden_tp_cookie", "");
        // the stored cookie looks like "name=value;...", keep only the value
        token = token.split("=")[1].split(";")[0];
        return String.format("%s?_token=%s&_v=1", URL_BUG_REPORT_REQUEST, token);
    }

    private String getAliyunUploadUrl() {
        String zipFileName = generateZipFileName();
        return String.format("%s/%s", URL_ALIYUN_UPLOAD, zipFileName);
    }

    /**
     * Names the archive by the current time and the cleaned account phone number, so reports from
     * one account differ only by timestamp.
     */
    private String generateZipFileName() {
        String phoneNum = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
        phoneNum = PhoneNumberUtil.getCleanedNormalized(phoneNum);

        String dateFormat = "yyy_MM_dd_HH_mm_ss_SSS";
        String currentDate = TimeUtils.formatTimeInMillisToDate(System.currentTimeMillis(), dateFormat);
        return String.format("%s_%s.zip", currentDate, phoneNum);
    }

    /**
     * Carries one report from bundle creation to the listener; doInBackground runs off the main
     * thread and onPostExecute runs on it.
     */
    private class UploadFileTask extends AsyncTask<Integer, Integer, Integer> {
        private final String mUploadUrl;
        private final String mReason;
        private final IBugReportUploadListener mUploadListener;
        private final BugReportAttachmentsOrganizer mBugReportAttachmentsOrganizer;

        public UploadFileTask(final String reason,
                              final IBugReportUploadListener uploadListener) {
            // The upload URL is fixed here, so the same name serves as both the PUT target and the
            // link sent in the JSON notice.
            mUploadUrl = getAliyunUploadUrl();
            mBugReportAttachmentsOrganizer = new BugReportAttachmentsOrganizer();
            mReason = mBugReportAttachmentsOrganizer.getCompletedReasonStr(reason);
            mUploadListener = uploadListener;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int retCode = RET_CODE_SUCCESS;
            // The bundle must be organized before the reason file is written and the zip is made,
            // because organizing deletes the output directory.
            mBugReportAttachmentsOrganizer.organizeFeedbackLogs();
            mBugReportAttachmentsOrganizer.writeFeedbackReasonToFile(mReason);
            mBugReportAttachmentsOrganizer.zipLogFiles();
            String zipFilePath = mBugReportAttachmentsOrganizer.getZippedLogFilePath();
            File zipFile = new File(zipFilePath);
            retCode = uploadUserFile(zipFile, mUploadUrl);
            // The notice is sent only after a 200 upload; any other upload status, including -1,
            // becomes 4400, and a non-200 notice becomes 4401.
            if (retCode == RET_CODE_SUCCESS) {
                String jsonContent = getJsonContent();
                retCode = notifyHttpServerBugReport(jsonContent);
                retCode = retCode == RET_CODE_SUCCESS ? RET_CODE_SUCCESS : RET_CODE_FAILED_TO_NOTIFY_SERVER;
            } else {
                retCode = RET_CODE_FAILED_TO_UPLOAD;
            }
            return retCode;
        }

        @Override
        protected void onPostExecute(Integer retCode) {
            TLog.d(TAG, "UploadFileTask onPostExecute: retCode = " + retCode);
            if (mUploadListener != null) {
                mUploadListener.onUploadFinished(retCode);
            }
        }

        /**
         * The message holds the full reason text with device and account details prepended, and
         * the link is the object URL the archive was sent to.
         */
        private String getJsonContent() {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("message", mReason);
                jObj.put("link", mUploadUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObj.toString();
        }
    }
}
