/*
 * Names the two owners that can drive a ChatPanel: an Activity or a floating window.
 */
package com.daltedex.andes.assistant.ui.widgets;

public enum ChatPanelControlDelegateType
{
    /**
     * 通过Activity控制ChatPanel
     */
    ACTIVITY,
    /**
     * 通过FloatWindowManager控制ChatPanel
     */
    FLOAT_WINDOW,
}
