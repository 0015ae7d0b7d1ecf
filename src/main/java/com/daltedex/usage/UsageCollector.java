/*
 * Buffers usage records in memory and uploads them as one JSON array per send. add runs under the
 * collector's lock, and upload snapshots the pending records under the same lock. The post is made
 * without the lock, and on success exactly the snapshotted records are removed, so records added
 * in the meantime stay. An atomic flag lets one send run at a time, and a 401 or 403 response is
 * reported to the assist.
 */
package com.daltedex.usage;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps the usage records until they are sent to the usage server. */
final class UsageCollector {
    private static final String TAG = "UsageCollector";
    private static final String UPLOAD_PATH = "/statistic/usage";

    private final List<UsageRecord> mRecords = new ArrayList<>();
    /**
     * True while a send is in progress.
     */
    private final AtomicBoolean mSending = new AtomicBoolean();

    /** Adds a record and returns how many wait to be sent. */
    synchronized int add(String type, String path, Object value) {
        UsageRecord record = new UsageRecord(this);
        record.event = path;
        record.data = new UsageData(type, value);
        record.time = System.currentTimeMillis();
        mRecords.add(record);
        // The count includes every record still in the list, waiting or not.
        return mRecords.size();
    }

    /** Posts the records not yet uploaded; they are dropped once the server took them. */
    void send(AbsUsageAssist assist) {
        // A call made while another thread is sending returns at once. Its records go out with a
        // later send.
        if (!mSending.compareAndSet(false, true)) {
            return;
        }
        try {
            upload(assist);
        } finally {
            // Reset in finally, so an exception from upload cannot block later sends.
            mSending.set(false);
        }
    }

    private void upload(AbsUsageAssist assist) {
        List<UsageRecord> pending = new ArrayList<>();
        JSONArray body = new JSONArray();
        synchronized (this) {
            for (UsageRecord record : mRecords) {
                // Records marked uploaded are skipped, so a record is not posted again after the
                // server took it.
                if (!record.uploaded) {
                    pending.add(record);
                    body.put(toJson(record));
                }
            }
        }
        // No HTTP request is made when nothing is pending.
        if (pending.isEmpty()) {
            return;
        }
        try {
            URL url = new URL("http://" + assist.getServerAddress() + ":" + assist.getHttpPort() + UPLOAD_PATH
                    + "?auth_token=" + URLEncoder.encode(assist.getToken(), "UTF-8") + "&version=" + assist.getVersionCode());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            int code;
            try {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                code = conn.getResponseCode();
            } finally {
                // disconnect runs even when writing the body or reading the status throws. In that
                // case code is never used, because the exception reaches the outer catch.
                conn.disconnect();
            }
            if (code == HttpURLConnection.HTTP_OK) {
                synchronized (this) {
                    for (UsageRecord record : pending) {
                        record.uploaded = true;
                    }
                    mRecords.removeAll(pending);
                }
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                // The records stay after a 401 or 403, and after any other code that is not 200,
                // so a later send posts them again.
                assist.onTokenInvalid();
            }
            if (assist.isDebugMode()) {
                Log.i(TAG, "sent " + pending.size() + " records, response " + code);
            }
        } catch (Exception e) {
            Log.w(TAG, "send usage failed: " + e);
        }
    }

    private static JSONObject toJson(UsageRecord record) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", record.data.type);
            obj.put("path", record.event);
            obj.put("time", record.time);
            Object value = record.data.value;
            // A Map value becomes a nested JSON object, and other values are put as they are.
            obj.put("value", value instanceof Map ? new JSONObject((Map) value) : value);
        } catch (Exception e) {
            // If a put fails, the object keeps the fields put before it and is still sent.
            Log.w(TAG, "bad usage record " + record.event);
        }
        return obj;
    }
}
