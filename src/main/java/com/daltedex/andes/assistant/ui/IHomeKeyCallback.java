/*
 * Callback pair that HomeKeyReceiver invokes for home and recent-apps broadcasts.
 */
package com.daltedex.andes.assistant.ui;

public interface IHomeKeyCallback {

    public void pressHomeKey();

    public void pressRecentAppKey();
}
