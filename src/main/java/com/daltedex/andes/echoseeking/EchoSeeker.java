/*
 * Looks for a non-friend to talk to. It fetches candidates for a sub tag from the server, drops
 * friends and candidates that have an open group call, and then probes the rest one at a time by
 * starting an echo-probe microcall through MicroCallService. Microcall state changes reported to
 * onMicroCallStateChange drive the flow: TALK ends the seek as a success, and a DISCONNECTED
 * before any TALK moves on to the next candidate. mIsSeeking guards the whole run, and a per-probe
 * 20 s timer plus an optional whole-seek timer hang up calls or end the seek. Every end path
 * clears both timers and notifies all registered listeners.
 */
package com.daltedex.andes.echoseeking;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.TempPivot;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallStateChangeCallbackInterface;

import java.util.ArrayList;
import java.util.LinkedList;

import org.pjsip.pjsua2.ErrorCategory;

public class EchoSeeker implements MicroCallStateChangeCallbackInterface {
    private static final String TAG = "EchoSeeker";

    /**
     * Milliseconds a single candidate probe may take before it is hung up.
     */
    private static final int ECHO_PROBE_TIMEOUT = 20000;                // 20 seconds

    /**
     * Async task to fetch the candidate list from the server.
     */
    private RequestEchoMatchAsyncTask mRequestEchoMatchTask;

    /**
     * Every listener is notified of each success or failure; registering the same listener twice
     * adds it only once.
     */
    private ArrayList<IEchoSeekResultListener> mEchoSeekResultListeners;

    /**
     * The flag that indicates whether the search task is in progress.
     */
    private boolean mIsSeeking = false;

    /**
     * The queue that stores the candidates' info.
     */
    private LinkedList<UserInfo> mCandidateInfoQueue;

    /**
     * Hold the current probing candidate of info. The reference is set to null after the end of one probing session.
     */
    private UserInfo mCurrentProbingCandidate = null;

    /**
     * A no-argument Handler posts to the Looper of the thread that built this object, so both
     * timeouts run on that thread.
     */
    private final Handler mTimeoutHandler = new Handler();
    /**
     * Replaced on each probe; only the most recent per-probe timeout is ever removed.
     */
    private TimeoutRunnable mTimeoutRunnable;

    /**
     * The sub tag the candidates are matched by, and the time the whole seek may take (0: no limit).
     */
    private String mSubTag = "";
    /**
     * Milliseconds for the whole seek; the timer is posted only when this is greater than zero.
     */
    private int mMatchTimeout = 0;

