/*
 * Lets a button config ask its host to close the bar for a peer.
 */
package com.daltedex.andes.ui.widgets.incomingcall;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public interface IIncomingTopBarController {
	void dismissTopBar(PeerInfo peerInfo);
}
