/*
 * Shared base for the chat panel's solid buttons. It inflates one common layout into itself and
 * turns presses reported by an IPressableTouchListener into calls to the subclass's onClickButton.
 * It also keeps the latest PeerInfo, which subclasses read when clicked or redrawn.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.ui.widgets.IPressableTouchListener;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelActionDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;

public abstract class SolidButtonBase extends RelativeLayout implements IChatPanelWidget{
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
     * Runs from every constructor before the subclass constructor body, so overrides see subclass
     * instance fields still at their defaults and mPeerInfo still null.
     */
    protected void init() {
        inflate(getContext(), R.layout.chat_panel_solid_btn, this);
        setOnTouchListener(new IPressableTouchListener() {
            @Override
            public void onPerformClick() {
                onClickButton();
            }
        });
    }

    abstract void onClickButton();

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        this.mPeerInfo = peerInfo;
    }

    /**
     * This class stores no delegate, so the call has no effect here.
     */
    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate actionDelegate) {
    }
}
