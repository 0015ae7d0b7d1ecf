/*
 * Chat-panel button that opens the voice-emoticon panel through the delegate. A click does nothing
 * but log when no delegate is set, when the speaker button is occupied, or when this peer is
 * currently being dialed by the local user. Otherwise it switches the panel on, dismisses all
 * hints and records a usage event.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.walkietalkie.R;

public class ButtonVoiceEmotion extends ChatPanelButtonBase {
    private static final String TAG = "ButtonVoiceEmotion";

    private IChatPanelActionDelegate mChatPanelActionDelegate;

    public ButtonVoiceEmotion(final Context context) {
        super(context);
    }

    public ButtonVoiceEmotion(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonVoiceEmotion(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getDisplayIcon() {
        return "9";
    }

    @Override
    public String getDisplayText() {
        return getResources().getString(R.string.chat_panel_icon_voice_emotion);
    }

    @Override
    public void onClick() {
        // The checks run in this order, so a missing delegate is reported before any call state is
        // looked up.
        if (mChatPanelActionDelegate == null) {
            TLog.e(TAG, "onClick: mChatPanelActionDelegate is null");
        } else if (mChatPanelActionDelegate.isSpeakerButtonOccupied()) {
            TLog.w(TAG, "onClick: speaker button isOccupied, return");
        } else if (isDialingOut()) {
            TLog.w(TAG, "onClick: isDialingOut, return");
        } else {
            mChatPanelActionDelegate.switchVoiceEmoticonPanel(true);
            mChatPanelActionDelegate.dismissChatPanelHint(IChatPanelActionDelegate.HINT_TYPE_ALL);
            UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_VOICE_EMOTION", "ENTER");
        }
    }

    @Override
    public void setChatPanelActionDelegate(final IChatPanelActionDelegate chatPanelActionDelegate) {
        mChatPanelActionDelegate = chatPanelActionDelegate;
    }

    /**
     * True only when a peer is set, a call interface exists for its id, the local side is the
     * caller, and the call state is ringing or calling; incoming calls and every other state
     * return false.
     */
    private boolean isDialingOut() {
        if (mPeerInfo != null) {
            MicroCallInterface interf = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
            if (interf != null && interf.isCaller() && (interf.getMicroCallState() == MicroCallState.MICROCALL_STATE_RINGING || interf.getMicroCallState() == MicroCallState.MICROCALL_STATE_CALLING)) {
                return true;
            }
        }

        return false;
    }
}
