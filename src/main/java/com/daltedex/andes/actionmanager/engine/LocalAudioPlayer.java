package com.daltedex.andes.actionmanager.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.CountDownWidget;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.MicroCallService;

import java.util.ArrayList;

public class LocalAudioPlayer {
    private static final String TAG = "LocalAudioPlayer";

    // current playing audio
    private LocalAudioInfo mCurrentPlayingAudio;

    // file data for kernel
    private AudioBytesBuffer mAudioBytesBuffer;

    // ui part
    private CountDownWidget mCountDownWidget;
    /**
     * This listener can be registered for every playback procedure.
     * Once playback completes, it will be reset to null.
     */
    private ILocalAudioPlayListener mPlayStateChangeListener;

    /**
     * This listener is registered when the instance is created and will never be updated.
     */
    private final ILocalAudioPlayListener mPlayStateChangeNotifier;

    public LocalAudioPlayer(ILocalAudioPlayListener playListener) {
        mPlayStateChangeNotifier = playListener;
        mAudioBytesBuffer = new AudioBytesBuffer();
        mCurrentPlayingAudio = null;
        mPlayStateChangeListener = null;
        mCountDownWidget = null;
    }

    public byte[] getAudioBytes(long audioToken) {
        return mAudioBytesBuffer.getAudioBytes(audioToken);
    }

    /**
     * start play playback audio
     */
    public void startPlayback(String audioId, long audioDuration,
                              byte[] audioBytes, ILocalAudioPlayListener listener) {
        if (startPlayAudioBytes(LocalAudioType.PLAYBACK_SEQUENCE, audioId, audioBytes, listener)) {
            PlaybackTicker playbackTicker = new PlaybackTicker(audioDuration, audioId);
            mCountDownWidget = new CountDownWidget(playbackTicker);
            mCountDownWidget.startCountDownTick();
        }
    }

    public boolean startPlayAudioBytes(LocalAudioType type, String audioId, byte[] audioBytes) {
        return startPlayAudioBytes(type, audioId, audioBytes, null);
    }

    /**
     * @param type       type of audio to play
     * @param audioId    Audio identifier. MUST NOT be empty or null!
     * @param audioBytes Audio data in byte array.
     * @return Whether succeed to start play local audio.
     * Only affected by the input param, will never fail.
     */
    public boolean startPlayAudioBytes(LocalAudioType type, String audioId, byte[] audioBytes,
                                       ILocalAudioPlayListener listener) {
        boolean isRequested = false;
        if (!TextUtils.isEmpty(audioId) && audioBytes != null) {
            // stop previous playing
            stopPlayLocalAudio();
            mPlayStateChangeListener = listener;
            onPlayStart(new LocalAudioInfo(type, audioId));
            // cache byte array
            long token = System.currentTimeMillis();
            mAudioBytesBuffer.putAudioBytes(token, audioBytes);
            // start playing in kernel
            doStartPlayLocalAudioInKernel(token, audioId, new PlayAudioByteResultHandler(new Handler(), token));
            isRequested = true;
        }
        return isRequested;
    }

    /**
     * start Android Service to start playing local audio.
     */
    private void doStartPlayLocalAudioInKernel(long audioToken, String audioId,
                                               PlayAudioByteResultHandler handler) {
        TLog.d(TAG, "doStartPlayLocalAudioInKernel");
        Bundle extra = new Bundle();
        extra.putLong("playback_audio_bytes", audioToken);
        if (!TextUtils.isEmpty(audioId)) {
            extra.putString("playback_audio_id", audioId);
        }
        extra.putParcelable("playback_result_handler", handler);
        MicroCallService.startVoipService(TPApplication.getAppContext(),
                "com.daltedex.andes.voip.action.MICROCALL_PLAY_LOCAL_AUDIO_START", extra);

    }

    /**
     * notify ui that playback has started
     * (interactive or non-interactive)
     */
    private void onPlayStart(LocalAudioInfo playingAudio) {
        mCurrentPlayingAudio = playingAudio;
        mPlayStateChangeNotifier.onLocalAudioPlayStart(playingAudio);
        if (mPlayStateChangeListener != null) {
            mPlayStateChangeListener.onLocalAudioPlayStart(playingAudio);
        }
    }

    /**
     * kernel job of audio playback may fail somehow
     */
    public void onPlayFailed() {
        cancelTimer();

        // failure is reported to ui as a completion
        onPlayCompleted();
    }

    /**
     * Interactive UI can only be notified of the completion of playback.
     */
    private void onPlayCompleted() {
        mPlayStateChangeNotifier.onLocalAudioPlayCompleted(mCurrentPlayingAudio);// notify ui that playback completed
        if (mPlayStateChangeListener != null) {
            mPlayStateChangeListener.onLocalAudioPlayCompleted(mCurrentPlayingAudio);// notify the registered listener
        }

        mCurrentPlayingAudio = null;
        mPlayStateChangeListener = null;
    }


