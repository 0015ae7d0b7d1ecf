/*
 * Records one usage event each time the user leaves an async voice message. The event holds the
 * speaker button type, the call type, the network class and an occasion. For a single peer, the
 * occasion comes from the peer's most recent call disconnect.
 */
package com.daltedex.andes.actionmanager.asyncmessage;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.IStateChangeDelegate;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.voip.MicroCallDisconnectedState;

import java.util.HashMap;

public class AsyncVoiceUsageHelper {
    private static final String TAG = "AsyncVoiceUsageHelper";

    private static enum LeaveMessageOccasionType {
        BEFORE_CALLING ,
        AFTER_DECLINE,
        AFTER_PEER_NO_RESPONSE,
        GROUP_MESSAGE;
    }

    private static final String LEAVE_MESSAGE_SCENE = "LEAVE_MESSAGE_SCENE";
    private static final String OCCASION = "OCCASION";
    private static final String CALL_TYPE = "CALL_TYPE";
    private static final String SPEAKER_BUTTON_TYPE = "SPEAKER_BUTTON_TYPE";

    //---------------------------------------------------------------------------------------------
    // public api
    //---------------------------------------------------------------------------------------------

    /**
     * When user leave message, we record:
     * a. Leave message occasion -- detected via the last disconnect info of the peer
     * b. call type: SINGLE_CALL or GROUP_CALL
     * c. Network type
     * d. Speaker button type
     */
    public static void recordLeaveMessage(PeerInfo peerInfo,
                                          IStateChangeDelegate.SpeakerButtonType speakerButtonType) {
        HashMap<String, Object> usageMap = new HashMap<String, Object>();
        usageMap.put(SPEAKER_BUTTON_TYPE, speakerButtonType.toString());
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            usageMap.put(CALL_TYPE, "SINGLE_CALL");
        } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            usageMap.put(CALL_TYPE, "GROUP_CALL");
        }
        usageMap.put("NETWORK_TYPE", NetworkUtil.getNetworkClass());
        // The value stored is the enum constant itself, not its string.
        usageMap.put(OCCASION, getLeaveMessageOccasionType(peerInfo));

        // A peer type that is neither single nor group has no CALL_TYPE entry in the map.
        UsageUtils.record("/UI/ASYNC_VOICE/", LEAVE_MESSAGE_SCENE, usageMap);
    }


    //---------------------------------------------------------------------------------------------
    // private api
    //---------------------------------------------------------------------------------------------

    private static LeaveMessageOccasionType getLeaveMessageOccasionType(PeerInfo peerInfo) {
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            return LeaveMessageOccasionType.GROUP_MESSAGE;
        }

        // BEFORE_CALLING is also kept when no disconnect is on record, when the disconnect is too
        // old, or when its state is HANGUP or NONE. For example, a call declined 60 seconds ago
        // gives AFTER_DECLINE, but one declined 200 seconds ago gives BEFORE_CALLING.
        LeaveMessageOccasionType type = LeaveMessageOccasionType.BEFORE_CALLING;
        MicroCallActionManager.DisconnectInfo info = MicroCallActionManager.getInst().getDisconnectInfo(peerInfo);
        // only a disconnect within the last 3 minutes counts
        if (info != null && System.currentTimeMillis() - info.disconnectTimestamp < 180000L) {
            if (info.disconnectedState == MicroCallDisconnectedState.DECLINED ||
                    info.disconnectedState == MicroCallDisconnectedState.DECLINED_2G) {
                type = LeaveMessageOccasionType.AFTER_DECLINE;
            } else if (info.disconnectedState != MicroCallDisconnectedState.HANGUP &&
                    info.disconnectedState != MicroCallDisconnectedState.NONE) {
                // Any disconnected state other than DECLINED, DECLINED_2G, HANGUP or NONE is
                // counted as the peer not responding.
                type = LeaveMessageOccasionType.AFTER_PEER_NO_RESPONSE;
            }
        }

        return type;
    }

}
