/*
 * Model for one stored chat message, mapped column by column by the adapter and table classes
 * below, with timestamp as the primary key.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class ChatMessageMetaInfo extends BaseModel {

    /**
     * Fixed identifier string exposed for callers; nothing in this class reads it.
     */
    public static final String SYSTEM_NOTICE_ID = "system";

    public long timestamp;
    public String peerId;
    public String senderId;
    public boolean isUnread;
    public int messageType;
    public String messageContent;
    public long roomId;
    public long sentenceId;
    public String emoticonUrl;

    /**
     * Prints roomId and sentenceId inside quotes even though both are longs.
     */
    @Override
    public String toString() {
        return "ChatMessageMetaInfo{" +
                "isUnread=" + isUnread +
                ", timestamp=" + timestamp +
                ", peerId='" + peerId + '\'' +
                ", senderId='" + senderId + '\'' +
                ", messageType=" + messageType +
                ", messageContent='" + messageContent + '\'' +
                ", roomId='" + roomId + '\'' +
                ", sentenceId='" + sentenceId + '\'' +
                ", emoticonUrl='" + emoticonUrl + '\'' +
                '}';
    }
}
