/*
 * Contract a chat panel view meets, so callers can set and read its status text and read the
 * speaker button state.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButtonState;

public interface ChatPanelViewInterface {
    void updateChatStatus(ChatStatusTextView.TextContentStatus status);
    ChatStatusTextView.TextContentStatus getChatStatusStatus();
    SpeakerButtonState getSpeakerButtonCurrentState();
}
