/*
 * Lists three ways an echo call can end in failure, carrying no extra data.
 */
package com.daltedex.andes.echoseeking;

public enum EchoCallFailedReason {
    PEER_UNREACHABLE, PEER_REJECT, TIMEOUT;
}
