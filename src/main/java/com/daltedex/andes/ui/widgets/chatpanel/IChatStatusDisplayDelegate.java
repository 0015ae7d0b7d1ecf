/*
 * Declares a host that supplies peer info and default text and receives chat status type updates.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public interface IChatStatusDisplayDelegate {
    PeerInfo getPeerInfo();

    String getDefaultDisplayText();

    void updateChatStatusType(PeerInfo peerInfo, ChatStatusType type, String subText);
}
