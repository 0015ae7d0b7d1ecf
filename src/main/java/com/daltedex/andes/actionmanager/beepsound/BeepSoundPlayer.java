/*
 * Plays hint beeps and the looping ringtone through reusable MediaPlayer instances, together with
 * vibration and audio focus. Each public play method builds a config with BeepSoundConfigManager
 * and passes it to playBeepSound. playBeepSound drops invalid or repeated requests, stops whatever
 * is sounding, takes a prepared player from the cache keyed by source and stream, and starts it
 * from the beginning. mPlayingConfig and its timestamp record the current sound so that the same
 * resource id is not restarted within ten seconds. Completion and stopPlay clear that record.
 */
package com.daltedex.andes.actionmanager.beepsound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.telephony.TPTelephonyManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.util.AudioUtils;

import java.io.IOException;
import java.util.HashMap;

public class BeepSoundPlayer {

    private static final String TAG = "BeepSoundPlayer";
    /**
     * Time in milliseconds (10 s) during which a new request for the resource id recorded as
     * playing is dropped.
     */
    private static final int CONFIG_TIMEOUT_THRESHOLD = 10 * 1000;
    private Context mContext;
    private BeepSoundConfigManager mConfigManager;
    private MediaPlayerCache mMediaPlayerCache;
    /**
     * Config of the sound started most recently, or null once it completes or is stopped; read
     * together with mLastConfigUpdateTimestamp by shouldSkipPlay.
     */
    private BeepSoundConfig mPlayingConfig;
    private long mLastConfigUpdateTimestamp;

    public BeepSoundPlayer() {
        mContext = TPApplication.getAppContext();
        mConfigManager = new BeepSoundConfigManager();
        mMediaPlayerCache = new MediaPlayerCache();
    }

    public void playBiBiForTalking() {
        playHint(KernelBeepSoundType.BEEP_SOUND_TYPE_BIBI_TALING);
    }

    public void playBiBi() {
        playBiBi(null);
    }

    public void playBiBi(IPlayBeepListener playBeepListener) {
        playHint(KernelBeepSoundType.BEEP_SOUND_TYPE_BIBI, playBeepListener);
    }

    public void playRingTone(String userId) {
        // Vibration is on when the preference has never been stored.
        boolean doVibrate = PrefUtil.getKeyBoolean("enable_incoming_vibrate", true);
        playRingTone(userId, doVibrate);
    }

    public void playRingTone(String userId, boolean doVibrate) {
        BeepSoundConfig beepSoundConfig = mConfigManager.getBeepSoundConfigForRingTone(userId, doVibrate);
        playBeepSound(beepSoundConfig);
        // This must run after playBeepSound, because the stopPlay inside it resets hands-free from
        // the audio_speak_mode preference.
        AudioUtils.setHandsFree(TPApplication.getAppContext(), true, false);
    }

    public void playDisconnectedHint(MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        BeepSoundConfig config = mConfigManager.getBeepSoundConfig(disconnectedState, isCaller);
        playBeepSound(config);
    }

    public void playHint(KernelBeepSoundType kernelBeepSoundType) {
        playHint(kernelBeepSoundType, null);
    }

    public void playHint(KernelBeepSoundType kernelBeepSoundType, IPlayBeepListener playBeepListener) {
        BeepSoundConfig config = mConfigManager.getBeepSoundConfig(kernelBeepSoundType, playBeepListener);
        playBeepSound(config);
    }

