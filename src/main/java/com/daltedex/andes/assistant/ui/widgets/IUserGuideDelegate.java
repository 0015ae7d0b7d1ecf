/*
 * Callbacks notified when a user guide is shown or hidden.
 */
package com.daltedex.andes.assistant.ui.widgets;

public interface IUserGuideDelegate {
    void onUserGuideShow();
    void onUserGuideHide();
}
