/*
 * Kinds of raw request that calls can send and receive; VIDEO is the only one.
 */
package com.daltedex.andes.voip;

public enum RawRequestType {
    VIDEO
}
