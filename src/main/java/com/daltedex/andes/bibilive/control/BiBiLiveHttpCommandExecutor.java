/*
 * Runs four live-room server requests (create, update info, update status, query list) on
 * AsyncTasks. Each task calls NetEngine in the background and reports the outcome through
 * IHttpCallback in onPostExecute. A status slot per command type guards the calls: a public method
 * drops the request with a warning while that type is RUNNING, otherwise marks it RUNNING and
 * starts the task, and the task sets it back to IDLE before calling back. Different command types
 * can be in flight together, but the guard only covers one executor instance, since each instance
 * owns its own array.
 */
package com.daltedex.andes.bibilive.control;

import android.os.AsyncTask;

import com.daltedex.andes.bibilive.model.BiBiLiveItem;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;

import java.util.ArrayList;

public class BiBiLiveHttpCommandExecutor {
    private static final String TAG = "BiBiLiveHttpCommandExecutor";
    /**
     * Query types passed unchanged to NetEngine.queryBiBiLiveList; MY is what BiBiLiveUtils uses
     * to fetch the host's own room.
     */
    public static final String QUERY_TYPE_ALL = "ALL";
    public static final String QUERY_TYPE_MY = "MY";

    /**
     * resultCode is 2000 on success and NetEngine.RESULT_CODE_NETWORK_ERROR otherwise.
     * resultObject is non-null only for the list query, where it is an ArrayList<BiBiLiveItem>,
     * and liveRoomId is null there.
     */
    public interface IHttpCallback {
        void onHttpResponse(String liveRoomId, int resultCode, Object resultObject);
    }

    private enum HttpCommandStatus {
        IDLE, RUNNING
    }

    public enum HttpCommandType {
        CREATE_LIVE,
        UPDATE_LIVE_INFO,
        UPDATE_LIVE_STATUS,
        QUERY_LIVE_LIST
    }

    /**
     * Indexed by HttpCommandType.ordinal() and sized from values(), so adding a command type needs
     * no change here. Slots start as null, which counts as not RUNNING, so the first call of each
     * type goes through.
     */
    private final HttpCommandStatus[] mHttpCommandStatusArray = new HttpCommandStatus[HttpCommandType.values().length];

    public BiBiLiveHttpCommandExecutor() {

    }

    /**
     * While a create is in flight, a second call returns without ever invoking its callback, so
     * callers must not wait on it.
     */
    public void createLive(String liveName, String liveCoverBase64, String liveDescription, double latitude, double longitude,
                           IHttpCallback callback) {
        if (mHttpCommandStatusArray[HttpCommandType.CREATE_LIVE.ordinal()] == HttpCommandStatus.RUNNING) {
            TLog.w(TAG, "createLive: CREATE_LIVE command is running, return");
        } else {
            updateTaskStatus(HttpCommandType.CREATE_LIVE, HttpCommandStatus.RUNNING);
            // The slot is set to RUNNING before execute(), so a repeat call made before the task
            // reaches doInBackground is already rejected.
            new AsyncTaskCreateLive(liveName, liveCoverBase64, liveDescription, latitude, longitude, callback).execute();
        }
    }

    public void updateLiveInfo(String liveRoomId, String liveName, String liveCoverBase64, String liveDescription,
                                 IHttpCallback callback) {
        if (mHttpCommandStatusArray[HttpCommandType.UPDATE_LIVE_INFO.ordinal()] == HttpCommandStatus.RUNNING) {
            TLog.w(TAG, "updateLiveInfo: UPDATE_LIVE_INFO command is running, return");
        } else {
            updateTaskStatus(HttpCommandType.UPDATE_LIVE_INFO, HttpCommandStatus.RUNNING);
            new AsyncTaskUpdateLiveInfo(liveRoomId, liveName, liveCoverBase64, liveDescription, callback).execute();
        }
    }

    public void updateLiveStatus(String liveRoomId, boolean isActive, IHttpCallback callback) {
        if (mHttpCommandStatusArray[HttpCommandType.UPDATE_LIVE_STATUS.ordinal()] == HttpCommandStatus.RUNNING) {
            TLog.w(TAG, "updateLiveStatus: UPDATE_LIVE_STATUS command is running, return");
        } else {
            updateTaskStatus(HttpCommandType.UPDATE_LIVE_STATUS, HttpCommandStatus.RUNNING);
            new AsyncTaskUpdateLiveStatus(liveRoomId, isActive, callback).execute();
        }
    }

    /**
     * Coordinates are long here, unlike the double coordinates of createLive; the callers shown
     * pass 0 and 0.
     */
    public void queryBiBiLiveList(String queryType, long latitude, long longitude, IHttpCallback callback) {
        if (mHttpCommandStatusArray[HttpCommandType.QUERY_LIVE_LIST.ordinal()] == HttpCommandStatus.RUNNING) {
            TLog.w(TAG, "updateLiveStatus: QUERY_LIVE_LIST command is running, return");
        } else {
            updateTaskStatus(HttpCommandType.QUERY_LIVE_LIST, HttpCommandStatus.RUNNING);
            new AsyncTaskQueryBiBiLiveList(queryType, latitude, longitude, callback).execute();
        }
    }

    private void updateTaskStatus(HttpCommandType httpCommandType, HttpCommandStatus status) {
        mHttpCommandStatusArray[httpCommandType.ordinal()] = status;
    }

    private class AsyncTaskCreateLive extends AsyncTask<Void, Void, String> {
        private final String mLiveName;
        private final String mLiveCoverBase64;
        private final String mLiveDescription;
        private final double mLatitude;
        private final double mLongitude;
        private final IHttpCallback mCallback;

