/*
 * Exposes a player API that passes every control call straight to a KSYVideoPlayer and relays its
 * callbacks. setVideoPlayerListener registers this object with the implementation, so no callbacks
 * arrive before it is called. Each state change or error is then re-posted to the thread that
 * constructed this object before it reaches the caller's listener.
 */
package com.daltedex.andes.video.player.media;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import com.daltedex.andes.video.player.VideoPlayerErrorCode;
import com.daltedex.andes.video.player.VideoPlayerListener;
import com.daltedex.andes.video.player.VideoPlayerState;

public class VideoMediaPlayer implements VideoPlayerListener
{
    public VideoMediaPlayer(Context context) {
        mImpl = new KSYVideoPlayer(context);
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        mListener = listener;
        mImpl.setVideoPlayerListener(this);
    }

    public void start(String url, FrameLayout playerFrame) {
        mImpl.start(url, playerFrame);
    }

    public void stop() {
        mImpl.stop();
    }

    public void pause() {
        mImpl.pause();
    }

    public boolean isPlaying() {
        return mImpl.isPlaying();
    }

    public void setMuted(boolean muted) {
        mImpl.setMuted(muted);
    }

    public long getCurrentPosition() {
        return mImpl.getCurrentPosition();
    }

    public long getDuration() {
        return mImpl.getDuration();
    }

    private VideoPlayerListener mListener;
    private KSYVideoPlayer mImpl;

    /**
     * Bound to the constructing thread's Looper. The listener field is read only when each posted
     * runnable runs, so setting the listener to null later drops callbacks that are still queued.
     */
    private Handler mHandler = new Handler ();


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
}
