/*
 * Contract for a chat speaker button: the controller matches it by peer, drives its state
 * controller, and reports show, dismiss, silence and connecting changes.
 */
package com.daltedex.andes.ui.widgets.chatpanel.speakerbutton;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public interface ISpeakerButton {
    PeerInfo getPeerInfo();
    SpeakerButtonStateController getStateController();
    void onShown(PeerInfo peerInfo);
    void onDismiss();
    void onGroupSilentStateChange(boolean isSilent);
    void onLineConnectingStateChange(boolean isConnecting);
}
