/*
 * A chat status text view whose default display text is whatever setDisplayText last stored, and
 * null until it is called.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.ui.widgets.chatpanel.ChatStatusTextView;

public class EchoSeekChatDisplayTextView extends ChatStatusTextView {
    private static final String TAG = "EchoSeekChatDisplayTextView";

    private String mDisplayText;

    public EchoSeekChatDisplayTextView(Context context) {
        super(context);
    }

    public EchoSeekChatDisplayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EchoSeekChatDisplayTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDisplayText(String text) {
        mDisplayText = text;
    }

    /**
     * Supplies the stored text to ChatStatusTextView when it asks for its default text.
     */
    @Override
    public String getDefaultDisplayText() {
        return mDisplayText;
    }
}
