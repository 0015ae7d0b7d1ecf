/*
 * Three callbacks for call, group and talk status changes, each keyed by PeerInfo. The call and
 * talk callbacks carry both old and new states, so implementers can react to the transition rather
 * than only the new state.
 */
package com.daltedex.andes.actionmanager.engine;

import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.TalkResponseState;

/**
 * An abstract api for monitoring kernel status change across different layers
 */

public interface IKernelStatusChangeListener {
    void onCallStatusChange(PeerInfo peerInfo,
                            MicroCallState oldState,
                            MicroCallState newState,
                            MicroCallDisconnectedState oldDiconnState,
                            boolean byLocal);

    void onGroupStatusChange(PeerInfo peerInfo,
                             GroupStatusChangeType changeType,
                             GroupStatusChangeInfo changeInfo);

    /**
     * A talk change is identified by talkId as well as peer, and carries a response state.
     */
    void onTalkStatusChange(PeerInfo peerInfo, String talkId,
                            MicroCallTalkState oldState,
                            MicroCallTalkState newState,
                            TalkResponseState response);
}
