/*
 * Plays tones, ringing, spoken guides and startup voices from raw resources, one at a time: every
 * play method first calls stopPlay, then builds a BeepSoundAction for a BeepSoundType and loop
 * mode and runs it. The action owns one MediaPlayer and, depending on the resource, raises music
 * volume for the bibi tone, listens for volume-change broadcasts while ringing, or notifies a
 * shared completion listener for guide clips. stopAction undoes these side effects and stops
 * vibration, and each type's vibration pattern starts together with playback.
 */
package com.daltedex.andes.actionmanager.microcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.beepsound.BeepSoundLoopType;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.tools.voice.VibrateManager.VibrateType;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.walkietalkie.R;

import java.io.IOException;

import static com.daltedex.andes.tools.voice.VibrateManager.VibrateType.NONE;
import static com.daltedex.andes.tools.voice.VibrateManager.VibrateType.QUICK_VIBRATE;

public class BeepSoundPlayer {

    private static final String TAG = "BeepSoundPlayer";

    private Context mContext;
    /**
     * The action now playing, or null after stopPlay; each play method replaces it.
     */
    private BeepSoundAction mCurrentBeepSoundAction;

    /**
     * Set by the playUserGuide methods and read only by the completion callback of guide clips.
     */
    private MediaPlayerStateChangeListener mMediaPlayerCompleteListener;

    public BeepSoundPlayer() {
        mContext = TPApplication.getAppContext();
    }

    /**
     * Maps a disconnect reason to a hint; HANGUP and NONE give the ding-dong type. DECLINED with
     * isCaller false matches no branch and stays INVALID, whose resource id is -1, so
     * executeAction returns before playing or vibrating.
     */
    private BeepSoundType getBeepSoundType(MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        BeepSoundType beepSoundType = BeepSoundType.BEEP_SOUND_TYPE_INVALID;
        if (disconnectedState == MicroCallDisconnectedState.DECLINED && isCaller) {
            beepSoundType = BeepSoundType.BEEP_SOUND_TYPE_PEER_DECLINED;
        } else if (disconnectedState == MicroCallDisconnectedState.RING_TIMEOUT) {
            beepSoundType = BeepSoundType.BEEP_SOUND_TYPE_PEER_NO_ANSWER;
        } else if (disconnectedState == MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE) {
            beepSoundType = BeepSoundType.BEEP_SOUND_TYPE_PEER_OFFLINE;
        } else if (disconnectedState == MicroCallDisconnectedState.ERROR) {
            beepSoundType = BeepSoundType.BEEP_SOUND_TYPE_UNKNOWN_ERROR;
        } else if (disconnectedState == MicroCallDisconnectedState.HANGUP ||
                disconnectedState == MicroCallDisconnectedState.NONE)
        {
            beepSoundType = BeepSoundType.BEEP_SOUND_TYPE_PEER_DINGDONG;
        }

        TLog.d(TAG, "getBeepSoundType: disconnectedState = " + disconnectedState
                + ", isCaller = " + isCaller + ", soundType = " + beepSoundType);

        return beepSoundType;
    }

    public void playBiBi() {
        TLog.d(TAG, "playBiBi");
        stopPlay();
        mCurrentBeepSoundAction = new BeepSoundAction(BeepSoundType.BEEP_SOUND_TYPE_BIBI, BeepSoundLoopType.ONCE);
        mCurrentBeepSoundAction.executeAction();
    }

    public void playRinging() {
        TLog.d(TAG, "playRinging");
        stopPlay();
        mCurrentBeepSoundAction = new BeepSoundAction(BeepSoundType.BEEP_SOUND_TYPE_RING, BeepSoundLoopType.INFINITE);
        mCurrentBeepSoundAction.executeAction();
    }

    public void playHint(MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        TLog.d(TAG, "playHint, disconnectedState = " + disconnectedState + ", isCaller = " + isCaller);

        stopPlay();
        mCurrentBeepSoundAction = new BeepSoundAction(getBeepSoundType(disconnectedState, isCaller), BeepSoundLoopType.ONCE);
        mCurrentBeepSoundAction.executeAction();
    }

