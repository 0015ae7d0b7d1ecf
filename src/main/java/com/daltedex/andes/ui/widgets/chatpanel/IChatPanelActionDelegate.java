/*
 * Declares the actions and queries a chat panel uses on its host, covering hints, reminder dots,
 * video session state and emoji events.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.view.View;

import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;

public interface IChatPanelActionDelegate {

    /**
     * Hint types are single bits, so several can be combined in one int passed to
     * showChatPanelHint or dismissChatPanelHint.
     */
    int HINT_TYPE_SWITCH_CHAT_SINGLE = 1 << 0;
    int HINT_TYPE_SWITCH_CHAT_GROUP = 1 << 1;
    int HINT_TYPE_PLAYBACK = 1 << 2;
    int HINT_TYPE_VIDEO_PLAYBACK = 1 << 3;
    /**
     * Union of the four hint bits above, value 15.
     */
    int HINT_TYPE_ALL =
            HINT_TYPE_SWITCH_CHAT_SINGLE | HINT_TYPE_SWITCH_CHAT_GROUP | HINT_TYPE_PLAYBACK | HINT_TYPE_VIDEO_PLAYBACK;

    int REMINDER_DOT_TYPE_VOICE_EMOTION = 1 << 0;

    ChatPanelControlDelegateType getType();

    void switchVoiceEmoticonPanel(boolean isShow);

    void dismissChatPanel();

    boolean isSpeakerButtonOccupied();

    boolean isVideoSessionPlaying();

    boolean isVideoSessionRecording();

    void showChatPanelHint(int type);

    void dismissChatPanelHint(int type);

    void clearReminderDot(int type);

    Context getDelegateContext();

    void onVideoButtonClicked();

    void onFloatEmojiPlay(String emojiId, EmojiData.AnimationType type);

    void onEmojiClicked(boolean isOccupyingInputText, View animButton, EmojiData emojiData);

    int get3DEmoticonState();
}
