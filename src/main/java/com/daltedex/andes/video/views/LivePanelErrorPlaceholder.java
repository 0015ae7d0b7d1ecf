/*
 * Placeholder view for the live panel's error states that inflates its layout into itself from
 * each constructor and keeps no state of its own.
 */
package com.daltedex.andes.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daltedex.walkietalkie.R;

public class LivePanelErrorPlaceholder extends FrameLayout {

    private static final String TAG = "LivePanelErrorPlaceholder";

    public LivePanelErrorPlaceholder(Context context) {
        super(context);

        setupContentView();
    }

    public LivePanelErrorPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupContentView();
    }

    public LivePanelErrorPlaceholder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupContentView();
    }

    /**
     * Because this runs from every constructor, the layout is in place whether the view is built
     * in code or inflated from XML.
     */
    private void setupContentView() {
        inflate(getContext(), R.layout.live_panel_error_placeholder, this);
    }

    public void updateErrorType(LivePanelErrorType errorType) {

    }

    public enum LivePanelErrorType {
        NONE,
        /** 提示直播即将开始*/
        WAITING_FOR_STREAM,
    }
}
