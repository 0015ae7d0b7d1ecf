/*
 * Chat-panel button that shows and switches the audio output mode between speaker, normal and
 * earphone. setMode is the single point where the mode changes: it stores the mode, redraws icon
 * and label from it, optionally pushes the speaker setting to the audio layer, and notifies the
 * listener. refresh reads the saved user mode from AudioUtils, toggleSpeakerMode and setEarPhone
 * derive the next mode from the current one, and a click is only forwarded to the listener along
 * with the current mode.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.walkietalkie.R;

public class ButtonSpeakerMode extends ChatPanelButtonBase {
    private final String TAG = "ButtonSpeakerMode";

    /**
     * Callback for the hosting screen: onClick receives the mode in effect when pressed, and
     * onModeChanged fires after every setMode call, even when the mode did not change.
     */
    public interface IButtonSpeaker {
        public void onClick(int prevMode);

        public void onModeChanged(int newMode);
    }

    IButtonSpeaker mListenner;
    /**
     * -1 marks a mode that has not been read yet; getMode loads it lazily.
     */
    private int mMode = -1;

    public ButtonSpeakerMode(Context context) {
        super(context);
    }

    public ButtonSpeakerMode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonSpeakerMode(Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Left empty because this button does not use the panel delegate.
     */
    @Override
    public void setChatPanelActionDelegate(final IChatPanelActionDelegate chatPanelActionDelegate) {
    }

    public void refresh() {
        refresh(true);
    }

    public void refresh(boolean refreshAudio) {
        int mode = AudioUtils.getUserMode(getContext());
        TLog.d(TAG, "refresh. mode=" + mMode);
        setMode(mode, refreshAudio);
    }

    @Override
    public void onClick() {
        if (mListenner != null) {
            mListenner.onClick(mMode);
        }
    }

    public int getMode() {
        // Loads the stored mode with refreshAudio false, so reading the mode never changes audio
        // routing.
        if (mMode < 0) {
            refresh(false);
        }
        return mMode;
    }

    public void setMode(int mode) {
        setMode(mode, true);
    }

    public void setMode(int mode, boolean refreshAudio) {
        TLog.d(TAG, "setMode = " + mode);
        // Must be stored before the icon and label are updated, because getDisplayIcon and
        // getDisplayText switch on mMode.
        mMode = mode;
        mButtonIcon.setText(getDisplayIcon());
        mButtonText.setText(getDisplayText());

        if (refreshAudio) {
            boolean isWiredHeadsetOn = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE))
                    .isWiredHeadsetOn();
            // The last argument is true only when no wired headset is plugged in.
            AudioUtils.setHandsFree(getContext(), mode == AudioUtils.USER_MODE_SPEAKER, isWiredHeadsetOn ? false : true);
        }
        if (mListenner != null) {
            mListenner.onModeChanged(mode);
        }
    }


    public void toggleSpeakerMode() {
        TLog.d(TAG, "toggleSpeakerMode = " + mMode);
        // Earphone mode is left unchanged; speaker goes to normal, and any other value, including
        // the unset -1, goes to speaker.
        if (mMode != AudioUtils.USER_MODE_EARPHONE) {
            if (mMode == AudioUtils.USER_MODE_SPEAKER) {
                setMode(AudioUtils.USER_MODE_NORMAL);
            } else {
                setMode(AudioUtils.USER_MODE_SPEAKER);
            }
        }
    }

    public void setEarPhone(boolean isEarPHone) {
        TLog.d(TAG, "setEarPhone = " + mMode);
        if (isEarPHone) {
            setMode(AudioUtils.USER_MODE_EARPHONE);
        } else {
            // Unplugging only matters while in earphone mode; the choice is then restored from the
            // "audio_speak_mode" preference, which defaults to speaker.
            if (mMode == AudioUtils.USER_MODE_EARPHONE) {
                if (PrefUtil.getKeyBoolean("audio_speak_mode", true)) {
                    setMode(AudioUtils.USER_MODE_SPEAKER);
                } else {
                    setMode(AudioUtils.USER_MODE_NORMAL);
                }
            }
        }
    }

    public void setButtonClickListenner(IButtonSpeaker listenner) {
        this.mListenner = listenner;
    }

    @Override
    public String getDisplayIcon() {
        String currIcon = null;

        // Besides returning the glyph, each case sets the icon's color and typeface; an
        // unrecognised mode, such as the initial -1, leaves both as they were and returns null.
        switch (mMode) {
            case AudioUtils.USER_MODE_SPEAKER: {
                mButtonIcon.setTextColor(SkinManager.getInst().getColor(R.color.chat_panel_button_color));
                mButtonIcon.setTypeface(TouchPalTypeface.ICON1);
                currIcon = "c";
                break;
            }
            case AudioUtils.USER_MODE_NORMAL: {
                mButtonIcon.setTextColor(SkinManager.getInst().getColor(R.color.chat_panel_volume_speakercolor));
                mButtonIcon.setTypeface(TouchPalTypeface.ICON1);
                currIcon = "n";
                break;
            }
            case AudioUtils.USER_MODE_EARPHONE: {
                mButtonIcon.setTextColor(SkinManager.getInst().getColor(R.color.chat_panel_button_color));
                mButtonIcon.setTypeface(TouchPalTypeface.ICON2);
                currIcon = "d";
                break;
            }
        }
        return currIcon;
    }

    @Override
    public String getDisplayText() {
        String currText = null;

        // As with the icon, a mode outside the three known values yields a null label.
        switch (mMode) {
            case AudioUtils.USER_MODE_SPEAKER: {
                currText = getResources().getString(R.string.chat_panel_icon_speaker);
                break;
            }
            case AudioUtils.USER_MODE_NORMAL: {
                currText = getResources().getString(R.string.chat_panel_icon_speaker_mode);
                break;
            }
            case AudioUtils.USER_MODE_EARPHONE: {
                currText = getResources().getString(R.string.chat_panel_icon_earphone);
                break;
            }
        }
        return currText;
    }

    public void updatePeerInfo(PeerInfo updatePeerInfo) {
        mPeerInfo = updatePeerInfo;
    }
}
