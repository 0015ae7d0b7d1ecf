/*
 * Tracks incoming call invites, shows the incoming top bar for the newest one and times out group
 * invites after 30 seconds. Invites are queued newest first, with inviter info and timeout
 * runnables kept by peer id. Ending an invite removes it from the queue, cancels a group timeout
 * and resets the group status, dismisses the bar, then shows the bar for the newest invite still
 * queued. The Handler is bound to the looper of the thread that constructs this object, so
 * timeouts run there.
 */
package com.daltedex.andes.actionmanager.engine;

import android.content.Context;
import android.os.Handler;

import com.daltedex.andes.actionmanager.ScreenStateManager;
import com.daltedex.andes.actionmanager.calllog.MissCallResponder;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.model.basic.UserBasicInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.incomingcall.IncomingBarViewGroup;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Handling UI states during incoming and end of incoming call.
 */

public class ChatInviteResponder {
    private static final String TAG = "ChatInviteResponder";
    /**
     * 30 * 1000 ms = 30 s before a group invite is handed to StateEngine.onMissGroupInvite.
     */
    private static final int GROUP_CALL_TIMEOUT_THRESHOLD = 30*1000;
    private IncomingBarViewGroup mIncomingBarViewGroup;
    private Handler mHandler;
    /**
     * Head is the newest invite, since arrivals are added with addFirst.
     */
    private LinkedList<PeerInfo> mIncomingCallQueue;
    private HashMap<String, Runnable> mTimeoutRunnableMap;
    /**
     * Inviter info by peer id, read back when a queued invite's bar is shown again after another
     * one ends.
     */
    private HashMap<String, UserBasicInfo> mInviterMap;

    public ChatInviteResponder(Context context) {
        mHandler = new Handler();
        mIncomingCallQueue = new LinkedList<>();
        mTimeoutRunnableMap = new HashMap<>();
        mInviterMap = new HashMap<>();
        mIncomingBarViewGroup = new IncomingBarViewGroup(context);
        ScreenStateManager.getInst().registerStateChangeListener(mIncomingBarViewGroup);
    }

    public boolean hasUnhandledIncomingCall() {
        return !mIncomingCallQueue.isEmpty();
    }

    public PeerInfo getFirstUnhandledPeerInfo() {
        // Throws NoSuchElementException on an empty queue, so check hasUnhandledIncomingCall
        // first.
        return mIncomingCallQueue.getFirst();
    }

    public void onChatInviteIncoming(final PeerInfo peerInfo, UserBasicInfo inviterInfo) {
        if (peerInfo == null) {
            return;
        }

        TLog.d(TAG, "onChatInviteIncoming: peerInfo = " + peerInfo);
        // No duplicate check: a second invite from the same peer adds a second entry, and
        // onChatInviteEnd removes only one.
        mIncomingCallQueue.addFirst(peerInfo);

        // Put inviter info ref into map
        if (null != inviterInfo) {
            // A null inviter leaves any earlier inviter for this peer in place.
            mInviterMap.put(peerInfo.peerId, inviterInfo);
        }

        showIncomingTopBar(peerInfo, inviterInfo);

        /** Setup miss group call maintenance runnable once group invite is triggered */
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            setupGroupInviteTimeoutHandler(peerInfo);
        }
    }

    private void setupGroupInviteTimeoutHandler(final PeerInfo peerInfo) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                StateEngine.getInst().onMissGroupInvite(peerInfo);
            }
        };
        // A later invite for the same peer id overwrites this entry, so removeTimeoutRunnable
        // cancels only the most recent runnable for that peer.
        mTimeoutRunnableMap.put(peerInfo.peerId, runnable);
        mHandler.postDelayed(runnable, GROUP_CALL_TIMEOUT_THRESHOLD);
    }

    public void onChatInviteMissed(PeerInfo peerInfo) {
        TLog.d(TAG, "onChatInviteMissed: peerInfo = " + peerInfo);
        // Ending runs first so the queue and bar are updated before the miss call is recorded.
        onChatInviteEnd(peerInfo);
        MissCallResponder.onMissCall(peerInfo);
    }

    public void onChatInviteEnd(PeerInfo peerInfo) {
        TLog.d(TAG, "onChatInviteEnd: peerInfo = " + peerInfo);

        // Removes the first matching entry; the break is needed because continuing the for-each
        // after remove would throw ConcurrentModificationException.
        for (PeerInfo info : mIncomingCallQueue) {
            if (info.isEqualTo(peerInfo)) {
                mIncomingCallQueue.remove(info);
                break;
            }
        }

        // peerInfo must not be null here; unlike onChatInviteIncoming there is no null check.
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            removeTimeoutRunnable(peerInfo);
            GroupMetaInfoManager.getInst().updateGroupStatus(peerInfo.peerId, GroupMetaInfo.GROUP_STATUS_ORDINARY);
        }

        dismissTopBar(peerInfo);

        TLog.d(TAG, "mIncomingCallQueue = " + mIncomingCallQueue.toString());

        if (hasUnhandledIncomingCall()) {
            TLog.d(TAG, "hasUnhandledIncomingCall");
            // Shows the newest remaining invite; its inviter may be null if none was given.
            PeerInfo nextPeer = mIncomingCallQueue.peekFirst();
            showIncomingTopBar(nextPeer, mInviterMap.get(nextPeer.peerId));
        }
    }

    private void removeTimeoutRunnable(PeerInfo peerInfo) {
        if (mTimeoutRunnableMap.containsKey(peerInfo.peerId)) {
            // Cancels the pending runnable before dropping its entry, so a group invite that ended
            // no longer reports a miss.
            mHandler.removeCallbacks(mTimeoutRunnableMap.get(peerInfo.peerId));
            mTimeoutRunnableMap.remove(peerInfo.peerId);
        }
    }

    private void showIncomingTopBar(PeerInfo peerInfo, UserBasicInfo inviterInfo) {
        mIncomingBarViewGroup.showIncomingBar(peerInfo, inviterInfo);
    }

    private void dismissTopBar(PeerInfo peerInfo) {
        mIncomingBarViewGroup.dismissIncomingBar(peerInfo);
    }
}
