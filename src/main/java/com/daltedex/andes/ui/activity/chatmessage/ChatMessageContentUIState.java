/*
 * Names the display states of a chat message row's content, from system notice to downloading.
 */
package com.daltedex.andes.ui.activity.chatmessage;

public enum ChatMessageContentUIState {
    SYSTEM_NOTICE,
    PLAYBACK_AUDIO_NORMAL,
    PLAYBACK_AUDIO_LISTENING,
    REALTIME_LISTENING,
    DOWNLOADING
}
