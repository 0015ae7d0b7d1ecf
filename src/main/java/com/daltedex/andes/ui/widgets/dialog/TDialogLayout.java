package com.daltedex.andes.ui.widgets.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The frame of the app's dialogs (layout dlg_standard): a title row, a content container and
 * the negative/positive button row. TDialog.inflate puts content into it.
 */
public class TDialogLayout extends LinearLayout {

    public TDialogLayout(Context context) {
        super(context);
    }

    public TDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
