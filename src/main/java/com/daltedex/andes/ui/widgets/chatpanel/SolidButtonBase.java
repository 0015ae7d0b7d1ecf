/*
 * Abstract chat panel button that inflates a shared solid button layout, sends touch clicks to the
 * subclass's onClickButton and keeps the latest PeerInfo for subclasses.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.ui.widgets.IPressableTouchListener;
import com.daltedex.walkietalkie.R;

public abstract class SolidButtonBase extends FrameLayout implements IChatPanelWidget {
    protected PeerInfo mPeerInfo;

    public SolidButtonBase(Context context) {
        super(context);
        init();
    }

    public SolidButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SolidButtonBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so an override runs before the subclass's own field
     * initializers. An override must call super.init first, because the layout exists only after
     * that call.
     */
    protected void init() {
        inflate(getContext(), R.layout.chat_panel_solid_btn, this);

        IPressableTouchListener solidButtonTouchListener = new IPressableTouchListener() {
            @Override
            public void onPerformClick() {
                onClickButton();
            }
        };
        setOnTouchListener(solidButtonTouchListener);
    }

    abstract void onClickButton();

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        mPeerInfo = peerInfo;
    }
}
