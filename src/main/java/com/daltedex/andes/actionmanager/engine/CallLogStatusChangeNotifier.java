/*
 * Keeps the last call log status sent for each peer id, drops repeats, then persists each accepted
 * status to the CallLogMetaInfo table and forwards it to the VoIP service. All three notify
 * overloads funnel into the forced variant, which reads and writes the shared status map before
 * touching the database or the service. The constructor also registers a DBFlow content observer
 * on CallLogMetaInfo, whose listener only logs the change. Callers reading
 * getCurrentCallLogStatusMap get the same map instance the filter uses.
 */
package com.daltedex.andes.actionmanager.engine;

import android.content.Context;
import android.os.Bundle;

import com.daltedex.andes.model.calllog.CallLogStatus;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.voip.MicroCallService;
import com.raizlabs.android.dbflow.runtime.FlowContentObserver;
import com.raizlabs.android.dbflow.sql.language.SQLCondition;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.HashMap;

public class CallLogStatusChangeNotifier {
    private static final String TAG = "CallLogStatusChangeNotifier";
    private Context mContext;
    private FlowContentObserver mCallLogChangeObserver;
    /**
     * Peer id to last accepted status; written on every accepted notify, including forced ones,
     * and never cleared here.
     */
    private HashMap<String, Integer> mCurrentCallLogStatusMap;

    public CallLogStatusChangeNotifier(Context context) {
        mContext = context;
        mCallLogChangeObserver = new FlowContentObserver();
        // Registration must precede adding the listener so DBFlow change notifications for
        // CallLogMetaInfo reach it.
        mCallLogChangeObserver.registerForContentChanges(mContext, CallLogMetaInfo.class);
        FlowContentObserver.OnModelStateChangedListener listener = new FlowContentObserver.OnModelStateChangedListener() {
            @Override
            public void onModelStateChanged(Class<? extends Model> modelChanged, BaseModel.Action action, SQLCondition[] primaryKeyValues) {
                TLog.d(TAG, "onModelStateChanged: action = " + action + ", primaryKeyValues = " + primaryKeyValues);
            }
        };
        mCallLogChangeObserver.addModelChangeListener(listener);
        mCurrentCallLogStatusMap = new HashMap<>();
    }

    public HashMap<String, Integer> getCurrentCallLogStatusMap() {
        // Returns the live map, not a copy, so changes made by a caller also change what the
        // duplicate filter compares against.
        return mCurrentCallLogStatusMap;
    }

    /**
     * Group changes collapse to INFO_CHANGE_CHANGED whatever changeType and changeInfo hold, so
     * after one group change for peer "a", a second in a row is filtered until some other status
     * is recorded for "a".
     */
    public void notifyCallLogStatusChange(PeerInfo peerInfo, GroupStatusChangeType changeType, GroupStatusChangeInfo changeInfo) {
        notifyCallLogStatusChange(peerInfo, CallLogStatus.INFO_CHANGE_CHANGED);
    }

    public void notifyCallLogStatusChange(PeerInfo peerInfo, int callLogStatus) {
        notifyCallLogStatusChange(peerInfo, callLogStatus, false);
    }

    public void notifyCallLogStatusChange(PeerInfo peerInfo, int callLogStatus, boolean force) {
        // Null peers and negative statuses are ignored before the map is read, so they never reach
        // the database or the service.
        if (peerInfo == null || callLogStatus < 0) {
            return;
        }

        // With force set the duplicate check is skipped, but the status is still recorded,
        // persisted and sent exactly as in the unforced path.
        if (!force) {
            /** Filtering logics */
            if (mCurrentCallLogStatusMap.containsKey(peerInfo.peerId)) {
                // Example: last status for "a" is MISS_CALL and MISS_CALL arrives again, so
                // nothing is written or sent; a different value for "a" passes.
                if (mCurrentCallLogStatusMap.get(peerInfo.peerId) == callLogStatus) {
                    /**
                     * Duplicated event is filtered since peerInfo and callLogStatus both equal to the last updated one
                     */
                    return;
                }
            }
        }

        // Recorded before persisting and dispatching, so the next identical status for this peer
        // is filtered from here on.
        mCurrentCallLogStatusMap.put(peerInfo.peerId, callLogStatus);

        /** 1. Update CallLogMetaInfo in database */
        updateCallLogDatabaseEntry(peerInfo, callLogStatus);

        /** 2. Notify all recent call items to update status */
        notifyCallLogTransitStatusChange(peerInfo, callLogStatus);
    }

    /**
     * Sends the raw status, not the value collapsed for storage, so the service can receive a
     * status the table never holds.
     */
    private void notifyCallLogTransitStatusChange(PeerInfo peerInfo, int callStatus) {
        TLog.d(TAG, "notifyCallLogStatusChange: peerInfo = " + peerInfo + ", callStatus = " + callStatus);
        Bundle bundle = new Bundle();
        bundle.putString("peer_id", peerInfo.peerId);
        bundle.putInt("peer_type", peerInfo.peerType);
        bundle.putInt("call_log_status", callStatus);
        MicroCallService.startVoipService(mContext, "com.daltedex.andes.voip.action.NOTIFY_CALL_LOG_STATUS_CHANGE", bundle);
    }

    /**
     * Update database entry
     * @param peerInfo
     * @param callLogStatus
     */
    private void updateCallLogDatabaseEntry(PeerInfo peerInfo, int callLogStatus) {
        TLog.d(TAG, "updateCallLogDatabaseEntry: peerInfo = " + peerInfo + ", callLogStatus = " + callLogStatus);
        // A disconnected group deletes its row found by peerId; if none exists nothing happens and
        // nothing new is saved.
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP && callLogStatus == CallLogStatus.DISCONNECTED) {
            // Group entry is removed
            CallLogMetaInfo callLogMetaInfo = SQLite.select().from(CallLogMetaInfo.class)
                    .where(CallLogMetaInfo_Table.peerId.is(peerInfo.peerId))
                    .querySingle();
            if (callLogMetaInfo != null) {
                callLogMetaInfo.delete();
            }
        } else {
            int callLogFinalStatus;
            // Example: any status other than MISS_CALL, such as INFO_CHANGE_CHANGED, is stored as
            // DISCONNECTED, while MISS_CALL is stored as is.
            if (callLogStatus != CallLogStatus.MISS_CALL) {
                // Every status other than MISS_CALL is stored as DISCONNECTED
                callLogFinalStatus = CallLogStatus.DISCONNECTED;
            } else {
                callLogFinalStatus = callLogStatus;
            }
            // The row is built fresh and stamped with the current wall-clock time in milliseconds,
            // so every accepted status refreshes lastTalkTimestamp.
            CallLogMetaInfo callLogMetaInfo = new CallLogMetaInfo();
            callLogMetaInfo.peerId = peerInfo.peerId;
            callLogMetaInfo.peerType = peerInfo.peerType;
            callLogMetaInfo.callLogStatus = callLogFinalStatus;
            callLogMetaInfo.lastTalkTimestamp = System.currentTimeMillis();
            callLogMetaInfo.save();
        }
    }

    /**
     * True for any status except MISS_CALL, DISCONNECTED and INFO_CHANGE_CHANGED.
     */
    private boolean isTransitCallLogStatus(int callLogStatus) {
        return callLogStatus != CallLogStatus.MISS_CALL
                && callLogStatus != CallLogStatus.DISCONNECTED
                && callLogStatus != CallLogStatus.INFO_CHANGE_CHANGED;
    }
}
