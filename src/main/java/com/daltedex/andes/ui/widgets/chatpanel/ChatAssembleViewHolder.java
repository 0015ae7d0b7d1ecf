/*
 * Keeps one process-wide holder that creates a single ChatAssembleView on first request, using the
 * application context and insideActivity true. Later calls return that same view.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;

import com.daltedex.andes.TPApplication;

public class ChatAssembleViewHolder {
    private static final String TAG = ChatAssembleViewHolder.class.getSimpleName();

    private Context mContext;
    private ChatAssembleView mChatAssembleView;

    private static ChatAssembleViewHolder sInstance = null;
    public static synchronized ChatAssembleViewHolder getInst() {
        if (sInstance == null) {
            sInstance = new ChatAssembleViewHolder();
        }
        return sInstance;
    }

    private ChatAssembleViewHolder() {
        mContext = TPApplication.getAppContext();
    }

    public ChatAssembleView getChatAssembleView(){
        if(mChatAssembleView == null){
            mChatAssembleView = new ChatAssembleView(mContext, true);
        }

        return mChatAssembleView;
    }
}
