/*
 * Binds share callbacks to symbol strings so that a later event string can be run against them.
 */
package com.daltedex.andes.share;

public interface IShareCallbackManager {
    String generateTransaction(String type);

    boolean registerCallback(String symbol, IShareCallback callback);

    boolean unregisterCallback(String symbol);

    void runCallback(String symbol, String event);
}
