/*
 * Message carrying a type code, a byte array stored without copying, and an integer duration.
 */
package com.daltedex.andes.model.message;

public class CustomEmojiMessage extends BaseMessage {

    public final byte[] mData;
    public final int mDuration;

    public CustomEmojiMessage(int type, byte[] data, int duration) {
        super(type);
        mData = data;
        mDuration = duration;
    }
}
