/*
 * Compound layout that inflates the playback control circular view into itself and sets up its
 * stop button with an icon-font glyph and skin colors. All three constructors run init, so the
 * children exist once construction finishes.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.walkietalkie.R;

public class PlaybackControlCircularView extends RelativeLayout {
    private Paint mBaseViewPaint;

    private TextView mStopButton;

    public PlaybackControlCircularView(Context context) {
        super(context);
        init();
    }

    public PlaybackControlCircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaybackControlCircularView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBaseViewPaint = new Paint();
        mBaseViewPaint.setAntiAlias(true);
        mBaseViewPaint.setColor(SkinManager.getInst().getColor(R.color.playback_control_shadow_color));

        // Inflating with this view as root attaches the layout's children directly, so the lookup
        // below can find stop_button; the cast requires that id to be a TextView.
        inflate(getContext(), R.layout.playback_control_circular_view, this);

        mStopButton = (TextView) findViewById(R.id.stop_button);
        // The text is a glyph of the ICON1 typeface and shows as an icon only with that typeface
        // set.
        mStopButton.setText("i");
        mStopButton.setTypeface(TouchPalTypeface.ICON1);
        mStopButton.setTextColor(SkinManager.getInst().getColor(R.color.application_bg));
    }
}
