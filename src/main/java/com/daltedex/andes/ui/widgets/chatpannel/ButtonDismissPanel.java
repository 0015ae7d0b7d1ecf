/*
 * Chat panel button that toggles its selected state on each accepted click and passes the click on
 * to an optional IChatPanelClickReaction. If a reaction is set, it can veto the click through
 * shouldRespondWidgetClick. Its icon and label are fixed.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelClickReaction;

public class ButtonDismissPanel extends ChatPanelButtonBase {
    private static final String TAG = ButtonDismissPanel.class.getSimpleName();
    private IChatPanelClickReaction mChatPanelClickReaction;

    public ButtonDismissPanel(Context context) {
        super(context);
    }

    public ButtonDismissPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonDismissPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick() {
        // A null reaction means every click is handled; otherwise the reaction decides.
        if (mChatPanelClickReaction == null || mChatPanelClickReaction.shouldRespondWidgetClick()) {
            // The selected state flips before the reaction runs, so the reaction already sees the
            // new state.
            setSelected(!isSelected());
            if (mChatPanelClickReaction != null) {
                mChatPanelClickReaction.onClickReaction();
            }
            UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_DISMISS", "CLICK");
        }
    }

    @Override
    public String getDisplayIcon() {
        return "f";
    }

    @Override
    public String getDisplayText() {
        return getResources().getString(R.string.chat_panel_dismiss_panel);
    }

    public void setChatPanelOnClickReaction(IChatPanelClickReaction clickReaction){
        mChatPanelClickReaction = clickReaction;
    }

}
