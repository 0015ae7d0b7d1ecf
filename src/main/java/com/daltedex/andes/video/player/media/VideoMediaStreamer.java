/*
 * Exposes the streaming API over a KSYVideoStreamer, passing each call through and relaying its
 * callbacks. setVideoPlayerListener and setAudioRawDataListener each register this object with the
 * implementation, so neither kind of callback flows before its setter runs. State and error
 * callbacks are re-posted to the constructing thread's Looper, while raw audio is forwarded
 * synchronously on whatever thread the streamer delivers it.
 */
package com.daltedex.andes.video.player.media;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import com.daltedex.andes.video.player.VideoPlayerErrorCode;
import com.daltedex.andes.video.player.VideoPlayerListener;
import com.daltedex.andes.video.player.VideoPlayerState;
import com.daltedex.andes.voip.engine.AudioRawDataListener;

public class VideoMediaStreamer implements VideoPlayerListener, AudioRawDataListener
{
    private Handler mHandler = new Handler();
    private VideoPlayerListener mListener;
    private AudioRawDataListener mAudioListener;
    private KSYVideoStreamer mImpl;

    public VideoMediaStreamer(Context context) {
        mImpl = new KSYVideoStreamer(context);
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        mListener = listener;
        mImpl.setVideoPlayerListener(this);
    }

    /**
     * Must come before start, since the implementation builds its streamer here.
     */
    public void startPreview(FrameLayout previewFrame) {
        mImpl.startPreview(previewFrame);
    }

    public void stopPreview() {
        mImpl.stopPreview();
    }

    public void start(String url) {
        mImpl.start(url);
    }

    /**
     * Destroys the underlying streamer; a later startPreview rebuilds it.
     */
    public void stop() {
        mImpl.stop();
    }

    public boolean isRecording() {
        return mImpl.isRecording();
    }

    public void switchCamera() {
        mImpl.switchCamera();
    }

    public void setMuted(boolean muted) {
        mImpl.setMuted(muted);
    }

    public void setAudioRawDataListener(AudioRawDataListener l) {
        mAudioListener = l;
        mImpl.setAudioRawDataListener(this);
    }

    @Override
    public void onVideoPlayerStateChanged(final VideoPlayerState state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if( mListener != null ) {
                    mListener.onVideoPlayerStateChanged(state);
                }
            }
        });
    }

    @Override
    public void onErrorReport(final VideoPlayerErrorCode errorCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if( mListener != null ) {
                    mListener.onErrorReport(errorCode);
                }
            }
        });
    }

    @Override
    public void setAudioRawData(int samplesSPS, short[] rawData, int rawDataSize) {
        if( mAudioListener != null ) {
            mAudioListener.setAudioRawData(samplesSPS, rawData, rawDataSize);
        }
    }
}