        public AsyncTaskCreateLive(String liveName, String liveCoverBase64, String description, double latitude, double longitude,
                                   IHttpCallback callback) {
            mLiveName = liveName;
            mLiveCoverBase64 = liveCoverBase64;
            mLiveDescription = description;
            mLatitude = latitude;
            mLongitude = longitude;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The slot was already set to RUNNING by createLive, so this writes the same value
            // again from the worker thread.
            updateTaskStatus(HttpCommandType.CREATE_LIVE, HttpCommandStatus.RUNNING);
            return NetEngine.getInst().createBiBiLive(mLiveName, mLiveCoverBase64, mLiveDescription, mLatitude, mLongitude);
        }

        @Override
        protected void onPostExecute(String liveRoomId) {
            // The slot is reset before the callback, so the callback itself can start another
            // create.
            updateTaskStatus(HttpCommandType.CREATE_LIVE, HttpCommandStatus.IDLE);
            if (mCallback != null) {
                // The returned room id doubles as the success flag: non-null gives 2000, null
                // gives the network error code. No result object is sent.
                mCallback.onHttpResponse(liveRoomId, liveRoomId != null ? 2000 : NetEngine.RESULT_CODE_NETWORK_ERROR, null);
            }
        }
    }

    private class AsyncTaskUpdateLiveInfo extends AsyncTask<Void, Void, Boolean> {
        private final String mLiveRoomId;
        private final String mLiveName;
        private final String mLiveCoverBase64;
        private final String mLiveDescription;
        private final IHttpCallback mCallback;

        public AsyncTaskUpdateLiveInfo(String liveRoomId, String liveName, String liveCoverBase64, String description,
                                         IHttpCallback callback) {
            mLiveRoomId = liveRoomId;
            mLiveName = liveName;
            mLiveCoverBase64 = liveCoverBase64;
            mLiveDescription = description;
            mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            updateTaskStatus(HttpCommandType.UPDATE_LIVE_INFO, HttpCommandStatus.RUNNING);
            return NetEngine.getInst().updateLiveInfo(mLiveRoomId, mLiveName, mLiveCoverBase64, mLiveDescription);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            updateTaskStatus(HttpCommandType.UPDATE_LIVE_INFO, HttpCommandStatus.IDLE);
            if (mCallback != null) {
                // The room id is echoed back from the request, because the server call only
                // returns a boolean.
                mCallback.onHttpResponse(mLiveRoomId, isSuccess ? 2000 : NetEngine.RESULT_CODE_NETWORK_ERROR, null);
            }
        }
    }

    private class AsyncTaskUpdateLiveStatus extends AsyncTask<Void, Void, Boolean> {
        /**
         * The boolean isActive is turned into one of these two strings for
         * NetEngine.updateLiveStatus.
         */
        private static final String STATUS_ACTIVE = "active";
        private static final String STATUS_INACTIVE = "inactive";
        private final String mLiveRoomId;
        private final boolean mIsActive;
        private final IHttpCallback mCallback;

        public AsyncTaskUpdateLiveStatus(String liveRoomId, boolean isActive, IHttpCallback callback) {
            mLiveRoomId = liveRoomId;
            mIsActive = isActive;
            mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            updateTaskStatus(HttpCommandType.UPDATE_LIVE_STATUS, HttpCommandStatus.RUNNING);
            return NetEngine.getInst().updateLiveStatus(mLiveRoomId, mIsActive? STATUS_ACTIVE : STATUS_INACTIVE);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            updateTaskStatus(HttpCommandType.UPDATE_LIVE_STATUS, HttpCommandStatus.IDLE);
            if(mCallback != null) {
                mCallback.onHttpResponse(mLiveRoomId, isSuccess ? 2000 : NetEngine.RESULT_CODE_NETWORK_ERROR, null);
            }
        }
    }

    private class AsyncTaskQueryBiBiLiveList extends AsyncTask<Void, Void, ArrayList<BiBiLiveItem>> {
        private final String mQuertType;
        private final long mLatitude;
        private final long mLongitude;
        private final IHttpCallback mCallback;


        public AsyncTaskQueryBiBiLiveList(String queryType, long latitude, long longitude, IHttpCallback callback) {
            mQuertType = queryType;
            mLatitude = latitude;
            mLongitude = longitude;
            mCallback = callback;

        }

        @Override
        protected ArrayList<BiBiLiveItem> doInBackground(Void... params) {
            updateTaskStatus(HttpCommandType.QUERY_LIVE_LIST, HttpCommandStatus.RUNNING);
            BiBiLiveItem[] result = NetEngine.getInst().queryBiBiLiveList(mQuertType, mLatitude, mLongitude);
            // A null array from NetEngine becomes an empty list, so this query always reports 2000
            // with a non-null list. A failed request therefore looks the same as an empty result.
            ArrayList<BiBiLiveItem> queryList = new ArrayList();
            if (result != null) {
                for (BiBiLiveItem item : result) {
                    queryList.add(item);
                }
            }
            return queryList;
        }

        @Override
        protected void onPostExecute(ArrayList<BiBiLiveItem> result) {
            updateTaskStatus(HttpCommandType.QUERY_LIVE_LIST, HttpCommandStatus.IDLE);
            if(mCallback != null) {
                // No single room id applies to a list, so null is passed.
                mCallback.onHttpResponse(null, 2000, result);
            }
        }
    }
}
