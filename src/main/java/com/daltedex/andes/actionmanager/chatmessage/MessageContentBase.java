package com.daltedex.andes.actionmanager.chatmessage;

public abstract class MessageContentBase {

    public abstract String toJsonString();
}
