package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One cell of the voice emoticon board, built by the subclass from its EmojiData; a click or a
 * long click on it is passed with that data to the callback.
 */
public abstract class AbsEmojiView extends LinearLayout {

    public interface EmojiViewInterface {
        void onClick(View view, EmojiData data);

        void onLongClick(View view, EmojiData data);
    }

    protected final EmojiData mData;
    private EmojiViewInterface mCallback;

    public AbsEmojiView(Context context, EmojiData data) {
        super(context);
        mData = data;
        initView(data);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onClick(v, mData);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mCallback != null) {
                    mCallback.onLongClick(v, mData);
                }
                return true;
            }
        });
    }

    abstract void initView(EmojiData data);

    public void setCallback(EmojiViewInterface callback) {
        mCallback = callback;
    }
}
