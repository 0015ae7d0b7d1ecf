/*
 * Abstract base for one page of emoji: the constructor stores the data, body height, per-page
 * capacity and event callback, sets vertical orientation, then calls initViewLayout, where each
 * subclass builds its content.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

public abstract class EmojiViewLayout extends LinearLayout {
    protected List<EmojiData> mDatas;
    protected int mBodyHeight;
    protected int mPageBodyPadding = -1;
    protected int mMaxPageCount;
    protected AbsEmojiView.EmojiViewInterface mEventCallback;
    public EmojiViewLayout(Context context, int bodyHeight, int maxPageCount,  List<EmojiData> data,  AbsEmojiView.EmojiViewInterface callback) {
        super(context);
        this.mDatas = data;
        this.mBodyHeight = bodyHeight;
        this.mMaxPageCount = maxPageCount;
        setOrientation(VERTICAL);
        mEventCallback = callback;
        // Runs inside the superclass constructor, so a subclass's own field initializers have not
        // run yet when initViewLayout executes.
        initViewLayout();
    }

    protected abstract void initViewLayout();
}
