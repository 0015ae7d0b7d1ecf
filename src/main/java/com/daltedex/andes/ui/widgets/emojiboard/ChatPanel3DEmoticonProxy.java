package com.daltedex.andes.ui.widgets.emojiboard;

import android.text.TextUtils;
import android.view.View;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.emoticon.EmoticonManager;
import com.daltedex.andes.emoticon.EmoticonView;
import com.daltedex.andes.emoticon.IVoiceEmoticonDelegate;

/**
 * Plays 3D emoticons on a chat panel's EmoticonView: the ones the user sends or tries, and the
 * ones received from the current peer. Its state tells the panel whether one is playing
 * (STATE_EMOTICON_LISTENING for a received one, STATE_EMOTICON_TALKING for the user's own).
 */
public class ChatPanel3DEmoticonProxy implements IVoiceEmoticonDelegate {

    private final EmoticonView mEmoticonView;
    private PeerInfo mPeerInfo;
    private int m3DEmoticonState = EmoticonManager.STATE_EMOTICON_IDLE;

    public ChatPanel3DEmoticonProxy(EmoticonView emoticonView) {
        mEmoticonView = emoticonView;
    }

    public void updatePeerInfo(PeerInfo peerInfo) {
        mPeerInfo = peerInfo;
    }

    @Override
    public int get3DEmoticonState() {
        return m3DEmoticonState;
    }

    /** Plays the emoticon with its sound; the talk state follows the sound while it plays. */
    @Override
    public void onClickedVoiceEmoticon(boolean isReceivedVoiceEmoticon, View v, EmojiData data) {
        int state = isReceivedVoiceEmoticon
                ? EmoticonManager.STATE_EMOTICON_LISTENING : EmoticonManager.STATE_EMOTICON_TALKING;
        play(state, v, data.id);
        EmoticonManager.getInst().play3DEmoticonSound(state, mPeerInfo, data.id, null);
    }

    /** A 3D emoticon from the current peer: its sound is played by the receiving side. */
    @Override
    public void on3DEmoticonReceive(String senderUserId, String emoticonUrl) {
        if (mPeerInfo != null && emoticonUrl != null && TextUtils.equals(mPeerInfo.peerId, senderUserId)) {
            play(EmoticonManager.STATE_EMOTICON_LISTENING, null,
                    emoticonUrl.replace(EmoticonManager.EMOTICON_URL_TYPE_LOCAL, ""));
        }
    }

    private void play(int state, View sourceView, String emoticonId) {
        if (EmojiModelManager.getInst().get3DEmojiDataById(emoticonId) == null) {
            return; // the view plays nothing and would never report completion
        }
        m3DEmoticonState = state;
        mEmoticonView.play3DEmoticon(sourceView, emoticonId, new EmoticonView.EmoticonPlayListener() {
            @Override
            public void onEmoticonAnimCompleted() {
                m3DEmoticonState = EmoticonManager.STATE_EMOTICON_IDLE;
            }
        });
    }
}
