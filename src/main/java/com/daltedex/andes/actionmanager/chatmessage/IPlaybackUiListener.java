/*
 * Local audio playback listener that also reports an id for its UI.
 */
package com.daltedex.andes.actionmanager.chatmessage;

import com.daltedex.andes.actionmanager.engine.ILocalAudioPlayListener;

public interface IPlaybackUiListener extends ILocalAudioPlayListener {
    String getUiListenerId();
}
