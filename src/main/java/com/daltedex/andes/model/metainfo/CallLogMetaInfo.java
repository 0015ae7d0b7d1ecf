/*
 * Model for one call-log row, persisted through the adapter and table classes below, which map
 * each public field to a column and key the row by peerId.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class CallLogMetaInfo extends BaseModel {

    public String peerId;
    public int peerType;
    public int callLogStatus;
    public long lastTalkTimestamp;

    public int callLogDisplayType;

    /**
     * Debug text lists every field, starting with callLogDisplayType.
     */
    @Override
    public String toString() {
        return "CallLogMetaInfo{" +
                "callLogDisplayType=" + callLogDisplayType +
                ", peerId='" + peerId + '\'' +
                ", peerType=" + peerType +
                ", callLogStatus=" + callLogStatus +
                ", lastTalkTimestamp=" + lastTalkTimestamp +
                '}';
    }
}
