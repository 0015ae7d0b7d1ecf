/*
 * Sends an upvote increment for one user through NetEngine on a background thread, then reports
 * the outcome on the main thread to an optional listener. The user id and count come from the
 * constructor.
 */
package com.daltedex.andes.echoseeking;

import android.os.AsyncTask;

import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;

public class SyncRateTask extends AsyncTask<Integer, Integer, Boolean> {
    private static final String TAG = "SyncRateTask";

    private final String mUserId;
    private final int mRateIncCount;
    private final ISyncRateResultListener mListener;

    public SyncRateTask(String userId, int incCount, ISyncRateResultListener syncRateResultListener) {
        mUserId = userId;
        mRateIncCount = incCount;
        mListener = syncRateResultListener;

    }

    @Override
    protected Boolean doInBackground(Integer[] params) {

        TLog.d(TAG, "upvoteToProfile: userId:[%s], rateIncCount:[%s]", mUserId, mRateIncCount);
        // Runs off the main thread; the Boolean it returns goes to onPostExecute.
        return NetEngine.getInst().upvoteToProfile(mUserId, mRateIncCount);
    }

    @Override
    protected void onPostExecute(Boolean syncRateResult) {
        super.onPostExecute(syncRateResult);
        // With no listener the result is dropped. A null or false network result maps to FAILED,
        // and only an explicit true maps to SUCCESS.
        if (mListener != null) {
            mListener.onSyncRateResult(mUserId, Boolean.TRUE.equals(syncRateResult) ? SyncRateResult.SUCCESS : SyncRateResult.FAILED);
        }
    }


    public enum SyncRateResult {
        FAILED,
        SUCCESS
    }
    /**
     * The callback also receives the user id, so one listener can tell results from several tasks
     * apart.
     */
    public interface ISyncRateResultListener {
        void onSyncRateResult(String userId, SyncRateResult result);
    }
}
