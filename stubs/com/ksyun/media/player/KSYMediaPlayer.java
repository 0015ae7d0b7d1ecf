// Stand-in for the KSY media player (no registry serves it): plays through android.media.MediaPlayer
// and passes its events on to the KSY listeners. What MediaPlayer cannot do is not rebuilt: it hands
// out no decoded audio (PCM) or raw video frames, and has no buffer-length or player options.
package com.ksyun.media.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

public class KSYMediaPlayer implements IMediaPlayer {

    public interface OnAudioPCMListener {
    }

    public interface OnVideoRawDataListener {
        void onVideoRawDataAvailable(IMediaPlayer mp, byte[] data, int size, int width, int height, int format);
    }

    public interface OnVideoTextureListener {
        void onVideoTextureAvailable(IMediaPlayer mp, SurfaceTexture texture, int textureId);
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public KSYMediaPlayer build() {
            return new KSYMediaPlayer(mContext);
        }
    }

    private final Context mContext;
    private final MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Both listeners are kept but never called, because nothing in this stub produces audio
     * samples or raw video frames to hand them.
     */
    private OnAudioPCMListener mPcmListener;
    private OnVideoRawDataListener mRawDataListener;
    /**
     * Only stored; nothing reads it, so playback buffering is never limited by this value.
     */
    private int mBufferTimeMax;

    private KSYMediaPlayer(Context context) {
        mContext = context;
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
    }

    public void stop() {
        mPlayer.stop();
    }

    public void release() {
        mPlayer.release();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    /** 1: fit the view, 2: fill it and crop (MediaPlayer's own two modes). */
    public void setVideoScalingMode(int mode) {
        mPlayer.setVideoScalingMode(mode);
    }

    /** 1 mutes the sound, 0 turns it back on. */
    public void setPlayerMute(int mute) {
        float volume = mute == 1 ? 0f : 1f;
        mPlayer.setVolume(volume, volume);
    }

    /** Seconds of stream to buffer at most; MediaPlayer buffers by itself. */
    public void setBufferTimeMax(int seconds) {
        mBufferTimeMax = seconds;
    }

    /**
     * Every option is dropped, so no call through here changes playback in this stub.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setOnAudioPCMAvailableListener(OnAudioPCMListener listener) {
        mPcmListener = listener;
    }

    public void setVideoRawDataListener(OnVideoRawDataListener listener) {
        mRawDataListener = listener;
    }

    /** Gives a raw-frame buffer back to the player for reuse; no raw frames are made here. */
    public void addVideoRawBuffer(byte[] buffer) {
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(KSYMediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(KSYMediaPlayer.this);
            }
        });
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(KSYMediaPlayer.this, percent);
            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        mPlayer.setOnSeekCompleteListener(listener == null ? null : new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete(KSYMediaPlayer.this);
            }
        });
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener == null ? null : new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // MediaPlayer reports only width and height, so the sample aspect ratio is always
                // passed as 1/1 here. The KSY player passes the stream's own ratio instead.
                listener.onVideoSizeChanged(KSYMediaPlayer.this, width, height, 1, 1);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        mPlayer.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(KSYMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        mPlayer.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(KSYMediaPlayer.this, what, extra);
            }
        });
    }
}
