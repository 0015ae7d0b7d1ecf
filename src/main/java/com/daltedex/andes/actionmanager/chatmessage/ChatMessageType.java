/*
 * Integer codes for the kinds of chat message: voice playback, group notice, live listening,
 * recorded voice, async voice states, video replay, downloading and emoticon, each a distinct
 * value from 0 to 10.
 */
package com.daltedex.andes.actionmanager.chatmessage;

public class ChatMessageType {

    public static final int MESSAGE_TYPE_PLAYBACK = 0;

    public static final int MESSAGE_TYPE_GROUP_NOTICE = 1; //Group notification

    public static final int MESSAGE_TYPE_REALTIME_LISTENING = 2;

    public static final int MESSAGE_TYPE_HOST_RECORDED_VOICE = 3;

    public static final int MESSAGE_TYPE_ASYNC_VOICE_UNSENT = 4;
    public static final int MESSAGE_TYPE_ASYNC_VOICE_SENT = 5;
    public static final int MESSAGE_TYPE_ASYNC_VOICE_NOT_RECV = 6;//Receiving but not received
    public static final int MESSAGE_TYPE_ASYNC_VOICE_RECVED = 7;//Received

    public static final int MESSAGE_TYPE_VIDEO_REPLAY = 8;

    public static final int MESSAGE_TYPE_DOWNLOADING = 9; // Downloading, receiving

    public static final int MESSAGE_TYPE_EMOTICON = 10; // Emoticon
}
