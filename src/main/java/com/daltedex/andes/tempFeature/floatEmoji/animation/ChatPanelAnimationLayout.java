/*
 * Base for the chat panel's text animations. playFloatEmojiAnimation creates a subclass, calls
 * setLayoutSize with the root's size and then startAnimation with the title.
 */
package com.daltedex.andes.tempFeature.floatEmoji.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class ChatPanelAnimationLayout extends RelativeLayout {

    protected String mContent;
    /**
     * Both values stay 0 until setLayoutSize runs, so any subclass that reads them needs that call
     * first.
     */
    protected int mWidth, mHeight;

    public ChatPanelAnimationLayout(Context context) {
        super(context);
    }

    public ChatPanelAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatPanelAnimationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void startAnimation(String contentName);

    public void setLayoutSize(int width, int height){
        this.mWidth = width;
        this.mHeight = height;
    }

}
