/*
 * Display states of a peer avatar, set by PeerAvatarStateMachine.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

public enum PeerAvatarState {
    NORMAL,
    NORMAL_LISTENING,
    HALO,
    HALO_LISTENING,
    PLAYING_BACK,
    GROUP
}
