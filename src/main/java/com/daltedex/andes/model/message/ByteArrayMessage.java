/*
 * Message with a type code and a byte array stored without copying.
 */
package com.daltedex.andes.model.message;

public class ByteArrayMessage extends BaseMessage{

    public final byte[] mData;

    public ByteArrayMessage(int type, byte[] data) {
        super(type);
        mData = data;
    }
}
