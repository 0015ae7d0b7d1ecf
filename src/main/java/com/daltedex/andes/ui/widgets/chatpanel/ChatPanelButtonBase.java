/*
 * Base class for chat panel buttons. It inflates a shared layout with an icon, a text label and a
 * badge dot, fills the icon and text from subclass getters, and turns raw touch events into
 * clicks. A click fires on ACTION_UP only if an ACTION_DOWN arrived earlier while the button was
 * enabled. If an IButtonClickListener is installed, it receives the click instead of the subclass
 * onClick. The badge methods act on the dot view alone.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.ui.widgets.miscellany.MessageReminderView;
import com.daltedex.walkietalkie.R;

/**
 * ChatPanel button 父类，
 * 点击由触摸事件触发
 */
public abstract class ChatPanelButtonBase extends FrameLayout implements View.OnTouchListener, IChatPanelWidget {
    protected MessageReminderView mDotView;
    protected TextView mButtonIcon, mButtonText;
    protected PeerInfo mPeerInfo;
    private boolean mStartClick;
    private IButtonClickListener mButtonClickListener;

    public ChatPanelButtonBase(Context context) {
        super(context);
        setupButton();
    }

    public ChatPanelButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupButton();
    }

    public ChatPanelButtonBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupButton();
    }

    /**
     * Called from each constructor, so the subclass getDisplayIcon and getDisplayText run inside
     * the superclass constructor, before the subclass's own field initializers.
     */
    protected void setupButton() {
        setOnTouchListener(this);
        inflate(getContext(), R.layout.chat_panel_button, this);
        mButtonIcon = (TextView) findViewById(R.id.button_icon);
        mButtonText = (TextView) findViewById(R.id.button_text);
        mDotView = (MessageReminderView) findViewById(R.id.flag_dot);

        mButtonIcon.setTypeface(TouchPalTypeface.ICON1);
        mButtonIcon.setText(getDisplayIcon());
        mButtonText.setText(getDisplayText());
    }

    /**
     * Zero hides the dot; any other count, negative included, shows it with that number.
     */
    public void setBadgeCount(int count) {
        if (count == 0) {
            mDotView.setVisibility(GONE);
        } else {
            mDotView.setVisibility(VISIBLE);
            mDotView.setUnreadCount(count);
        }
    }

    /**
     * Makes sure the dot is visible before setting the alert type, whatever the count was.
     */
    public void setBadgeType(int alertType) {
        if (mDotView.getVisibility() != VISIBLE) {
            mDotView.setVisibility(VISIBLE);
        }
        mDotView.setAlertType(alertType);
    }

    public void setBadgeDrawableBg(int id, int alert) {
        mDotView.setBadgeDrawableBg(id, alert);
    }

    public void setAlertDrawableBg(int id, int alert) {
        mDotView.setAlertDrawableBg(id, alert);
    }

    public void setDotVisibility(int visibility) {
        mDotView.setVisibility(visibility);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isEventHandled = false;
        if (isEnabled()) {
            int touchAction = event.getAction();
            setPressed(touchAction == MotionEvent.ACTION_DOWN ||
                touchAction == MotionEvent.ACTION_MOVE);
            if (touchAction == MotionEvent.ACTION_UP && mStartClick) {
                mStartClick = false;
                if(mButtonClickListener != null){
                    mButtonClickListener.onClick();
                } else {
                    onClick();
                }
            } else if (touchAction == MotionEvent.ACTION_DOWN) {
                mStartClick = true;
            }
            isEventHandled = true;
        }
        return isEventHandled;
    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo){
        mPeerInfo = peerInfo;
    }

    /**
     * A non-null listener replaces the subclass onClick; passing null restores it.
     */
    public void setButtonClickListener(IButtonClickListener listener){
        mButtonClickListener = listener;
    }

    public abstract String getDisplayIcon();
    public abstract String getDisplayText();
    public abstract void onClick();

    public interface IButtonClickListener {
        void onClick();
    }
}
