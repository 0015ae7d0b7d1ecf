/*
 * Callbacks by which DigitalInputBox pushes text, resets, errors and focus to each digit slot.
 */
package com.daltedex.andes.ui.widgets.login;

public interface IDigitalInputChangeListener {

    void onInputContentChanged(String editTextContent);

    void onResetDigital();

    void onCheckError();

    void onFocusChanged(String editTextContent, boolean hasFocus);
}
