/*
 * Turns either a call-disconnect reason or a sound type into a fresh BeepSoundConfig. The
 * disconnect path first maps the reason and the caller role to a KernelBeepSoundType and then
 * takes the type path. The type path copies the type's resource, vibration and loop settings,
 * gives the bibi sound a volume from preferences and moves ring-like sounds onto the ring stream.
 * The ringtone variant starts from the ring config and swaps in a per-user file when one exists.
 */
package com.daltedex.andes.actionmanager.beepsound;

import android.media.AudioManager;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.utils.CustomRingUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.walkietalkie.R;

public class BeepSoundConfigManager {
    private static final String TAG = "BeepSoundConfigManager";

    public BeepSoundConfig getBeepSoundConfig(MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        KernelBeepSoundType kernelBeepSoundType = getBeepSoundType(disconnectedState, isCaller);
        // States with no mapping yield INVALID, whose config fails isValid, so the player stays
        // silent for them.
        return getBeepSoundConfig(kernelBeepSoundType, null);
    }

    private KernelBeepSoundType getBeepSoundType(MicroCallDisconnectedState disconnectedState, boolean isCaller) {

        KernelBeepSoundType soundType = KernelBeepSoundType.BEEP_SOUND_TYPE_INVALID;

        // Declined, 2G-declined and cancelled calls give the declined sound only to the caller;
        // for the callee none of the later branches match those states, so the result stays
        // INVALID.
        if ((disconnectedState == MicroCallDisconnectedState.DECLINED
                || disconnectedState == MicroCallDisconnectedState.DECLINED_2G
                || disconnectedState == MicroCallDisconnectedState.CANCEL)
                && isCaller) {

            soundType = KernelBeepSoundType.BEEP_SOUND_TYPE_PEER_DECLINED;

        } else if (disconnectedState == MicroCallDisconnectedState.RING_TIMEOUT) {

            soundType = KernelBeepSoundType.BEEP_SOUND_TYPE_PEER_NO_ANSWER;

        } else if (disconnectedState == MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE) {

            soundType = KernelBeepSoundType.BEEP_SOUND_TYPE_PEER_OFFLINE;

        } else if (disconnectedState == MicroCallDisconnectedState.ERROR) {

            soundType = KernelBeepSoundType.BEEP_SOUND_TYPE_UNKNOWN_ERROR;

        } else if (disconnectedState == MicroCallDisconnectedState.HANGUP
                || disconnectedState == MicroCallDisconnectedState.NONE) {

            // HANGUP and NONE both give the ding-dong sound, whatever the caller role.
            soundType = KernelBeepSoundType.BEEP_SOUND_TYPE_PEER_DINGDONG;

        }

        TLog.d(TAG, "disconnectedState = " + disconnectedState +
                ", isCaller = " + isCaller +
                ", soundType = " + soundType);

        return soundType;
    }

    public BeepSoundConfig getBeepSoundConfig(KernelBeepSoundType beepSoundType, IPlayBeepListener playBeepListener) {

        // A null result is accepted by playBeepSound, which returns without playing.
        if (beepSoundType == null) {
            return null;
        }

        // A new config is built on each call, so getBeepSoundConfigForRingTone can change fields
        // on the result without affecting any other caller.
        BeepSoundConfig config = new BeepSoundConfig();

        config.loopType = beepSoundType.loopType;
        config.voiceResId = beepSoundType.voiceResId;
        config.vibrateType = beepSoundType.vibrateType;
        config.playBeepListener = playBeepListener;

        if (beepSoundType == KernelBeepSoundType.BEEP_SOUND_TYPE_BIBI) {

            // Falls back to the integer resource default when the level was never stored; the same
            // gain goes to both channels.
            int level = PrefUtil.getKeyIntRes("bibi_volume", R.integer.pref_bibi_volumn_default);
            float bibiVolume = getBibiVolume(level);
            config.leftVolume = bibiVolume;
            config.rightVolume = bibiVolume;

        } else if (beepSoundType == KernelBeepSoundType.BEEP_SOUND_TYPE_RING
                || beepSoundType == KernelBeepSoundType.BEEP_SOUND_TYPE_PEER_DINGDONG
                || beepSoundType == KernelBeepSoundType.BEEP_SOUND_TYPE_MEMBER_JOIN
                || beepSoundType == KernelBeepSoundType.BEEP_SOUND_TYPE_OFFLINE_VOICE_SENT
                || beepSoundType == KernelBeepSoundType.BEEP_SOUND_TYPE_PEER_NONE) {

            // Every other type keeps AudioUtils.STREAM_TYPE from the constructor; because the
            // stream is part of the player cache key, one resource on two streams gets two
            // players.
            config.audioStreamType = AudioManager.STREAM_RING;

        }

        return config;
    }

    /**
     * Levels 0, 1 and 2 map to gains 0.0, 0.1 and 0.4; any other value, including negatives, gives
     * full volume, so level 5 yields 1.0.
     */
    private float getBibiVolume(int level) {
        float volume;
        switch (level) {
            case 0:
                volume = 0.0f;
                break;
            case 1:
                volume = 0.1f;
                break;
            case 2:
                volume = 0.4f;
                break;
            default:
                volume = 1.0f;
                break;
        }
        return volume;
    }

    public BeepSoundConfig getBeepSoundConfigForRingTone(String userId, boolean doVibrate) {
        BeepSoundConfig config = this.getBeepSoundConfig(KernelBeepSoundType.BEEP_SOUND_TYPE_RING, null);
        // Replaces the RING vibration from the enum with no vibration when doVibrate is false.
        config.vibrateType = doVibrate ? VibrateManager.VibrateType.RING : VibrateManager.VibrateType.NONE;

        String customizedRingTonePath = CustomRingUtil.getCustomRingPath(userId);
        // A custom file takes over only if it exists; the id is set to -1 because a resource id
        // takes priority over the path in the cache. The ring stream and infinite looping stay in
        // place.
        if (FileUtils.isFileExists(customizedRingTonePath)) {
            config.voiceResPath = customizedRingTonePath;
            config.voiceResId = -1;
        }

        return config;
    }
}
