/*
 * Abstract base for the chat panel's buttons. Each button inflates the shared chat_panel_button
 * layout, shows an icon glyph and a label supplied by the subclass, and turns raw touches into a
 * pressed look plus one onClick call on release. onPeerInfoUpdated stores the peer in mPeerInfo
 * for subclasses to read.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelActionDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;

public abstract class ChatPanelButtonBase
        extends RelativeLayout
        implements View.OnTouchListener, IChatPanelWidget
{
    protected PeerInfo mPeerInfo;

    protected TextView mButtonIcon;
    protected TextView mButtonText;

    public ChatPanelButtonBase(Context context) {
        super(context);
        setupButton();
    }

    public ChatPanelButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupButton();
    }

    public ChatPanelButtonBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupButton();
    }

    /**
     * Called from the constructors, so a subclass's getDisplayIcon and getDisplayText run before
     * that subclass's own field initializers and must not depend on those fields.
     */
    protected void setupButton() {
        setOnTouchListener(this);

        inflate(getContext(), R.layout.chat_panel_button, this);

        mButtonIcon = (TextView) findViewById(R.id.button_icon);
        mButtonText = (TextView) findViewById(R.id.button_text);

        // The icon is a glyph string drawn in the ICON1 typeface, not an image.
        mButtonIcon.setTypeface(TouchPalTypeface.ICON1);
        mButtonIcon.setText(getDisplayIcon());
        mButtonText.setText(getDisplayText());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A disabled button returns false so the touch is not consumed. DOWN and MOVE show the
        // pressed look, UP clears it and then fires onClick, and any other action such as CANCEL
        // only clears it.
        if (isEnabled()) {
            int motionEventAction = motionEvent.getAction();

            boolean isPressed = motionEventAction == MotionEvent.ACTION_DOWN || motionEventAction == MotionEvent.ACTION_MOVE;

            setPressed(isPressed);

            if (motionEventAction == MotionEvent.ACTION_UP) {
                onClick();
            }

            return true;
        }
        return false;
    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        mPeerInfo = peerInfo;
    }

    /**
     * Left empty, so buttons built on this base ignore any action delegate.
     */
    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate actionDelegate) {
    }

    public abstract String getDisplayIcon();

    public abstract String getDisplayText();

    public abstract void onClick();
}
