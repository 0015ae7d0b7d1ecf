/*
 * Message pairing its integer type code with one immutable boolean payload.
 */
package com.daltedex.andes.model.message;

public class BoolMessage extends BaseMessage {

    public final boolean mData;

    public BoolMessage(int type, boolean data) {
        super(type);
        mData = data;
    }
}
