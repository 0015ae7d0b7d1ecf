/*
 * A listener told when a peer's call log status changes or is reset.
 */
package com.daltedex.andes.model.metainfo;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public interface ICallLogStatusChangeListener {

    void onCallLogStatusChange(PeerInfo peerInfo, int callLogStatus);

    void onCallLogStatusReset();
}
