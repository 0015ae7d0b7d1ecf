/*
 * Builds one banner button: it inflates an icon view and a label view, then lets an
 * IncomingBarButtonConfig style both and handle the press.
 */
package com.daltedex.andes.ui.widgets.incomingcall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.ui.widgets.IPressableTouchListener;
import com.daltedex.walkietalkie.R;

public class IncomingCallActionItem extends RelativeLayout {
    private TextView mActionIcon;
    private TextView mActionText;
    private IncomingBarButtonConfig mCustomizeConfig;

    public IncomingCallActionItem(Context context) {
        super(context);
        init();
    }

    public IncomingCallActionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncomingCallActionItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.top_bar_action_item, this);
        mActionIcon = (TextView) findViewById(R.id.action_icon);
        mActionText = (TextView) findViewById(R.id.action_text);
    }

    /**
     * A null config is ignored, leaving any earlier config and listener in place. Otherwise the
     * config fills both views and a new pressable touch listener replaces the old one.
     */
    public void setupActionItem(IncomingBarButtonConfig customizeConfig) {
        if (customizeConfig != null) {
            mCustomizeConfig = customizeConfig;
            mCustomizeConfig.setupActionItem(mActionIcon, mActionText);
            setOnTouchListener(new IPressableTouchListener() {
                @Override
                public void onPerformClick() {
                    // Reads the field at click time, so it calls whichever config was set last.
                    mCustomizeConfig.onClick();
                }
            });
        }
    }
}
