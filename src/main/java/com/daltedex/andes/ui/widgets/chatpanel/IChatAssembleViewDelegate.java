/*
 * Declares what an assembled chat view needs from its host: type, context, orientation state and
 * dismissal; the constants name three toast positions.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;

public interface IChatAssembleViewDelegate {
    int TOAST_POSITION_TOP = 0;
    int TOAST_POSITION_CENTER = 1;
    int TOAST_POSITION_BOTTOM = 2;

    ChatPanelControlDelegateType getType();

    void dismissAssembleView();

    Context getDelegateContext();

    int getOrientation();

    void changeScreenOrientation(boolean isLandscape);

    boolean isAssembleViewShown();
}
