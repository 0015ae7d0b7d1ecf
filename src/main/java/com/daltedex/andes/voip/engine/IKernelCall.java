/*
 * Lets the engine tell a call it connected or disconnected, and check or swap its CallWrapper.
 */
package com.daltedex.andes.voip.engine;

public interface IKernelCall {
    void onNotifyConnected();
    void onNotifyDisconnected();
    boolean hasCallWrapper();
    void replaceCallWrapper(CallWrapper callWrapper);
}
