/*
 * A full-size overlay view that paints a translucent dark color from the current skin and consumes
 * every touch, so nothing beneath it reacts while it is shown. Each of the three constructors runs
 * the same setup after the superclass constructor.
 */
package com.daltedex.andes.ui.widgets.chatpanel.shieldmask;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.walkietalkie.R;

public class ChatShieldMaskView extends View {
    private static final String TAG = "ChatShieldMaskView";

    public ChatShieldMaskView(Context context) {
        super(context);
        setupContentView(context);
    }

    public ChatShieldMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContentView(context);
    }

    public ChatShieldMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContentView(context);
    }

    private void setupContentView(Context context) {
        // The color is resolved through SkinManager once, at construction, so a later skin change
        // does not recolor a mask that already exists.
        setBackgroundColor(SkinManager.getInst().getColor(R.color.black_transparency_700));
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // touch events upon this view are consumed and go no further
                return true;
            }
        });
    }

}
