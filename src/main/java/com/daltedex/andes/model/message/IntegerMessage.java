/*
 * Message pairing its integer type code with one immutable int payload.
 */
package com.daltedex.andes.model.message;

public class IntegerMessage extends BaseMessage {

    public final int mData;

    public IntegerMessage(int type, int data) {
        super(type);
        mData = data;
    }
}
