/*
 * Links each chat panel widget kind to the view class that implements it and the view id it has in
 * the layout. Code can then resolve a widget's class and its id from one constant.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import com.daltedex.andes.ui.widgets.emojiboard.EmojiRootViewLayout;
import com.daltedex.walkietalkie.R;

public enum ChatPanelWidgetType {
    BUTTON_SPEAKER_MODE(ButtonSpeakerMode.class, R.id.button_speaker_mode),
    BUTTON_VOICE_EMOTION(ButtonVoiceEmotion.class, R.id.button_voice_emotion),
    BUTTON_DISMISS_PANEL(ButtonDismissPanel.class, R.id.button_dismiss_panel),
    BUTTON_INVITE_COMPANION(SolidButtonInviteCompanion.class, R.id.button_invite_companion),
    BUTTON_HANG_UP(SolidButtonHangup.class, R.id.button_hang_up),
    PEER_AVATAR(ChatPeerAvatar.class, R.id.chat_peer_avatar),
    CHAT_STATUS(ChatStatusTextView.class, R.id.chat_status_text_view),
    SPEAKER_BUTTON(SpeakerButton.class, R.id.speaker_button),
    EMOJI_LAYOUT(EmojiRootViewLayout.class, R.id.emoji_layout);

    /**
     * Typed as Class<?> because the widgets do not share a common base class in this enum, for
     * example EmojiRootViewLayout next to the chat panel buttons.
     */
    private final Class<?> mWidgetTypeClass;
    private final int mResId;

    ChatPanelWidgetType(Class<?> widgetTypeClass, int resId) {
        mWidgetTypeClass = widgetTypeClass;
        mResId = resId;
    }

    public Class<?> getWidgetTypeClass() {
        return mWidgetTypeClass;
    }

    public int getWidgetResId() {
        return mResId;
    }
}
