/*
 * Enumerates three named tags; no behaviour is attached to them here.
 */
package com.daltedex.andes.tools.debug;

public enum PrefTag {
    SPEAKER_BUTTON,
    CHAT_PANEL_SETUP,
    EMOJI_ROOT_VIEW_SETUP,
    ;
}
