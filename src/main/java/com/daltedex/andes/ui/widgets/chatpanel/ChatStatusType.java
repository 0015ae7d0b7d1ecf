/*
 * Defines each status the chat panel can show. Each constant bundles a string resource, whether
 * that string needs a format argument, a color palette, whether it gets the dot animation, and bit
 * flags. getDisplayText loads and formats the string, then advancedDecorate adds spans for four
 * types: an icon glyph prefix for three of them, and red final two characters for the speaking
 * countdown. getTextColor maps the private palette to color resources, and getProperty exposes the
 * flags that callers test with masks such as PROPERTY_TRANSIENT_STATUS.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.ui.CustomTypefaceSpan;
import com.daltedex.walkietalkie.R;

public enum ChatStatusType {
    /**
     * Constructor arguments in order: string resource, needs a format argument, palette, animated
     * dot text, property flags. SHOW_NAME and GROUP_NAME_CHANGE share one formatter string filled
     * from args.
     */
    SHOW_NAME(R.string.string_formatter, true, ChatStatusTextPalette.BLACK, false, 0),

    INITIATE_CALL(R.string.chat_panel_init_call, false, ChatStatusTextPalette.RED, false, 0),
    INITAIATE_CONNECT(R.string.chat_panel_init_connect, false, ChatStatusTextPalette.RED, true, 0),
    WAITING_PEER_ANSWER(R.string.chat_panel_wait_peer_answer, false, ChatStatusTextPalette.RED, true, 0),
    PEER_ACCEPT_CALL(R.string.chat_panel_peer_accept_call, false, ChatStatusTextPalette.GREEN, true, 0),
    /**
     * These types carry PROPERTY_RESERVED_STATUS (bit 1) in their flags.
     */
    TIMEOUT(R.string.chat_panel_toast_peer_no_answer, false, ChatStatusTextPalette.RED, false, ChatStatusType.PROPERTY_RESERVED_STATUS),
    CALLEE_UNAVAILABLE(R.string.chat_panel_toast_peer_unavailable, false, ChatStatusTextPalette.RED, false, ChatStatusType.PROPERTY_RESERVED_STATUS),
    DECLINED(R.string.chat_panel_toast_peer_declined, false, ChatStatusTextPalette.RED, false, ChatStatusType.PROPERTY_RESERVED_STATUS),
    DECLINED_2G(R.string.chat_panel_toast_peer_declined_2G, false, ChatStatusTextPalette.RED, false, ChatStatusType.PROPERTY_RESERVED_STATUS),
    SERVER_ERROR(R.string.chat_panel_toast_server_error, false, ChatStatusTextPalette.RED, false, ChatStatusType.PROPERTY_RESERVED_STATUS),
    SERVER_CONNECT_FAILURE(R.string.chat_panel_toast_server_offline, false, ChatStatusTextPalette.RED, false, ChatStatusType.PROPERTY_RESERVED_STATUS),
    PEER_HANGUP(R.string.chat_panel_toast_peer_hang_up, false, ChatStatusTextPalette.RED, false, ChatStatusType.PROPERTY_RESERVED_STATUS),
    LISTENING(R.string.chat_panel_toast_peer_talking, false, ChatStatusTextPalette.GREEN, false, 0),
    TALKING(R.string.chat_panel_toast_host_talking, false, ChatStatusTextPalette.GREEN, false, 0),

    SHOW_EMOTION(R.string.chat_panel_emotion_hint, false, ChatStatusTextPalette.GREY, false, 0),
    PEER_BUSY(R.string.chat_panel_peer_busy, false, ChatStatusTextPalette.RED, false, 0),
    PEER_OFFLINE(R.string.chat_panel_peer_offline, false, ChatStatusTextPalette.RED, false, 0),
    PLAYING_EMOTION(R.string.chat_panel_send_emotion, false, ChatStatusTextPalette.GREEN, false, 0),
    RELEASE_BUSY(R.string.chat_panel_toast_release_busy, false, ChatStatusTextPalette.RED, false, 0),
    RELEASE_TIMEOUT(R.string.chat_panel_toast_release_timeout, false, ChatStatusTextPalette.RED, false, 0),
    RELEASE_UNAVAILABLE(R.string.chat_panel_toast_release_unavailable, false, ChatStatusTextPalette.RED, false, 0),
    RELEASE_NOT_ONLINE(R.string.chat_panel_toast_release_not_online, false, ChatStatusTextPalette.RED, false, 0),

    GROUP_PEER_TALKING(R.string.chat_panel_group_member_talking, true, ChatStatusTextPalette.GREEN, false, 0),
    /**
     * Carries the transient flag, so the status view posts a reset to the default status 3000 ms
     * after showing it.
     */
    GROUP_PEER_JOIN(R.string.chat_panel_group_member_join, true, ChatStatusTextPalette.GREEN, false, ChatStatusType.PROPERTY_TRANSIENT_STATUS),
    GROUP_SET_SILENT(R.string.chat_panel_group_set_silent, false, ChatStatusTextPalette.RED, false, 0),
    GROUP_NAME_CHANGE(R.string.string_formatter, true, ChatStatusTextPalette.BLACK, false, 0),


    LOCK_SCREEN_HINT(R.string.chat_panel_lock_screen_hint, false, ChatStatusTextPalette.RED, false, 0),
    TALK_UNDER_SILENT_HINT(R.string.chat_panel_talk_under_silent, false, ChatStatusTextPalette.RED, false, 0),
    EMOJI_UNDER_SILENT_HINT(R.string.chat_panel_emoji_under_silent, false, ChatStatusTextPalette.RED, false, 0),

    ON_TRADITIONAL_CALL(R.string.chat_panel_toast_on_traditional_call, false, ChatStatusTextPalette.RED, false, 0),

    SPEAKING_NETWORK_2G(R.string.chat_panel_toast_speaking_network_in_2G, false, ChatStatusTextPalette.RED, false, 0),
    LISTENING_NETWORK_2G(R.string.chat_panel_toast_listening_network_in_2G, false, ChatStatusTextPalette.BLACK, false, 0),

    SPEAKING_TIME_COUNT_DOWN(R.string.chat_panel_toast_speaking_time_counting_down, true, ChatStatusTextPalette.BLACK, false, 0),

    ASYNC_RECORDING(R.string.chat_panel_toast_async_recording, false, ChatStatusTextPalette.RED, false, 0),
    ASYNC_RECORDING_UNDER_2G(R.string.chat_panel_toast_async_recording_under_2g, false, ChatStatusTextPalette.RED, false, 0),
    ASYNC_RECORD_FAILED(R.string.chat_panel_toast_async_record_failed, false, ChatStatusTextPalette.RED, false, 0),
    ASYNC_VOICE_SENT(R.string.chat_panel_toast_async_voice_sent, false, ChatStatusTextPalette.RED, false, ChatStatusType.PROPERTY_TRANSIENT_STATUS),
    ASYNC_EMOJI_SENT(R.string.chat_panel_toast_async_emoji_sent, false, ChatStatusTextPalette.RED, false, ChatStatusType.PROPERTY_TRANSIENT_STATUS),

    PEER_IN_BLACK(R.string.chat_panel_peer_in_black, false, ChatStatusTextPalette.RED, false, 0),
    EMOJI_TITLE(R.string.chat_panel_toast_emoji_title, true, ChatStatusTextPalette.BLACK, false, 0),;


    /**
     * Bit flags combined in mProperty and tested with (getProperty() & flag) != 0, so a type could
     * carry both as 3.
     */
    public static final int PROPERTY_RESERVED_STATUS = 1;
    public static final int PROPERTY_TRANSIENT_STATUS = 2;

    private final int mTextResId;
    private final ChatStatusTextPalette mTextPalette;
    private final boolean mIsDynamicText;
    private final boolean mNeedFormatArgs;
    private final int mProperty;

    ChatStatusType(int textResId, boolean needFormatArgs, ChatStatusTextPalette textPalette, boolean isDynamicText, int property) {
        this.mTextResId = textResId;
        this.mTextPalette = textPalette;
        this.mIsDynamicText = isDynamicText;
        this.mNeedFormatArgs = needFormatArgs;
        this.mProperty = property;
    }

    /**
     * args must be non-null exactly when the type needs formatting; any mismatch throws
     * IllegalArgumentException. For example, TALKING with "x" or GROUP_PEER_TALKING with null both
     * throw.
     */
    public CharSequence getDisplayText(Context context, String args) {
        CharSequence textContent;

        if (mNeedFormatArgs && args != null) {
            // String.format here uses the default locale.
            textContent = String.format(context.getResources().getString(mTextResId), args);
        } else if (!mNeedFormatArgs && args == null) {
            textContent = context.getResources().getString(mTextResId);
        } else {
            throw new IllegalArgumentException(String.format("getDisplayChatSequence: mTextResId = [%s], args = [%s], this = [%s]", mTextResId, args, this));
        }

        return advancedDecorate(context, textContent);
    }

    /**
     * Returns the raw text unchanged for every type except the four handled below, which get a
     * SpannableStringBuilder.
     */
    private CharSequence advancedDecorate(Context context, CharSequence rawTextContent) {
        CharSequence decoratedTextContent = rawTextContent;
        if (this == ChatStatusType.RELEASE_UNAVAILABLE
                || this == ChatStatusType.SPEAKING_NETWORK_2G
                || this == ChatStatusType.LISTENING_NETWORK_2G) {
            // Prepends one character drawn in the ICON2 typeface, which shifts the original text
            // to indices 1 through length+1. For example, 12 characters of raw text become 13,
            // with the text span covering 1..13.
            SpannableStringBuilder builder = new SpannableStringBuilder("p" + decoratedTextContent);
            // Both spans take the palette color, so the glyph and the text share one color.
            ForegroundColorSpan whiteSpan = new ForegroundColorSpan(getTextColor(context));
            ForegroundColorSpan redSpan = new ForegroundColorSpan(getTextColor(context));
            builder.setSpan(new CustomTypefaceSpan(TouchPalTypeface.ICON2), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(redSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(whiteSpan, 1, rawTextContent.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            decoratedTextContent = builder;
        } else {
            // For the countdown, all but the last two characters take the palette color and the
            // last two are red. For a 10-character string, 0..8 is black and 8..10 is red. The
            // text needs at least two characters, since a negative span end makes setSpan throw.
            if (this == SPEAKING_TIME_COUNT_DOWN) {
                SpannableStringBuilder builder = new SpannableStringBuilder(rawTextContent);
                ForegroundColorSpan blackSpan = new ForegroundColorSpan(getTextColor(context));
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);

                int textLen = rawTextContent.length();
                builder.setSpan(blackSpan, 0, textLen - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(redSpan, textLen - 2, rawTextContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                decoratedTextContent = builder;
            }
        }

        return decoratedTextContent;
    }

    public boolean isDynamicText() {
        return mIsDynamicText;
    }

    /**
     * Starts from white and replaces it with the one color resource mapped to this type's palette.
     */
    public int getTextColor(Context context) {
        int color = Color.WHITE;
        switch (mTextPalette) {
            case RED:
                color = context.getResources().getColor(R.color.chat_panel_speaker_btn_alter);
                break;
            case BLACK:
                color = context.getResources().getColor(R.color.black);
                break;
            case GREEN:
                color = context.getResources().getColor(R.color.chat_panel_peer_accept_call);
                break;
            case GREY:
                color = context.getResources().getColor(R.color.black_transparency_300);
                break;
        }

        return color;
    }

    public int getProperty() {
        return mProperty;
    }

    /**
     * Kept private, so callers see only the resolved colors from getTextColor.
     */
    private enum ChatStatusTextPalette {
        BLACK,
        RED,
        GREEN,
        GREY,
    }
}