    public void playBeepSound(final BeepSoundConfig config) {
        TLog.d(TAG, "playBeepSound: config = " + config);

        // Checks run in order: a missing or invalid config, a traditional phone call in progress,
        // then a duplicate request; any of these ends the call before anything is stopped.
        if (config == null || !config.isValid()
                || TPTelephonyManager.getInst().isOnTraditionalCall()
                || shouldSkipPlay(config)) {
            return;
        }

        // Pauses every cached player, cancels vibration and clears mPlayingConfig, so only one
        // beep sounds at a time.
        stopPlay();

        MediaPlayer mediaPlayer = mMediaPlayerCache.getMediaPlayer(config);

        // A null player means preparation failed or the config had no usable source; vibration is
        // skipped on this path.
        if (mediaPlayer == null) {
            TLog.e(TAG, "playBeepSound failed: mediaPlayer is null");
            return;
        }

        long timestamp = System.currentTimeMillis();

        try {
            // The loop flag is set on every play because the cached player may last have served a
            // config with another loop mode.
            mediaPlayer.setLooping(config.loopType == BeepSoundLoopType.INFINITE);
            // When either volume is -1 the cached player keeps whatever volume it was last given.
            if (config.leftVolume != -1 && config.rightVolume != -1) {
                mediaPlayer.setVolume(config.leftVolume, config.rightVolume);
            }

            if (config.playBeepListener != null) {
                config.playBeepListener.onStart();
            }
            AudioUtils.requestAudioFocus(AudioUtils.FOCUS_MODE_GAIN_ONCE);
            // The listener is replaced on every play because the player is reused; it captures
            // this config so that completion clears only this sound's record.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    TLog.d(TAG, "onCompletion: config = " + config);

                    // 循环播放时保留音频焦点
                    if (!mp.isLooping()) {
                        AudioUtils.releaseAudioFocus(AudioUtils.FOCUS_MODE_GAIN_ONCE);
                    }
                    resetPlayingConfig(config);
                    if (config.playBeepListener != null) {
                        config.playBeepListener.onComplete();
                    }
                }
            });

            // The record is set just before start, so shouldSkipPlay measures its window from this
            // moment.
            mLastConfigUpdateTimestamp = System.currentTimeMillis();
            mPlayingConfig = config;

            // MediaPlayer 被缓存复用，播放前回到开头
            mediaPlayer.seekTo(0);
            mediaPlayer.start();

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            mMediaPlayerCache.releaseMediaPlayer(config);
            return;
        } finally {
            printPerformanceLog(timestamp, System.currentTimeMillis(), 100, "playBeepSound");
            VibrateManager.getInst().startVibrate(config.vibrateType);
        }
    }

    /**
     * Compares only resource ids. If bibi starts at t=0, a bibi request at 4 s is skipped and one
     * at 11 s plays, unless the first finished and cleared the record. Two path-based configs both
     * carry id -1, so they match each other.
     */
    private boolean shouldSkipPlay(BeepSoundConfig config) {
        long currentTimestamp = System.currentTimeMillis();
        return mPlayingConfig != null
                && mPlayingConfig.voiceResId == config.voiceResId
                && (currentTimestamp - mLastConfigUpdateTimestamp < CONFIG_TIMEOUT_THRESHOLD);
    }

    private void resetPlayingConfig(BeepSoundConfig soundConfig) {
        // Identity check: a late completion of an earlier config cannot clear the record of a
        // newer sound.
        if (mPlayingConfig != null && mPlayingConfig == soundConfig) {
            mPlayingConfig = null;
            mLastConfigUpdateTimestamp = 0;
        }
    }

    public void stopPlay() {
        long timestamp = System.currentTimeMillis();

        // Restores hands-free from the stored speaker preference, which defaults to true.
        AudioUtils.setHandsFree(mContext, PrefUtil.getKeyBoolean("audio_speak_mode", true), true, false);
        AudioUtils.releaseAudioFocus(AudioUtils.FOCUS_MODE_GAIN_ONCE);

        // Players are paused rather than stopped, so they stay prepared and the next play only
        // needs seekTo and start.
        mMediaPlayerCache.stopAllMediaPlayers();
        cancelVibrate();
        resetPlayingConfig(mPlayingConfig);

        printPerformanceLog(timestamp, System.currentTimeMillis(), 50, "stopPlay");
    }

    private void cancelVibrate() {
        VibrateManager.getInst().stopVibrate();
    }

    private void printPerformanceLog(long startTimestamp, long endTimestamp, long performanceThreshold, String tag) {
        long timeCost = endTimestamp - startTimestamp;
        // Warns only when the elapsed time exceeds the threshold; for example, 120 ms against a
        // threshold of 100 logs a warning.
        if (timeCost > performanceThreshold) {
            TLog.w(TAG, String.format(tag + ", time cost: %d%n", timeCost));
        }
    }

    /**
     * Maps a source-and-stream key to a prepared player; an entry leaves the map only through
     * releaseMediaPlayer, on a player error or a failed start.
     */
    private class MediaPlayerCache {

        private HashMap<String, MediaPlayer> mMediaPlayerMap;

        public MediaPlayerCache() {
            mMediaPlayerMap = new HashMap<>();
        }

        public MediaPlayer getMediaPlayer(final BeepSoundConfig config) {
            String resourceKey = getResourceKey(config);
            MediaPlayer mediaPlayer = mMediaPlayerMap.get(resourceKey);

            // A null key, from a config without a source, finds nothing and creates nothing, so
            // null is returned.
            if (mediaPlayer == null && !TextUtils.isEmpty(resourceKey)) {
                long timestamp = System.currentTimeMillis();

                mediaPlayer = new MediaPlayer();
                try {
                    // A resource id takes priority over a path, the same order as getResourceKey,
                    // so the key and the data source always match.
                    if (config.voiceResId != -1) {

                        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(config.voiceResId);
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                afd.getLength());
                        afd.close();

                    } else if (!TextUtils.isEmpty(config.voiceResPath)) {

                        mediaPlayer.setDataSource(config.voiceResPath);

                    }

                    mediaPlayer.setAudioStreamType(config.audioStreamType);
                    setupOnErrorListener(mediaPlayer, config);
                    // Synchronous prepare; it happens once per cached player, and later plays skip
                    // it.
                    mediaPlayer.prepare();

                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                if (mediaPlayer != null) {
                    mMediaPlayerMap.put(resourceKey, mediaPlayer);
                }

                printPerformanceLog(timestamp,
                        System.currentTimeMillis(),
                        100,
                        String.format("getMediaPlayer: resourcePath  = %s", resourceKey));
            }

            return mediaPlayer;
        }

        private String getResourceKey(BeepSoundConfig config) {
            String resourceKey = null;

            if (config != null) {
                if (config.voiceResId != -1) {

                    // The stream type is appended to the source, so the same sound on a different
                    // stream gets its own player.
                    resourceKey = config.voiceResId + "_" + config.audioStreamType;

                } else if (!TextUtils.isEmpty(config.voiceResPath)) {

                    resourceKey = config.voiceResPath + "_" + config.audioStreamType;

                }
            }
            return resourceKey;
        }

        private void setupOnErrorListener(MediaPlayer mp, final BeepSoundConfig config) {
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    TLog.e(TAG, "onError: mp = " + mp +
                            ", what = " + what +
                            ", extra = " + extra
                    );
                    releaseMediaPlayer(config);
                    // Returning true marks the error as handled, so MediaPlayer does not then call
                    // the completion listener.
                    return true;
                }
            });
        }

        public void releaseMediaPlayer(BeepSoundConfig config) {
            TLog.d(TAG, "releaseMediaPlayer: config = " + config);

            String resourceKey = getResourceKey(config);
            MediaPlayer mediaPlayer = mMediaPlayerMap.get(resourceKey);

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // Removing the key is harmless when no entry exists.
            mMediaPlayerMap.remove(resourceKey);
        }

        public void stopAllMediaPlayers() {
            for (String key : mMediaPlayerMap.keySet()) {
                MediaPlayer mediaPlayer = mMediaPlayerMap.get(key);
                // Only players that are playing are paused; idle ones are left alone.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    TLog.d(TAG, "stopAllMediaPlayers: key = " + key);
                    mediaPlayer.pause();
                }
            }
        }
    }

    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                boolean speaker = PrefUtil.getKeyBoolean("audio_speak_mode", true);
                TLog.d("AudioUtils", String.format("onAudioFocusChange=[%d] speaker=[%b] mode=[%d]", focusChange, speaker, audioManager.getMode()));
                // Negative values are the focus-loss codes, which switch to normal mode; a gain
                // reapplies hands-free from the speaker preference.
                if (focusChange < 0) {
                    AudioUtils.setMode(mContext, AudioManager.MODE_NORMAL);
                } else {
                    AudioUtils.setHandsFree(mContext, speaker);
                }
            }
        }
    };
}
