/*
 * Holds the UI side's cache of call log status per peer id and relays each change to at most one
 * listener. onCallLogStatusChange updates one entry; connecting to the remote process replaces the
 * whole cache from a snapshot, and disconnecting empties it, both followed by onCallLogStatusReset
 * on the listener.
 */
package com.daltedex.andes.actionmanager.engine;

import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.model.metainfo.ICallLogStatusChangeListener;
import com.daltedex.andes.tools.debug.TLog;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CallLogStatusChangeUIResponder {
    private static final String TAG = "CallLogStatusChangeUIResponder";
    /**
     * Concurrent map so reads from other threads see updates; it is swapped for a new instance on
     * connect.
     */
    private ConcurrentHashMap<String, Integer> mTransitStatusMap;
    private ICallLogStatusChangeListener mCallLogStatusChangeListener;

    public CallLogStatusChangeUIResponder() {
        mTransitStatusMap = new ConcurrentHashMap<>();
        mCallLogStatusChangeListener = null;
    }

    public void setCallLogStatusChangeListener(ICallLogStatusChangeListener listener) {
        mCallLogStatusChangeListener = listener;
    }

    public int getTransitCallLogStatus(String peerId) {
        // Returns -1 for a null peer id or one with no recorded status.
        return (peerId != null && mTransitStatusMap.containsKey(peerId)) ? mTransitStatusMap.get(peerId) : -1;
    }

    public void onCallLogStatusChange(PeerInfo peerInfo, int callStatus) {
        TLog.d(TAG, "onCallLogStatusChange: peerInfo = " + peerInfo + ", callStatus = " + callStatus);
        if (peerInfo != null && peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            // Logs whether the group exists and has no effect on state.
            TLog.e("dev", GroupMetaInfoManager.getInst().existsAndesGroup(peerInfo.peerId) + "|||");
        }
        if (peerInfo != null) {
            mTransitStatusMap.put(peerInfo.peerId, callStatus);
        }
        // The listener is notified even when peerInfo is null, in which case nothing was cached.
        if (mCallLogStatusChangeListener != null) {
            mCallLogStatusChangeListener.onCallLogStatusChange(peerInfo, callStatus);
        }
    }

    public void onConnectedToRemoteProcess(HashMap<String, Integer> callStatusMap) {
        TLog.d(TAG, "onConnectedToRemoteProcess");
        // ConcurrentHashMap copies the snapshot, so later changes to callStatusMap are not seen,
        // and a null key or value in it makes this throw.
        mTransitStatusMap = new ConcurrentHashMap<>(callStatusMap);
        if (mCallLogStatusChangeListener != null) {
            mCallLogStatusChangeListener.onCallLogStatusReset();
        }
    }

    public void onDisconnectedFromRemoteProcess() {
        TLog.d(TAG, "onDisconnectedFromRemoteProcess");
        mTransitStatusMap.clear();
        if (mCallLogStatusChangeListener != null) {
            mCallLogStatusChangeListener.onCallLogStatusReset();
        }
    }
}
