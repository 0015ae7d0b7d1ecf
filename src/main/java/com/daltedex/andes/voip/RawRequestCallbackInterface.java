/*
 * Listener that gets raw requests on a one-to-one call, typed by RawRequestType with a content
 * string.
 */
package com.daltedex.andes.voip;

public interface RawRequestCallbackInterface {
    void onReceiveRawRequest(MicroCallInterface microCallInterface, RawRequestType type, String content);
}
