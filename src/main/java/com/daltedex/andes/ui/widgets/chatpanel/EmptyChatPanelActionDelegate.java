/*
 * Implements the chat panel action delegate with no behaviour: every action method does nothing
 * and every query returns null, false or zero, so calls on it have no effect.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.view.View;

import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;

public class EmptyChatPanelActionDelegate implements IChatPanelActionDelegate {
    /**
     * Returns null rather than a type, as getDelegateContext does for the context, so callers
     * reading either from this delegate get null.
     */
    @Override
    public ChatPanelControlDelegateType getType() {
        return null;
    }

    @Override
    public void switchVoiceEmoticonPanel(boolean show) {

    }

    @Override
    public boolean isSpeakerButtonOccupied() {
        return false;
    }

    @Override
    public void dismissChatPanel() {

    }

    @Override
    public boolean isVideoSessionPlaying() {
        return false;
    }

    @Override
    public boolean isVideoSessionRecording() {
        return false;
    }

    @Override
    public void showChatPanelHint(int hintType) {

    }

    @Override
    public void dismissChatPanelHint(int hintType) {

    }

    @Override
    public void clearReminderDot(int reminderType) {

    }

    @Override
    public Context getDelegateContext() {
        return null;
    }

    @Override
    public void onVideoButtonClicked() {

    }

    @Override
    public void onFloatEmojiPlay(String name, EmojiData.AnimationType type) {

    }

    @Override
    public void onEmojiClicked(boolean isConfirmed, View viewClicked, EmojiData emoji) {

    }

    @Override
    public int get3DEmoticonState() {
        return 0;
    }
}
