/*
 * Gives a PeerInfo built with the fixed arguments 2 and an empty string, adding nothing else.
 */
package com.daltedex.andes.actionmanager.calllog;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public class PeerInfoMissedGroupCall extends PeerInfo {
    private static final String TAG = "PeerInfoMissedGroupCall";

    public PeerInfoMissedGroupCall() {
        super(2, "");
    }
}