    private final Runnable mMatchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            TLog.d(TAG, "match timeout: mIsSeeking = " + mIsSeeking);
            // mIsSeeking is cleared before the hangup, so the DISCONNECTED callback that the
            // hangup causes hits the early return in probeAlternately instead of probing the next
            // candidate.
            if (mIsSeeking) {
                mIsSeeking = false;
                if (mRequestEchoMatchTask != null) {
                    mRequestEchoMatchTask.cancel(true);
                }
                if (mCurrentProbingCandidate != null) {
                    cancelEchoProbing(mCurrentProbingCandidate.userId);
                }
                onCandidateSeekFailed(IEchoSeekResultListener.EchoSeekFailedReason.TIME_OUT);
            }
        }
    };

    public EchoSeeker() {
        mEchoSeekResultListeners = new ArrayList<>();
        mCandidateInfoQueue = new LinkedList<>();
    }

    public EchoSeeker(String subTag, int matchTimeout, IEchoSeekResultListener echoSeekResultListener) {
        this();
        // A null sub tag is stored as an empty string so the server request always gets a non-null
        // value.
        mSubTag = subTag == null ? "" : subTag;
        mMatchTimeout = matchTimeout;
        registerEchoSeekResultListener(echoSeekResultListener);
    }

    public void registerEchoSeekResultListener(IEchoSeekResultListener echoSeekResultListener) {
        if (echoSeekResultListener != null && !mEchoSeekResultListeners.contains(echoSeekResultListener)) {
            mEchoSeekResultListeners.add(echoSeekResultListener);
        }
    }

    public void unregisterEchoSeekResultListener(IEchoSeekResultListener echoSeekResultListener) {
        if (echoSeekResultListener != null && mEchoSeekResultListeners.contains(echoSeekResultListener)) {
            mEchoSeekResultListeners.remove(echoSeekResultListener);
        }
    }

    public void startSeekTask() {
        TLog.d(TAG, "startSeekTask: mIsSeeking = " + mIsSeeking);

        // A start while a seek is running is ignored. A new AsyncTask is created each time because
        // an AsyncTask instance can only execute once.
        if (!mIsSeeking) {
            mRequestEchoMatchTask = new RequestEchoMatchAsyncTask();
            mRequestEchoMatchTask.execute();

            mIsSeeking = true;
            if (mMatchTimeout > 0) {
                mTimeoutHandler.postDelayed(mMatchTimeoutRunnable, mMatchTimeout);
            }
            UsageUtils.record("/UI/ECHO_SEEKING/", "ECHO_SEEK_ACTION", "LAUNCH");
        }
    }

    public boolean isSeeking() {
        return mIsSeeking;
    }

    public void cancelSeekTask() {
        TLog.d(TAG, "cancelSeekTask: mIsSeeking = " + mIsSeeking);

        // Clearing mIsSeeking first stops any pending DISCONNECTED callback from starting a new
        // probe. onCandidateSeekFailed then also removes both timeouts.
        if (mIsSeeking) {
            mIsSeeking = false;
            // Cancel the request async task.
            if (mRequestEchoMatchTask != null && !mRequestEchoMatchTask.isCancelled()) {
                mRequestEchoMatchTask.cancel(true);
            }

            if (mCurrentProbingCandidate != null) {
                cancelEchoProbing(mCurrentProbingCandidate.userId);
            }
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);

            onCandidateSeekFailed(IEchoSeekResultListener.EchoSeekFailedReason.USER_CANCEL);
        }
    }

    /**
     * Remove all the candidates which cannot perform echo-seeking.
     * @param candidateList the original candidates array.
     * @return the candidate queue after removing all the invalid candidates.
     */
    private LinkedList<UserInfo> pruneCandidateList(UserInfo[] candidateList) {
        // Runs on the background thread. A candidate is kept only if its phone number is not a
        // friend and no group call interface exists for its userId. A null array yields an empty
        // queue.
        LinkedList<UserInfo> candidateQueue = new LinkedList<>();

        if (candidateList != null) {

            for (UserInfo makeCallInfo : candidateList) {
                if (!ContactManager.getInst().hasFriend(makeCallInfo.phoneNumber)
                        // filter friends
                        && MicroCallActionManager.getInst() .getGroupCallInterface(makeCallInfo.userId) == null) {
                    // filter group that is opening
                    candidateQueue.add(makeCallInfo);
                }
            }
        }

        return candidateQueue;
    }

    /**
     * Once a candidate is popped from the queue, try to establish MicroCall with it.
     */
    private void probeAlternately() {
        if (!mIsSeeking) {
            return;
        }

        // The previous candidate's timer is removed so it cannot hang up that call after the seek
        // has moved on.
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);

        mCurrentProbingCandidate = mCandidateInfoQueue.poll();
        TLog.d(TAG, "probeAlternately: mCurrentProbingCandidate = " + mCurrentProbingCandidate);
        // An exhausted queue ends the seek. For example, with 3 candidates that each disconnect
        // before TALK, the fourth poll returns null and MATCH_FAILED is reported.
        if (mCurrentProbingCandidate == null) {
            onCandidateSeekFailed(IEchoSeekResultListener.EchoSeekFailedReason.MATCH_FAILED);
        } else {
            // Ask the microcall service to start the echo probe.
            Bundle bundle = new Bundle();
            bundle.putString("microcall_callee_id", mCurrentProbingCandidate.userId);
            bundle.putString("microcall_callee_phone_number", mCurrentProbingCandidate.phoneNumber);
            MicroCallService.startVoipService(TPApplication.getAppContext(),
                    "com.daltedex.andes.voip.action.MICROCALL_ECHO_PROBE",
                    bundle);
            // Register timeout for the probe process.
            mTimeoutRunnable = new TimeoutRunnable(mCurrentProbingCandidate.userId);
            // The timeout only hangs up the call. The DISCONNECTED callback that follows is what
            // moves the seek to the next candidate.
            mTimeoutHandler.postDelayed(mTimeoutRunnable, ECHO_PROBE_TIMEOUT);
        }
    }

    private void cancelEchoProbing(String userId) {
        // A missing interface is only logged. Exceptions from hangup are printed and swallowed, so
        // a timeout or cancel never throws.
        MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(userId);
        if (microCallInterface == null) {
            TLog.w(TAG, "cancelEchoProbing: interface is null, userId = " + userId);
        } else {
            try {
                microCallInterface.hangup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMicroCallStateChange(MicroCallInterface microCallInterface,
                                       MicroCallState preState,
                                       MicroCallState currentState) {
        if (microCallInterface != null) {
            TLog.d(TAG, "onMicroCallStateChange: peerId = " + microCallInterface.getPeersideId()
                    + ", number = " + microCallInterface.getPeersideNumber()
                    + ", preState = " + preState
                    + ", currentState = " + currentState);
            // When candidate microcall is connected
            if (currentState == MicroCallState.MICROCALL_STATE_TALK) {
                onCandidateSeekSucceed();

                TempPivot.getInst().onMicroCallStateChange(microCallInterface, preState, currentState);
                showChatPanel(microCallInterface.getPeersideId());
            }
            // When candidate microcall disconnect
            else if (currentState == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
                // A disconnect after TALK is the end of an established call and goes to TempPivot.
                // Any other previous state is a failed probe: the manager is told, and the next
                // candidate is tried, which does nothing if seeking has already stopped.
                if (preState == MicroCallState.MICROCALL_STATE_TALK) {
                    TempPivot.getInst().onMicroCallStateChange(microCallInterface, preState, currentState);
                }
                else {
                    // Unexpected disconnect
                    MicroCallActionManager.getInst().onMicroCallDisconnected(microCallInterface);
                    probeAlternately();
                }
            }

        }
    }

    @Override
    public void onErrorReport(MicroCallInterface microCallInterface, ErrorCategory category, int orgErrorCode, int pjErrorCode) {

    }

    private void onCandidateSeekSucceed() {
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        mTimeoutHandler.removeCallbacks(mMatchTimeoutRunnable);
        for (IEchoSeekResultListener listener : mEchoSeekResultListeners) {
            // Listeners receive a null id if no candidate is currently being probed.
            listener.onEchoSeekSuccess(mCurrentProbingCandidate == null ? null : mCurrentProbingCandidate.userId);
        }
        // Record the echo mate information.
        recordEchoMateInfo(mCurrentProbingCandidate);
        // The candidate is cleared only after it has been recorded; otherwise recordEchoMateInfo
        // would get null.
        mCurrentProbingCandidate = null;
        mIsSeeking = false;

        UsageUtils.record("/UI/ECHO_SEEKING/", "RESULT", "MATCH_SUCCESS");
    }

    private void onCandidateSeekFailed(IEchoSeekResultListener.EchoSeekFailedReason reason) {
        // The flag is cleared before listeners run, so isSeeking() already returns false inside
        // their callbacks.
        mIsSeeking = false;
        for (IEchoSeekResultListener listener : mEchoSeekResultListeners) {
            listener.onEchoSeekFailed(reason);
        }
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        mTimeoutHandler.removeCallbacks(mMatchTimeoutRunnable);

        UsageUtils.record("/UI/ECHO_SEEKING/", "RESULT", reason.toString());
    }

    private void recordEchoMateInfo(UserInfo echoMate) {
        if (echoMate != null) {
            boolean echoMateExists = UserMetaInfoManager.getInst().existsAndesUser(echoMate.userId);

            UserMetaInfo userMetaInfo = new UserMetaInfo();
            userMetaInfo.userId = echoMate.userId;
            userMetaInfo.contactPhoneNumber = echoMate.phoneNumber;
            userMetaInfo.userGender = echoMate.gender;
            userMetaInfo.userNickname = echoMate.nickName;
            // The type is 3 when UserMetaInfoManager already knows this user, otherwise 2.
            userMetaInfo.userType = echoMateExists ? 3 : 2;
            userMetaInfo.save();

            UserMetaInfoManager.getInst().onNotifiedDataChange();
            UserMetaInfoManager.getInst().notifyPeerProcessDataChange();
        }
    }

    private void showChatPanel(String userId) {
        Context context = TPApplication.getAppContext();
        Intent intent = new Intent(context, ChatPanelActivity.class);
        PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, userId);
        intent.putExtra("peer_info", peerInfo);
        // The activity is started from the application context rather than an activity, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Captures the userId at posting time, so the timeout hangs up exactly the probe it was
     * created for.
     */
    private class TimeoutRunnable implements Runnable {
        private final String mUserId;

        public TimeoutRunnable(String userId) {
            mUserId = userId;
        }

        @Override
        public void run() {
            TLog.d(TAG, "timeout, cancelEchoProbing: userId = " + mUserId);
            cancelEchoProbing(mUserId);
        }
    }


    /**
     * Fetches the echo-seeking candidates from the server in a background thread.
     */
    private class RequestEchoMatchAsyncTask extends AsyncTask<Void, Integer, LinkedList<UserInfo>> {

        @Override
        protected LinkedList<UserInfo> doInBackground(Void... params) {
            UserInfo userInfo[] = NetEngine.getInst().pushTalkMatchSubTag(mSubTag);

            LinkedList<UserInfo> candidateList = null;
            if (userInfo != null) {
                candidateList = pruneCandidateList(userInfo);

                TLog.d(TAG, "before prune, candidate size = " + userInfo.length
                        + ", after prune, candidate size = " + candidateList.size());
            }

            // A null or empty result waits 2000 ms before returning, which delays the failure
            // report. If cancel(true) interrupts the sleep, the exception is printed and the
            // method returns at once.
            if (candidateList == null || candidateList.size() == 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return candidateList;
        }

        @Override
        protected void onPostExecute(LinkedList<UserInfo> candidateList) {
            // A null list means the server returned nothing and is reported as UNKNOWN. An empty
            // list after pruning is reported as NO_CANDIDATE. A cancelled task skips
            // onPostExecute, so a user cancel or match timeout does not report a second time here.
            if (candidateList == null) {
                onCandidateSeekFailed(IEchoSeekResultListener.EchoSeekFailedReason.UNKNOWN);
            } else {
                mCandidateInfoQueue = candidateList;
                if (mCandidateInfoQueue.size() == 0) {
                    onCandidateSeekFailed(IEchoSeekResultListener.EchoSeekFailedReason.NO_CANDIDATE);
                } else {
                    probeAlternately();
                }
            }
        }
    }

}
