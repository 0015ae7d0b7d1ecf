/*
 * Message pairing its integer type code with one final String payload.
 */
package com.daltedex.andes.model.message;

public class StringMessage extends BaseMessage {

    public final String mData;

    public StringMessage(int type, String data) {
        super(type);
        mData = data;
    }
}
