/*
 * The kinds of activation a caller passes to EdenActive.activate.
 */
package com.daltedex.eden;

public enum ActivateType {
    NEW,
    UPGRADE,
    EFFECTIVE,
    RENEW
}
