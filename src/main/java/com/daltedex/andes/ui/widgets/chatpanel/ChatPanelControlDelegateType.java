package com.daltedex.andes.ui.widgets.chatpanel;

public enum ChatPanelControlDelegateType {
    /**
     * fullscreen chat panel in activity
     */
    ACTIVITY,
    /**
     * float chat window, floating chat box on top of all activities
     */
    FLOAT_WINDOW,
}