    public void playHint(BeepSoundType beepSoundType) {
        TLog.d(TAG, "playHint, beepSoundType = " + beepSoundType);

        stopPlay();
        mCurrentBeepSoundAction = new BeepSoundAction(beepSoundType, BeepSoundLoopType.ONCE);
        mCurrentBeepSoundAction.executeAction();
    }

    public void playUserGuide01(MediaPlayerStateChangeListener mediaPlayerListener) {
        TLog.d(TAG, "playUserGuide01");
        // Overwrites the shared listener; the guide action reads it only when its clip completes.
        mMediaPlayerCompleteListener = mediaPlayerListener;
        stopPlay();
        mCurrentBeepSoundAction = new BeepSoundAction( BeepSoundType.USER_GUID_SOUND_01,BeepSoundLoopType.ONCE);
        mCurrentBeepSoundAction.executeAction();
    }


    public void playUserGuide02(MediaPlayerStateChangeListener mediaPlayerListener) {
        TLog.d(TAG, "playUserGuide01");
        mMediaPlayerCompleteListener = mediaPlayerListener;
        stopPlay();
        mCurrentBeepSoundAction = new BeepSoundAction( BeepSoundType.USER_GUID_SOUND_02,BeepSoundLoopType.ONCE);
        mCurrentBeepSoundAction.executeAction();
    }


    public void playUserGuide03(MediaPlayerStateChangeListener mediaPlayerListener) {
        TLog.d(TAG, "playUserGuide01");
        mMediaPlayerCompleteListener = mediaPlayerListener;
        stopPlay();
        mCurrentBeepSoundAction = new BeepSoundAction( BeepSoundType.USER_GUID_SOUND_03,BeepSoundLoopType.ONCE);
        mCurrentBeepSoundAction.executeAction();
    }


    /**
     * Does nothing when no action is running; otherwise undoes the action's side effects and drops
     * it.
     */
    public void stopPlay() {
        if (mCurrentBeepSoundAction != null) {
            mCurrentBeepSoundAction.stopAction();
            mCurrentBeepSoundAction = null;
        }
    }

    /**
     * Indexes 0, 1 and 2 select the three startup pages.
     */
    public void playStartupVoice(int index) {
        stopPlay();

        BeepSoundType type = null;
        switch (index)
        {
            case 0:
                type = BeepSoundType.BEEP_SOUND_TYPE_STARTUP_PAGE_1;
                break;
            case 1:
                type = BeepSoundType.BEEP_SOUND_TYPE_STARTUP_PAGE_2;
                break;
            case 2:
                type = BeepSoundType.BEEP_SOUND_TYPE_STARTUP_PAGE_3;
                break;
        }
        mCurrentBeepSoundAction = new BeepSoundAction(type, BeepSoundLoopType.ONCE);
        mCurrentBeepSoundAction.executeAction();
    }

    /**
     * One playback request: it owns its MediaPlayer plus any volume change, audio focus or
     * receiver it sets up, so stopAction can undo them.
     */
    private class BeepSoundAction {
        private final BeepSoundType mSoundType;
        private final BeepSoundLoopType mLoopType;
        private MediaPlayer mMediaPlayer;
        private int mCurrentVolume; // 记录音量，播放结束后恢复
        private MyVolumeReceiver mVolumeReceiver = null; // 广播接受者实例
        private AudioManager.OnAudioFocusChangeListener mAfChangeListener = null;


        public BeepSoundAction(BeepSoundType type, BeepSoundLoopType loopType) {
            mSoundType = type;
            mLoopType = loopType;
        }

        public BeepSoundType getBeepSoundType() {
            return mSoundType;
        }

        public BeepSoundLoopType getLoopType() {
            return mLoopType;
        }


        @Override
        public String toString() {
            return "BeepSoundAction{" +
                    "mSoundType=" + mSoundType +
                    ", mLoopType=" + mLoopType +
                    ", mMediaPlayer=" + mMediaPlayer +
                    '}';
        }

