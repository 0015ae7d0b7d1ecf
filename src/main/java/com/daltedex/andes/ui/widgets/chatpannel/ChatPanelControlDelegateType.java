/*
 * Two constants that classify a chat panel control delegate's type.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

public enum ChatPanelControlDelegateType {
    ACTIVITY,
    FLOAT_WINDOW,
}
