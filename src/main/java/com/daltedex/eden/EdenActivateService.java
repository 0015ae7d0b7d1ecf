/*
 * A bound and started service that puts activation requests in order on one worker thread. A start
 * command with feature_type 0 and an activate_type queues an ActivateRequest, which carries the
 * token saved so far. The binder's getters submit an empty task and block on it, so they read the
 * shared preferences only after the work queued before them has run.
 */
package com.daltedex.eden;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the activation requests one after another and answers the token, the recommended channel
 * and the activation status that they saved, once the requests queued before have run.
 */
public class EdenActivateService extends Service {
    private static final String TAG = "EdenActivateService";
    private static final String PREFS_NAME = "token_recommendchannel";

    /**
     * There is one thread, so requests run in the order they were submitted, and the empty task
     * from waitForRequests runs only after all of them.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private final EdenActivateStub mBinder = new EdenActivateStub() {
        @Override
        public boolean getActivateStatus() {
            return waitForRequests().getBoolean("activate_status", false);
        }

        @Override
        public String getToken() {
            return waitForRequests().getString("token", null);
        }

        @Override
        public String getRecommendChannel() {
            return waitForRequests().getString("recommend_channel", null);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents are ignored, and so are intents without feature_type, which defaults to -1.
        if (intent != null && intent.getIntExtra("feature_type", -1) == 0) {
            final String type = intent.getStringExtra("activate_type");
            if (type != null) {
                // The cookie is read when the request is queued, not when it runs, so a token that
                // a still-pending request will save is not passed to this one.
                final String cookie = getSharedPreferences(PREFS_NAME, 0).getString("token", null);
                mExecutor.execute(() -> new ActivateRequest(type, cookie).activate());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued requests finish but rejects new tasks. After it, the submit in
        // waitForRequests throws, the exception is logged, and the preferences are read as they
        // stand.
        mExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Blocks the calling thread until the executor has drained. An interrupt or a rejection is
     * only logged, and the values are then read without waiting.
     */
    private SharedPreferences waitForRequests() {
        try {
            mExecutor.submit(() -> { }).get();
        } catch (Exception e) {
            Log.w(TAG, "waiting for the activation failed", e);
        }
        return getSharedPreferences(PREFS_NAME, 0);
    }
}
