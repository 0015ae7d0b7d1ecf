/*
 * Chat panel button that toggles between voice emotion and normal chat, swapping its icon and
 * label to show the state a click would lead to. An optional IChatPanelClickReaction can veto
 * clicks and is told of each accepted one. getDisplayIcon and getDisplayText always give the
 * starting non-emotion look, while the private getIcon and getText follow mIsInEmotion.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelClickReaction;

public class ButtonVoiceEmotion extends ChatPanelButtonBase {

    private IChatPanelClickReaction mChatPanelClickReaction;
    /**
     * Starts false and flips on every accepted click; it is not reset anywhere in this class.
     */
    private boolean mIsInEmotion;

    public ButtonVoiceEmotion(Context context) {
        super(context);
    }

    public ButtonVoiceEmotion(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonVoiceEmotion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setChatPanelOnClickReaction(IChatPanelClickReaction clickReaction) {
        mChatPanelClickReaction = clickReaction;
    }

    @Override
    public void onClick() {
        if (mChatPanelClickReaction == null || mChatPanelClickReaction.shouldRespondWidgetClick()) {
            if (mChatPanelClickReaction != null) {
                // The reaction runs before the toggle, so it still sees the old mIsInEmotion.
                mChatPanelClickReaction.onClickReaction();
            }
            mIsInEmotion = !mIsInEmotion;
            mButtonIcon.setText(getIcon());
            mButtonText.setText(getText());
            // Recorded after the toggle: "ENTER" means the button has just moved into emotion
            // mode.
            UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_VOICE_EMOTION",mIsInEmotion ? "ENTER" : "LEAVE");

        }
    }

    @Override
    public String getDisplayIcon() {
        return "9";
    }

    @Override
    public String getDisplayText() {
        return getResources().getString(R.string.chat_panel_icon_voice_emotion);
    }

    private String getIcon() {
        return mIsInEmotion? "z" : "9";
    }

    private String getText() {
        // While in emotion mode the label shows the voice call string, the mode a further click
        // returns to.
        return mIsInEmotion? getResources().getString(R.string.chat_panel_icon_voice_call) : getResources().getString(R.string.chat_panel_icon_voice_emotion);
    }

}
