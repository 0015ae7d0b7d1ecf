/*
 * Shows a small indicator that is either a numeric unread badge or an alert icon. Each constructor
 * inflates the layout and looks up the two BadgeView children, and every public method relies on
 * that setup having run. After setUnreadCount the badge is visible and the alert hidden, and
 * setAlertType does the reverse. The last alert type applied is remembered, so the icon is
 * restyled only when the type changes.
 */
package com.daltedex.andes.ui.widgets.miscellany;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.uiwidget.BadgeView;
import com.daltedex.walkietalkie.R;

public class MessageReminderView extends FrameLayout
{
    public static final int ALTER_TYPE_RETRY = 0;
    public static final int ALERT_TYPE_UNSENT = 1;

    private static final String TAG = "MessageReminderView";

    private BadgeView mAlertView;
    private BadgeView mBadgeView;
    /**
     * Starts at -1, which matches neither alert constant, so the first setAlertType call always
     * applies styling.
     */
    private int mAlertType = -1;

    public MessageReminderView(Context context)
    {
        super(context);
        setup();
    }

    public MessageReminderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }

    public MessageReminderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Called from all three constructors; it fills both view fields, which the setters use without
     * null checks.
     */
    private void setup()
    {
        inflate(getContext(), R.layout.message_reminder_view, this);
        mAlertView = (BadgeView)findViewById(R.id.alter_view);
        // Sets the alert view's background to the skin's transparent color; setAlertDrawableBg can
        // replace it later.
        mAlertView.setBackgroundColor(SkinManager.getInst().getColor(R.color.transparent));
        mBadgeView = (BadgeView)findViewById(R.id.unread_count_view);
    }


    /**
     * Switches to count mode by hiding the alert and passing the count, zero included, to the
     * badge.
     */
    public void setUnreadCount(int count)
    {
        if(count == 0)
            mAlertView.setVisibility(GONE);
        // Visibility is changed only when it differs from the wanted state, here and in
        // setAlertType.
        if(mAlertView.getVisibility() != GONE)
        {
            mAlertView.setVisibility(GONE);
        }
        if(mBadgeView.getVisibility() != VISIBLE)
        {
            mBadgeView.setVisibility(VISIBLE);
        }
        mBadgeView.setNumber(count);
    }

    public void setAlertType(int alertType)
    {
        if(mBadgeView.getVisibility() != GONE)
        {
            mBadgeView.setVisibility(GONE);
        }
        if(mAlertView.getVisibility() != VISIBLE)
        {
            mAlertView.setVisibility(VISIBLE);
        }
        // For example, calling with ALERT_TYPE_UNSENT twice restyles once, and the second call
        // only adjusts visibility.
        if(alertType != mAlertType)
            updateAlertType(alertType);
    }

    /**
     * Sets the corner radius before the background drawable resource; setAlertDrawableBg does the
     * same for the alert view.
     */
    public void setBadgeDrawableBg(int drawableId, int cornerRadius)
    {
        mBadgeView.setRadius(cornerRadius);
        mBadgeView.setBackgroundResource(drawableId);
    }

    public void setAlertDrawableBg(int drawableId, int cornerRadius)
    {
        mAlertView.setRadius(cornerRadius);
        mAlertView.setBackgroundResource(drawableId);
    }

    /**
     * Both known types get the ICON2 typeface, the same glyph text and the skin's red_500 color.
     * Any other value skips styling but still makes the alert visible and is stored.
     */
    private void updateAlertType(int alertType)
    {
        if(alertType == ALTER_TYPE_RETRY)
        {
            mAlertView.setTypeface(TouchPalTypeface.ICON2);
            mAlertView.setText("z");
            mAlertView.setTextColor(SkinManager.getInst().getColor(R.color.red_500));
        }
        else if(alertType == ALERT_TYPE_UNSENT)
        {
            mAlertView.setTypeface(TouchPalTypeface.ICON2);
            mAlertView.setText("z");
            mAlertView.setTextColor(SkinManager.getInst().getColor(R.color.red_500));
        }
        mAlertView.setVisibility(VISIBLE);
        // Stored so that setAlertType can skip restyling when it gets the same type again.
        mAlertType = alertType;
    }
}
