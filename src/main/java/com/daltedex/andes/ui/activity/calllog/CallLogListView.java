package com.daltedex.andes.ui.activity.calllog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of call logs on the chats page (a banner header over the call-log rows).
 */
public class CallLogListView extends ListView {

    public CallLogListView(Context context) {
        super(context);
    }

    public CallLogListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
