/*
 * A TextView used as a button whose label is a glyph drawn with an icon typeface and centred by
 * init. Every constructor installs an IPressableTouchListener, and its onPerformClick passes this
 * view to the handler set through setClickHandler. While no handler is set, it does nothing.
 */
package com.daltedex.andes.video.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.daltedex.andes.ui.widgets.IPressableTouchListener;

/**
 * 用icon字体来绘制的简单按钮
 */

public class VectorIconBasedButton extends TextView {

    private IClickHandler mClickHandler;

    public VectorIconBasedButton(Context context) {
        super(context);

        init();
    }

    public VectorIconBasedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public VectorIconBasedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        setOnTouchListener(new IPressableTouchListener() {
            @Override
            public void onPerformClick() {
                if (mClickHandler != null) {
                    mClickHandler.onClickButton(VectorIconBasedButton.this);
                }
            }
        });

        setGravity(Gravity.CENTER);
    }

    /**
     * Sets the typeface before the text so the content is drawn with it; this is an overload, not
     * an override, of TextView's text setters.
     */
    public void setText(Typeface typeface, String content) {
        setTypeface(typeface);
        setText(content);
    }

    public void setClickHandler(IClickHandler clickHandler) {
        mClickHandler = clickHandler;
    }

    public interface IClickHandler {
        void onClickButton(VectorIconBasedButton vectorIconBasedButton);
    }
}
