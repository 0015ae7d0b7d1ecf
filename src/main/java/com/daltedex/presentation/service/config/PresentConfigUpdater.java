/*
 * Schedules config downloads on the main looper and runs each download on a new worker thread.
 * update fetches only when the host's interval has passed since the last fetch began.
 * updateWithDelay debounces update calls by 30 s, and forceUpdate schedules a fetch directly. A
 * body fetched with a 200 response becomes the result of the system's current Ararat data object,
 * which is then run through the data channel.
 */
package com.daltedex.presentation.service.config;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.daltedex.noah.ararat.DataChannel;
import com.daltedex.noah.presentation.ararat.PresentationAraratData;
import com.daltedex.presentation.sdk.INativeAppInfoRemote;
import com.daltedex.presentation.service.PresentationSystem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the presentation config from the presentation server (the one set, else the service host of
 * the settings "andes.server" and "andes.server.port"), at most once per the host app's update interval,
 * and hands it to the data channel.
 */
public class PresentConfigUpdater {
    private static final String TAG = "PresentConfigUpdater";
    private static final String CONFIG_PATH = "/presentation/config";
    private static final long UPDATE_DELAY = 30 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Start time of the last fetch in ms. The worker thread writes it and the caller's thread
     * reads it, hence volatile. It begins at 0, so the first update fetches.
     */
    private volatile long mLastUpdate;

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    private final Runnable mFetch = new Runnable() {
        @Override
        public void run() {
            new Thread(() -> fetch(), "PresentUpdate").start();
        }
    };

    public void update() {
        if (System.currentTimeMillis() - mLastUpdate >= interval()) {
            forceUpdate(0);
        }
    }

    public void updateWithDelay() {
        // Removing the pending runnable first makes repeated calls collapse into one update, 30 s
        // after the last call.
        mHandler.removeCallbacks(mUpdate);
        mHandler.postDelayed(mUpdate, UPDATE_DELAY);
    }

    public void forceUpdate(int delay) {
        // A fetch still pending is replaced. For example, forceUpdate(5000) after a not-yet-run
        // forceUpdate(0) leaves only the 5 s one.
        mHandler.removeCallbacks(mFetch);
        mHandler.postDelayed(mFetch, delay);
    }

    private long interval() {
        INativeAppInfoRemote info = PresentationSystem.getInstance().getNativeAppInfo();
        try {
            // A missing info object, an interval of zero or less, or a remote failure all fall
            // back to one hour.
            long interval = info == null ? -1 : info.getUpdateCheckInterval();
            return interval > 0 ? interval : PresentationSystem.HOUR_MILLIS;
        } catch (RemoteException e) {
            return PresentationSystem.HOUR_MILLIS;
        }
    }

    private void fetch() {
        String server = PresentationSystem.getServer();
        if (server == null) {
            server = "http://" + System.getProperty("andes.server", "127.0.0.1") + ":" + Integer.getInteger("andes.server.port", 80);
        }
        // Stamped before the request, so a failed fetch also counts, and update waits a full
        // interval before trying again.
        mLastUpdate = System.currentTimeMillis();
        PresentationSystem system = PresentationSystem.getInstance();
        String token = system.getHistoryManager().getLocalUserToken();
        HttpURLConnection conn = null;
        try {
            // A missing user token is sent as an empty auth_token value.
            URL url = new URL(server + CONFIG_PATH + "?auth_token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // The cast expects the current Ararat data to be a PresentationAraratData. Any
                // other type throws ClassCastException, which the catch below logs.
                PresentationAraratData data = (PresentationAraratData) system.getCurrentAraratData();
                data.setResult(body.toString("UTF-8"));
                DataChannel.getInstance().runDataChannel(data);
            }
        } catch (Exception e) {
            Log.w(TAG, "config update failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
