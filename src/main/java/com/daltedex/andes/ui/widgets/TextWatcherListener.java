/*
 * Adapts a TextWatcher to a two-callback listener that gets the text as a String, plus the edited
 * field for in-progress changes; beforeTextChanged is ignored.
 */
package com.daltedex.andes.ui.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextWatcherListener implements TextWatcher{
    private final EditText mView;
    private final TextChangeListener mWatcherListener;

    
    public interface TextChangeListener {
        void onTextChanged(EditText view, String text);
        void afterTextChanged(String text);
    }
    
    /**
     * The listener is called on every edit without a null check, so it must not be null.
     */
    public TextWatcherListener(EditText view, TextChangeListener watcherListener) {
        mView = view;
        mWatcherListener = watcherListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    } 
    
    @Override 
    public void afterTextChanged(Editable s) { 
        mWatcherListener.afterTextChanged(s.toString()); 
    } 
    @Override 
    public void onTextChanged(CharSequence s, int start, int before, int count) { 
        // Passes the field given to the constructor, so the listener knows which field changed.
        mWatcherListener.onTextChanged(mView, s.toString());
    } 
}
