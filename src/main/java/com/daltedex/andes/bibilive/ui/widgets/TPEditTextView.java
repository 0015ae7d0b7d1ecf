/*
 * An EditText with no added behaviour; its two constructors let it be created in code or inflated
 * from layout XML.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The comment input of the live room.
 */
public class TPEditTextView extends EditText {

    public TPEditTextView(Context context) {
        super(context);
    }

    public TPEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
