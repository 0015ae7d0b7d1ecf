/*
 * Immutable message base carrying only an integer type code, set once.
 */
package com.daltedex.andes.model.message;

public class BaseMessage {

    public final int mType;

    public BaseMessage(int type) {
        mType = type;
    }
}
