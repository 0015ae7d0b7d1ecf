/*
 * Base for top-bar buttons: holds the peer fixed at construction and leaves styling and click
 * handling to subclasses.
 */
package com.daltedex.andes.ui.widgets.incomingcall;

import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public abstract class IncomingBarButtonConfig {
	protected final PeerInfo mPeerInfo;

	public IncomingBarButtonConfig(PeerInfo peerInfo) {
		mPeerInfo = peerInfo;
	}

	public abstract void setupActionItem(TextView iconHolder, TextView textHolder);

	public abstract void onClick();
}
