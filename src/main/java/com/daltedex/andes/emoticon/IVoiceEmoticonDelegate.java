/*
 * Lets a component receive 3D emoticons, report its emoticon state, and handle taps on voice
 * emoticons.
 */
package com.daltedex.andes.emoticon;

import android.view.View;

import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;

public interface IVoiceEmoticonDelegate extends EmoticonManager.IEmoticonReceiveListener {
    int get3DEmoticonState();

    void onClickedVoiceEmoticon(boolean isReceivedVoiceEmoticon, final View v, final EmojiData data);
}
