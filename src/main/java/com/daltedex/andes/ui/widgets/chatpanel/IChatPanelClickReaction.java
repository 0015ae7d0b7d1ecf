package com.daltedex.andes.ui.widgets.chatpanel;

public interface IChatPanelClickReaction {

    /**
     * Respond to click event.
     */
    void onClickReaction();

    /**
     * Indicates the sub-widget should or not respond to click event.
     *
     * @return boolean whether the sub-widget responds to click event
     */
    boolean shouldRespondWidgetClick();
}
