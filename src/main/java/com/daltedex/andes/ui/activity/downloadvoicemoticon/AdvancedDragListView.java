/*
 * A LinearLayout subclass with no behaviour of its own: each of its three constructors passes its
 * arguments straight to the matching LinearLayout constructor.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdvancedDragListView extends LinearLayout {

    public AdvancedDragListView(Context context) {
        super(context);
    }

    public AdvancedDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedDragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
