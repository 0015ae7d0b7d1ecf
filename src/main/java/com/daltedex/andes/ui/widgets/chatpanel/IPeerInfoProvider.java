/*
 * Declares a single source of the current peer info.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public interface IPeerInfoProvider {
    PeerInfo getPeerInfo();
}
