/*
 * Declares a widget that accepts an action delegate and reacts to peer info updates.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public interface IChatPanelWidget {

    void setChatPanelActionDelegate(IChatPanelActionDelegate actionDelegate);

    void onPeerInfoUpdated(PeerInfo peerInfo);
}
