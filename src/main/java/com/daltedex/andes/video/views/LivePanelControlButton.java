/*
 * Combines an inflated icon button and a right-hand divider into one top-bar control. Every
 * constructor inflates and caches both children first, so the setters work straight away. A
 * handler set with setButtonClickHandler is reached from the inner button's own touch handling and
 * also from taps on the surrounding frame, and both paths pass the inner button.
 */
package com.daltedex.andes.video.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class LivePanelControlButton extends FrameLayout {

    private static final String TAG = "LivePanelTopBarControlButton";

    private VectorIconBasedButton mVectorIconBasedButton;

    private View mRightDividerLine;

    public LivePanelControlButton(Context context) {
        super(context);

        setupContent();
    }

    public LivePanelControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupContent();
    }

    public LivePanelControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupContent();
    }

    private void setupContent() {
        inflate(getContext(), R.layout.live_panel_top_bar_control_button, this);

        mVectorIconBasedButton = findViewById(R.id.control_button_content);
        mRightDividerLine = findViewById(R.id.control_button_right_divider_line);
    }

    /**
     * False uses INVISIBLE rather than GONE, so the hidden divider still keeps its space in the
     * layout.
     */
    public void setRightDividerVisibility(boolean visibility) {
        mRightDividerLine.setVisibility(visibility ? VISIBLE : INVISIBLE);
    }

    public void setButtonContent(Typeface typeface, String content) {
        mVectorIconBasedButton.setText(typeface, content);
    }

    public void setButtonClickHandler(final VectorIconBasedButton.IClickHandler clickHandler) {
        mVectorIconBasedButton.setClickHandler(clickHandler);
        setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A null handler is also stored on the inner button, and here it leaves the
                // frame's tap with nothing to do beyond the VdsAgent.onClick call.
                if (clickHandler != null) {
                    clickHandler.onClickButton(mVectorIconBasedButton);
                }
            }
        });
    }
}
