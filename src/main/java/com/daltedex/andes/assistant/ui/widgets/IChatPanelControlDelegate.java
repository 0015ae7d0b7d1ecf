/*
 * Callbacks reporting a chat panel's delegate type and its dismissal.
 */
package com.daltedex.andes.assistant.ui.widgets;

public interface IChatPanelControlDelegate {
    ChatPanelControlDelegateType getType();
    void onChatPanelDismiss(boolean isCallerHost);
}
