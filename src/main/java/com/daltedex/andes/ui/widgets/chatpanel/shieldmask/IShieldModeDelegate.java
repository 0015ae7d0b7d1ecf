package com.daltedex.andes.ui.widgets.chatpanel.shieldmask;

/**
 * It is used for abstraction of shield mask mode operations.
 */

public interface IShieldModeDelegate {
    void enableShieldMode();
    void disableShieldMode();
    boolean isShieldMode();
    boolean canEnterShieldMode();
}
