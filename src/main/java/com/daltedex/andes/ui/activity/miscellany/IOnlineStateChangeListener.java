package com.daltedex.andes.ui.activity.miscellany;

/**
 * Interface definition for a callback to be invoked when online state changed.
 */
public interface IOnlineStateChangeListener {

    /**
     * Callback method to be invoked when online state changed.
     *
     * @param online whether it is online or not.
     */
    void onOnlineStateChanged( boolean online);
}
