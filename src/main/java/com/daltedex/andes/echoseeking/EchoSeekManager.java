/*
 * Keeps the echo-seek state: a cache of search results keyed by user id, listeners told about tag
 * and rating changes, and a batched upload of rating increments. increaseRateCount adds to a
 * per-user pending count and restarts a 3-second timer. When the timer fires, each pending count
 * is copied into a sent map and uploaded by a SyncRateTask. onSyncRateResult then subtracts what
 * the server acknowledged. Request handling and acceptance are passed to an
 * EchoSeekSipMessageChannel.
 */
package com.daltedex.andes.echoseeking;

import android.os.Handler;

import com.daltedex.andes.actionmanager.contact.QueryUserInfoDetailTask;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.echoseeking.ui.EchoSeekSipMessageChannel;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class EchoSeekManager implements SyncRateTask.ISyncRateResultListener, QueryUserInfoDetailTask.IQueryUserInfoDetailTaskListener
{
    private static final String TAG = "EchoSeekManager";

    private EchoSeekSipMessageChannel mEchoSeekSipMessageChannel;

    private ArrayList<IEchoSeekUserInfoAsyncLoadListener> mAsyncLoadListenerList = new ArrayList<>();

    private HashMap<String, EchoSeekResult> mEchoSeekResultMap = new HashMap<>();

    /**
     * Increments made locally but not yet acknowledged by the server, per user id.
     */
    private HashMap<String, Integer> mPendingSyncRateMessageInfoMap = new HashMap<>();

    /**
     * The count sent in the latest upload for each user, used to work out what is still pending
     * when that upload succeeds.
     */
    private HashMap<String, Integer> mSentSyncRateMessageInfoMap = new HashMap<>();

    private static final int SYNC_RATE_INFO_INTERVAL = 3000;
    private Handler mHandler;
    private Runnable mSyncRateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            syncRateCountToServer();
        }
    };

    public EchoSeekManager()
    {
        mEchoSeekSipMessageChannel = new EchoSeekSipMessageChannel();
        // A no-argument Handler binds to the constructing thread's Looper, so this object must be
        // created on a thread that has one, and the sync runs on that thread.
        mHandler = new Handler();
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is notified once per
     * event.
     */
    public void registerAsyncLoadListener(IEchoSeekUserInfoAsyncLoadListener asyncLoadListener)
    {
        if (asyncLoadListener == null)
            return;
        if (!mAsyncLoadListenerList.contains(asyncLoadListener))
        {
            mAsyncLoadListenerList.add(asyncLoadListener);
        }
    }

    public void unregisterAsyncLoadListener(IEchoSeekUserInfoAsyncLoadListener asyncLoadListener)
    {
        if (asyncLoadListener == null)
            return;
        if (mAsyncLoadListenerList.contains(asyncLoadListener))
        {
            mAsyncLoadListenerList.remove(asyncLoadListener);
        }
    }

    /**
     * Each call adds one to the pending count, raises the cached rate count, notifies listeners at
     * once and restarts the timer. Three taps 1 s apart send a single upload 3 s after the last
     * tap, with a pending count of 3. Users with no cached or stored info still get a pending
     * increment but no listener call.
     */
    public void increaseRateCount(String userId)
    {
        int incRateCount = 0;
        if (mPendingSyncRateMessageInfoMap.containsKey(userId))
        {
            incRateCount = mPendingSyncRateMessageInfoMap.get(userId);
        }
        mPendingSyncRateMessageInfoMap.put(userId, incRateCount+1);

        EchoSeekResult echoSeekResult = getEchoSeekResult(userId);
        if (echoSeekResult != null && echoSeekResult.userInfo != null) {
            echoSeekResult.userInfo.rateCount++;
            for (IEchoSeekUserInfoAsyncLoadListener listener : mAsyncLoadListenerList) {
                listener.onRateCountUpdated(userId, echoSeekResult.userInfo.rateCount);
            }
        }

        // Removing before posting makes this a debounce rather than one upload per tap.
        mHandler.removeCallbacks(mSyncRateRunnable);
        mHandler.postDelayed(mSyncRateRunnable, SYNC_RATE_INFO_INTERVAL);
    }

    /**
     * Reads the cached, locally incremented count, which may run ahead of the server; unknown
     * users give 0.
     */
    public int getRateCount(String userId)
    {
        EchoSeekResult echoSeekResult = getEchoSeekResult(userId);
        return ((echoSeekResult != null && echoSeekResult.userInfo != null) ?
                echoSeekResult.userInfo.rateCount : 0);
    }

    /**
     * Pending counts are not cleared here; they are only reduced when the matching upload reports
     * success.
     */
    private void syncRateCountToServer()
    {
        for (final String userId : mPendingSyncRateMessageInfoMap.keySet()) {
            Integer sentRateCount = mPendingSyncRateMessageInfoMap.get(userId);
            mSentSyncRateMessageInfoMap.put(userId, sentRateCount);
            new SyncRateTask(userId, sentRateCount, this).execute();
        }
    }

    /**
     * Skips null entries and users already cached, so a held result and its locally raised rate
     * count are never replaced; within one list the first result for a user wins.
     */
    public void addEchoSeekResult(ArrayList<EchoSeekResult> newEchoSeekResult)
    {
        if (newEchoSeekResult != null)
        {
            for (EchoSeekResult result : newEchoSeekResult)
            {
                if (result != null && result.userInfo != null &&
                        !mEchoSeekResultMap.containsKey(result.userInfo.userId))
                {
                    mEchoSeekResultMap.put(result.userInfo.userId, result);
                }
            }
        }
    }

    public void clearEchoSeekResultList()
    {
        mEchoSeekResultMap.clear();
    }

    /**
     * On a cache miss, builds a result from the stored meta info and caches it under the requested
     * id; returns null when that meta info has an empty user id.
     */
    public EchoSeekResult getEchoSeekResult(String userId)
    {
        EchoSeekResult echoSeekResult = mEchoSeekResultMap.get(userId);
        if (echoSeekResult == null)
        {
            UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userId);
            if (!TextUtils.isEmpty(userMetaInfo.userId))
            {
                echoSeekResult = new EchoSeekResult(userMetaInfo);
                mEchoSeekResultMap.put(userId, echoSeekResult);
            }
        }
        return echoSeekResult;
    }

    /**
     * Saves a meta info record marked as an echo-seek inviter, then tells the meta info manager of
     * the change, both in this process and in the peer process.
     */
    public void recordEchoSeekInviterToDatabase(String userId)
    {
        TLog.d(TAG, "recordEchoSeekInviterToDatabase: userId = " + userId);
        UserMetaInfo userMetaInfo = new UserMetaInfo();
        userMetaInfo.userType = UserType.USER_TYPE_ECHO_SEEK_INVITER;
        userMetaInfo.userId = userId;
        userMetaInfo.save();
        UserMetaInfoManager.getInst().onNotifiedDataChange();
        UserMetaInfoManager.getInst().notifyPeerProcessDataChange();
    }

    public void acceptEchoSeekRequest(String echoSeekInviterId)
    {
        mEchoSeekSipMessageChannel.acceptEchoSeekRequest(echoSeekInviterId);
    }

    public boolean processEchoSeekRequestSipMessage(String peerId, String messageContent)
    {
        return mEchoSeekSipMessageChannel.processEchoSeekRequestSipMessage(peerId, messageContent);
    }

    /**
     * On success the acknowledged amount is subtracted: pending 7 with 5 sent leaves 2, from taps
     * that arrived while the upload was in flight. If pending is not larger than sent, the entry
     * is dropped. Other results leave both maps untouched, so the pending count goes out again at
     * the next sync.
     */
    @Override
    public void onSyncRateResult(String userId, SyncRateTask.SyncRateResult result)
    {
        TLog.d(TAG, "onSyncRateResult: userId=[%s], result=[%s]", userId, result);
        if (result == SyncRateTask.SyncRateResult.SUCCESS)
        {
            Integer sentRateCount = mSentSyncRateMessageInfoMap.remove(userId);
            Integer pendingRateCount = mPendingSyncRateMessageInfoMap.get(userId);
            if (sentRateCount == null || pendingRateCount == null || pendingRateCount <= sentRateCount)
            {
                mPendingSyncRateMessageInfoMap.remove(userId);
            }
            else
            {
                mPendingSyncRateMessageInfoMap.put(userId, pendingRateCount - sentRateCount);
            }
        }
    }

    /**
     * Forwards the sorted tag list from a detail query to every listener; a null update is
     * ignored.
     */
    @Override
    public void onUserInfoDetailUpdated(UserInfo userInfo)
    {
        if (userInfo != null)
        {
            for (IEchoSeekUserInfoAsyncLoadListener listener : mAsyncLoadListenerList)
            {
                listener.onUserTagUpdated(userInfo.userId, userInfo.sortedTagList);
            }
        }
    }

    public interface IEchoSeekUserInfoAsyncLoadListener
    {
        void onUserTagUpdated(String userId, ArrayList<String> sortedTagList);
        void onRateCountUpdated(String userId, int rateCount);
    }
}
