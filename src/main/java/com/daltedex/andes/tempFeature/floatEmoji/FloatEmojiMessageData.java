/*
 * Holds an emoji id, its group id and a title as public fields set by the constructor.
 */
package com.daltedex.andes.tempFeature.floatEmoji;

public class FloatEmojiMessageData {
    public FloatEmojiMessageData(String emojiId, String groupId, String title) {
        this.emojiId = emojiId;
        this.groupId = groupId;
        this.title = title;
    }

    public String emojiId;
    public String groupId;
    public String title;
}
