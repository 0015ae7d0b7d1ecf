package com.daltedex.andes.ui.activity.calllog;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.ui.widgets.slidablelist.SlidableListView;

/**
 * The list of call logs on the chats page (a banner header over the call-log rows, each row slides left to delete).
 */
public class CallLogListView extends SlidableListView {

    public CallLogListView(Context context) {
        super(context);
    }

    public CallLogListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