    private void cancelTimer() {
        if (mCountDownWidget != null) {
            mCountDownWidget.cancelCountDownTick();
            mCountDownWidget = null;
        }
    }

    /**
     * fast stop playing local audio,
     * call this function to stop playing in all situations.
     * UI will immediately reflect current state.
     */
    public void stopPlayLocalAudio() {
        TLog.d(TAG, "stopPlayLocalAudio: mCurrentPlayingAudio = " + mCurrentPlayingAudio);
        // cancel previous playing
        if (mCurrentPlayingAudio != null) {
            // ask kernel to stop playing audio
            doStopPlayLocalAudioInKernel();
        }

        // stop countdown timer
        cancelTimer();

        // notify ui
        if (mPlayStateChangeListener != null) {
            mPlayStateChangeListener.onLocalAudioPlayCompleted(mCurrentPlayingAudio);
        }
        mCurrentPlayingAudio = null;
    }

    private void doStopPlayLocalAudioInKernel() {
        TLog.d(TAG, "doStopPlayLocalAudioInKernel");
        Context context = TPApplication.getAppContext();
        Intent intentToStop = new Intent(context, MicroCallService.class);
        intentToStop.setAction("com.daltedex.andes.voip.action.MICROCALL_PLAY_LOCAL_AUDIO_STOP");
        context.startService(intentToStop);
    }

    public LocalAudioInfo getCurrentPlayingAudio() {
        return mCurrentPlayingAudio;
    }

    private class PlaybackTicker implements CountDownWidget.ITicker {
        private final long mTotalDuration;
        private final LocalAudioInfo mLocalAudioInfo;

        public PlaybackTicker(long duration, String audioId) {
            mTotalDuration = duration;
            mLocalAudioInfo = new LocalAudioInfo(LocalAudioType.PLAYBACK_SEQUENCE, audioId);
        }

        @Override
        public void onStart() {
            onPlayStart(mLocalAudioInfo);
        }

        @Override
        public void onTick(int count) {
            // update ui
            int current = (int) (getTotalDuration() - (long) count * getInterval());
            int total = (int) getTotalDuration();
            mPlayStateChangeNotifier.onProgressUpdated(mLocalAudioInfo, current, total);
            if (mPlayStateChangeListener != null) {
                mPlayStateChangeListener.onProgressUpdated(mLocalAudioInfo, current, total);
            }
        }

        @Override
        public void onFinish() {
            onPlayCompleted();
        }

        @Override
        public void onCancel() {
            onFinish();
        }

        @Override
        public long getTotalDuration() {
            return mTotalDuration * 1000;
        }

        @Override
        public long getInterval() {
            return 500;
        }
    }

    private class AudioTokenBytesPair {
        public long mToken;
        public byte[] mAudioBytesForKernel;

        public AudioTokenBytesPair(long token, byte[] audioBytes) {
            mToken = token;
            mAudioBytesForKernel = audioBytes;
        }
    }

    private class AudioBytesBuffer {
        private ArrayList<AudioTokenBytesPair> mPairBuffer;

        public AudioBytesBuffer() {
            mPairBuffer = new ArrayList<>();
        }

        public void putAudioBytes(long token, byte[] audioBytes) {
            TLog.d(TAG, "putAudioBytes: token = " + token);
            mPairBuffer.add(new AudioTokenBytesPair(token, audioBytes));
        }

        public byte[] getAudioBytes(long token) {
            byte[] bytes = null;
            for (AudioTokenBytesPair pair : mPairBuffer) {
                if (pair.mToken == token) {
                    bytes = pair.mAudioBytesForKernel;
                    break;
                }
            }
            TLog.d(TAG, "getAudioBytes: token = " + token + ", bytes = " + bytes);
            return bytes;
        }

        public void clearBuffer(long token) {
            boolean cleared = false;
            for (AudioTokenBytesPair pair : mPairBuffer) {
                if (pair.mToken == token) {
                    cleared = mPairBuffer.remove(pair);
                    break;
                }
            }
            TLog.d(TAG, "clearBuffer: token = " + token + ", cleared = " + cleared);
        }
    }

    private class PlayAudioByteResultHandler extends ResultReceiver {

        protected final long mAudioToken;

        public PlayAudioByteResultHandler(Handler handler, long audioToken) {
            super(handler);
            mAudioToken = audioToken;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            TLog.d(TAG, "PlayAudioByteResultHandler onReceiveResult: resultCode = " + resultCode);
            // result code 0 means playback completed
            if (resultCode == PlaybackProgressChangeListener.RESULT_CODE_PROGRESS_COMPLETE) {
                onPlayCompleted();
                mAudioBytesBuffer.clearBuffer(mAudioToken);
            }
        }
    }
}
