/*
 * Chat panel button that switches audio output between speaker and the other mode. The current
 * mode is the "audio_speak_mode" preference, which counts as true when unset. Each click passes
 * the opposite value to AudioUtils.setHandsFree and redraws from the preference. The audio mode is
 * switched only when local audio is playing, or when the peer set through updatePeerInfo is in a
 * listening micro call.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.walkietalkie.R;

public class ButtonSpeakerMode extends ChatPanelButtonBase {
    /**
     * Peer whose micro call is checked in changeMode; while null, only playing local audio
     * triggers an audio mode change.
     */
    private PeerInfo mPeerInfo;

    public ButtonSpeakerMode(Context context) {
        super(context);
    }

    public ButtonSpeakerMode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonSpeakerMode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick() {
        // The value is read before changeMode, so the record names the mode being switched to:
        // speaker on before means "HEADSET_MODE".
        boolean isSpeakOn = PrefUtil.getKeyBoolean("audio_speak_mode", true);
        changeMode();
        UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_HEADSET_MODE",isSpeakOn ? "HEADSET_MODE" : "SPEAKER_MODE");
    }
    public void changeMode() {
        // Clears the receiver's static flag so its own speaker switching is not triggered by this
        // manual change.
        AudioUtils.HeadsetPluginReceiver.sNeedChangeSpeakMode = false;
        // isSpeakOn is the state before the switch; both setHandsFree and the branches below use
        // this old value.
        boolean isSpeakOn = PrefUtil.getKeyBoolean("audio_speak_mode", true);
        AudioUtils.setHandsFree(TPApplication.getAppContext(), !isSpeakOn);
        // Icon and text are read from the preference after setHandsFree has run.
        mButtonIcon.setText(getDisplayIcon());
        mButtonText.setText(getDisplayText());
        StateEngine stateEngine = StateEngine.getInst();
        if (stateEngine.getLocalAudioPlayer().getCurrentPlayingAudio() != null) {
            // Leaving speaker mode turns communication mode off, and entering it sets normal mode.
            if (isSpeakOn) {
                AudioUtils.setInCommunicationMode(TPApplication.getAppContext(), false);
            } else {
                AudioUtils.setNormalMode(TPApplication.getAppContext(), true);
            }
        } else if (mPeerInfo != null) {
            MicroCallInterface mi = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
            // The audio mode is only switched while this peer's micro call is in the listening
            // state.
            if (mi != null && MicroCallActionManager.getInst().getMicroTalkState(mPeerInfo.peerId) == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                if (isSpeakOn) {
                    AudioUtils.setInCommunicationMode(TPApplication.getAppContext(), false);
                } else {
                    AudioUtils.setNormalMode(TPApplication.getAppContext(), true);
                }
            }
        }
    }

    @Override
    public String getDisplayIcon() {
        return PrefUtil.getKeyBoolean("audio_speak_mode", true) ? "c" : "n";
    }

    @Override
    public String getDisplayText() {
        return PrefUtil.getKeyBoolean("audio_speak_mode", true) ? getResources().getString(R.string.chat_panel_icon_speaker)
                : getResources().getString(R.string.chat_panel_icon_speaker_mode);
    }

    public void updatePeerInfo(PeerInfo updatePeerInfo){
        mPeerInfo = updatePeerInfo;
    }
}
