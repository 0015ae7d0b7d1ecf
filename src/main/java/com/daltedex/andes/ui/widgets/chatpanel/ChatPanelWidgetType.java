/*
 * Maps each chat panel widget to the view class and layout id used for it; the two getters return
 * these values. The constant names do not always match the bound classes: BUTTON_DISMISS_PANEL
 * uses SolidButtonChatSwitch with button_chat_switch, and BUTTON_HANG_UP uses SolidButtonVideo
 * with button_video.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButton;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiRootViewLayout;
import com.daltedex.walkietalkie.R;

/**
 * id与控件的映射表
 */
public enum ChatPanelWidgetType{

    /**
     * function buttons
     * */
    BUTTON_SPEAKER_MODE(ButtonSpeakerMode.class, R.id.button_speaker_mode),
    BUTTON_VOICE_EMOTION(ButtonVoiceEmotion.class, R.id.button_voice_emotion),
    BUTTON_DISMISS_PANEL(SolidButtonChatSwitch.class, R.id.button_chat_switch),
    BUTTON_HANG_UP(SolidButtonVideo.class, R.id.button_video),

    PEER_AVATAR(ChatPeerAvatar.class, R.id.chat_peer_avatar),
    CHAT_STATUS(ChatStatusTextView.class, R.id.chat_status_text_view),

    SPEAKER_BUTTON(SpeakerButton.class, R.id.speaker_button),

    /**
     * 表情最外层layout
     * */
    EMOJI_LAYOUT(EmojiRootViewLayout.class, R.id.emoji_layout);

    private final Class<?> mWidgetTypeClass;
    private final int mResId;

    /**
     * Each constant fixes its class and id here, and both final fields are read only through
     * getWidgetTypeClass and getWidgetResId.
     */
    ChatPanelWidgetType(final Class<?> widgetTypeClazz, int widgetResId) {
        this.mWidgetTypeClass = widgetTypeClazz;
        this.mResId = widgetResId;
    }

    public Class<?> getWidgetTypeClass(){
        return mWidgetTypeClass;
    }

    public int getWidgetResId(){
        return mResId;
    }

}
