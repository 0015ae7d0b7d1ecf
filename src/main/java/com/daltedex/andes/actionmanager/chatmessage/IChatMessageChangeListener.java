package com.daltedex.andes.actionmanager.chatmessage;

public interface IChatMessageChangeListener {
    /**
     * @param conversationId  "single conversation id" for single chat, and "groupId" for group chat.
     */
    void onChatMessageChanged(String conversationId, String triggerUserId);

    void onTalkStatusChange(String conversationId, String userId, boolean isTalking);

}
