/*
 * Holds the settings for one beep: a sound source given as a raw resource id or a file path,
 * per-channel volume, loop mode, vibration kind, audio stream and an optional listener.
 */
package com.daltedex.andes.actionmanager.beepsound;

import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.util.AudioUtils;

public class BeepSoundConfig {

    public int voiceResId;
    public String voiceResPath;
    public float leftVolume;
    public float rightVolume;
    public BeepSoundLoopType loopType;
    public VibrateManager.VibrateType vibrateType;
    public int audioStreamType;
    public IPlayBeepListener playBeepListener;

    public BeepSoundConfig() {
        resetParams();
    }

    private void resetParams() {
        // -1 means no resource id, and for the volumes it means not set; the player calls
        // setVolume only when both volumes differ from -1.
        this.voiceResId = -1;
        this.voiceResPath = "";
        this.leftVolume = -1;
        this.rightVolume = -1;
        this.loopType = BeepSoundLoopType.ONCE;
        this.vibrateType = VibrateManager.VibrateType.NONE;
        this.audioStreamType = AudioUtils.STREAM_TYPE;
    }

    /**
     * Needs at least one sound source, non-null loop and vibration types, and a stream other than
     * -1; a config built from the INVALID sound type fails here because its loop type is null.
     */
    public boolean isValid() {
        return (this.voiceResId != -1 || !TextUtils.isEmpty(this.voiceResPath))
                && this.loopType != null
                && this.vibrateType != null
                && this.audioStreamType != -1;
    }

    @Override
    public String toString() {
        return "BeepSoundConfig{" +
                "leftVolume=" + leftVolume +
                ", audioStreamType=" + audioStreamType +
                ", voiceResId=" + voiceResId +
                ", voiceResPath=" + voiceResPath +
                ", rightVolume=" + rightVolume +
                ", loopType=" + loopType +
                ", vibrateType=" + vibrateType +
                ", playBeepListener=" + playBeepListener +
                '}';
    }
}