        /**
         * A negative resource id returns here, before the try, so neither sound nor vibration
         * starts. Otherwise it loads the raw resource, applies per-resource handling, sets
         * looping, prepares synchronously and starts.
         */
        public void executeAction() {
            if (mSoundType.getVoiceResId() < 0) {
                return;
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            }
            try {
                mMediaPlayer = new MediaPlayer();
                // Raw resources are read through a descriptor with offset and length; it may be
                // closed once setDataSource has returned.
                AssetFileDescriptor fileDescriptor = mContext.getResources().openRawResourceFd(mSoundType.getVoiceResId());
                mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();

                // The listener ignores focus changes; its instance is kept so the same object can
                // be passed back when abandoning focus.
                AudioManager.OnAudioFocusChangeListener afChangeListener =
                        new AudioManager.OnAudioFocusChangeListener() {
                            public void onAudioFocusChange(int focusChange) {

                            }};

                // Music is the default stream; the ring case switches to the ring stream before
                // prepare.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                switch (mSoundType.getVoiceResId()) {
                    case R.raw.beep_bibi:
                        // Example: a stored preference of 1 gives a player volume of 0.08, so the
                        // tone plays at 8% of the stream volume that is raised to maximum below.
                        int bibiVolumn = PrefUtil.getKeyIntRes("bibi_volume", R.integer.pref_bibi_volumn_default);
                        mMediaPlayer.setVolume(getBibiVolume(bibiVolumn), getBibiVolume(bibiVolumn));
                        // The current music volume is saved so restoreBibiAudio can put it back
                        // after the stream is forced to maximum.
                        mCurrentVolume = AudioUtils.getCurrentVolume(TPApplication.getAppContext(), AudioManager.STREAM_MUSIC);
                        // Set whether or not focus is granted, so restoreBibiAudio always restores
                        // the saved volume for a bibi action.
                        mAfChangeListener = afChangeListener;
                        if (AudioUtils.requestStreamMusicFocus(TPApplication.getAppContext(), afChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            AudioUtils.setVolume(TPApplication.getAppContext(), AudioManager.STREAM_MUSIC, AudioUtils.getMaxVolume(TPApplication.getAppContext(), AudioManager.STREAM_MUSIC));
                        }
                        // On completion the volume and focus are restored; restoreBibiAudio then
                        // clears the listener, so a later stopAction does not restore a second
                        // time.
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                restoreBibiAudio();
                            }
                        });
                        break;
                    case R.raw.beep_incoming:
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        // While ringing, any volume change broadcast stops the ringtone.
                        myRegisterReceiver();
                        // The ring is played with INFINITE looping, and a looping MediaPlayer does
                        // not report completion, so for ringing the receiver is removed by
                        // stopAction.
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                unRegisterReceiver();
                            }
                        });
                        break;
                    case R.raw.user_guide_01:
                    case R.raw.user_guide_02:
                    case R.raw.user_guide_03:
                        // All three guide clips report completion through the listener shared by
                        // the outer player.
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                if (mMediaPlayerCompleteListener != null) {
                                    mMediaPlayerCompleteListener.onCompleted();
                                }
                            }
                        });
                        
                        break;

                }


                // Only INFINITE loops; ONCE plays the resource a single time.
                mMediaPlayer.setLooping(mLoopType == BeepSoundLoopType.INFINITE);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                VibrateManager.getInst().startVibrate(mSoundType.getVibrateType());
            }
        }


        public void stopAction() {
            // The player is stopped first, so no sound plays after the saved music volume is
            // restored.
            cancelMediaPlayer();
            restoreBibiAudio();
            unRegisterReceiver();
            VibrateManager.getInst().stopVibrate();
        }

        private void restoreBibiAudio() {
            // Guarded by the listener so volume and focus are restored at most once per action,
            // and only for bibi actions.
            if (mAfChangeListener != null) {
                AudioUtils.setVolume(TPApplication.getAppContext(), AudioManager.STREAM_MUSIC, mCurrentVolume);
                AudioUtils.abandonStreamMusicFocus(TPApplication.getAppContext(), mAfChangeListener);
                mAfChangeListener = null;
            }
        }

        private void cancelMediaPlayer() {
            // Clearing the field makes a second call, from the receiver or stopAction, do nothing.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }


        private void myRegisterReceiver() {
            // The null check prevents registering a second receiver for the same action.
            if (mVolumeReceiver == null) {
                mVolumeReceiver = new MyVolumeReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.media.VOLUME_CHANGED_ACTION");
                TPApplication.getAppContext().registerReceiver(mVolumeReceiver, filter);
            }
        }

        private void unRegisterReceiver() {
            // Unregisters at most once; the field is cleared so completion and stopAction can both
            // call it.
            if (mVolumeReceiver != null) {
                TPApplication.getAppContext().unregisterReceiver(mVolumeReceiver);
                mVolumeReceiver = null;
            }
        }

        // 监听音量键的广播接收者
        private class MyVolumeReceiver extends BroadcastReceiver {
            /**
             * cancelMediaPlayer only silences the sound; the receiver stays registered and
             * vibration keeps running until stopAction.
             */
            @Override
            public void onReceive(Context context, Intent intent) {
                // 如果监听到了音量变化
                if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                    // 停止播放音乐
                    cancelMediaPlayer();
                }
            }
        }

        /**
         * Maps the stored setting to a player gain: 0 gives 0.01, 1 gives 0.08, and any other
         * value gives full gain 1.0.
         */
        private float getBibiVolume(int volume) {
            float res = 1;
            switch (volume) {
                case 0:
                    res = 0.01f;
                    break;
                case 1:
                    res = 0.08f;
                    break;
            }

            return res;
        }
    }


    /**
     * Called when a guide clip finishes playing.
     */
    public interface MediaPlayerStateChangeListener {
        void onCompleted();
    }



    /**
     * Pairs each sound with a raw resource and a vibration pattern. Several types share one
     * resource, and executeAction switches on the resource id, so those types get the same
     * handling. INVALID uses -1 to mean nothing plays.
     */
    public enum BeepSoundType {
        BEEP_SOUND_TYPE_INVALID(-1, NONE),
        BEEP_SOUND_TYPE_RING(R.raw.beep_incoming, VibrateType.RING),
        BEEP_SOUND_TYPE_BIBI(R.raw.beep_bibi, QUICK_VIBRATE),
        BEEP_SOUND_TYPE_PEER_NO_ANSWER(R.raw.beep_peer_no_answer, QUICK_VIBRATE),
        BEEP_SOUND_TYPE_PEER_OFFLINE(R.raw.beep_unkown_error, QUICK_VIBRATE),
        BEEP_SOUND_TYPE_PEER_DECLINED(R.raw.beep_unkown_error, QUICK_VIBRATE),
        BEEP_SOUND_TYPE_UNKNOWN_ERROR(R.raw.beep_unkown_error, QUICK_VIBRATE),
        BEEP_SOUND_TYPE_PEER_DINGDONG(R.raw.beep_unkown_error, QUICK_VIBRATE),
        BEEP_SOUND_TYPE_MEMBER_JOIN(R.raw.beep_group_member_join, QUICK_VIBRATE),
        USER_GUID_SOUND_01(R.raw.user_guide_01, QUICK_VIBRATE),
        USER_GUID_SOUND_02(R.raw.user_guide_02, QUICK_VIBRATE),
        USER_GUID_SOUND_03(R.raw.user_guide_03, QUICK_VIBRATE),
        BEEP_SOUND_TYPE_STARTUP_PAGE_1(R.raw.startup_page1, NONE),
        BEEP_SOUND_TYPE_STARTUP_PAGE_2(R.raw.startup_page2, NONE),
        BEEP_SOUND_TYPE_STARTUP_PAGE_3(R.raw.startup_page3, NONE);

        private int mVoiceResId;
        private VibrateType mVibrateType;


        private BeepSoundType(int voiceId, VibrateType type) {
            mVoiceResId = voiceId;
            mVibrateType = type;
        }

        public int getVoiceResId() {
            return mVoiceResId;
        }

        public VibrateType getVibrateType() {
            return mVibrateType;
        }
    }
}
