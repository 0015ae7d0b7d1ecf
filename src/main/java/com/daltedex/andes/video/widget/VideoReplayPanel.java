/*
 * Replays a recorded video through a VideoMediaPlayer and reduces its callbacks to the four
 * VideoReplayListener events. The panel registers itself as the player's listener in the
 * constructor, so callers only call startPlay and stopPlay. PLAYING, FINISH, RECONNECTING and
 * error reports arrive through the listener, and any other state is only logged.
 */
package com.daltedex.andes.video.widget;

import android.content.Context;
import android.widget.FrameLayout;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.video.player.VideoPlayerErrorCode;
import com.daltedex.andes.video.player.VideoPlayerListener;
import com.daltedex.andes.video.player.VideoPlayerState;
import com.daltedex.andes.video.player.media.VideoMediaPlayer;

public class VideoReplayPanel implements VideoPlayerListener {
    private static final String TAG = "VideoReplayPanel";
    private Context mContext;
    private VideoReplayListener mVideoReplayerListener;
    private VideoMediaPlayer mVideoPlayer;

    /**
     * Receives the replay events; the implementation may be null, and every callback checks for
     * that.
     */
    public interface VideoReplayListener {
        void onVideoStartPlay();
        void onVideoPlayFinish();
        void onVideoCeconnecting();
        void onErrorReport(VideoPlayerErrorCode errorCode);
    }

    /**
     * Each panel owns its own player instance.
     */
    public VideoReplayPanel(Context context, VideoReplayListener videoReplayListener) {
        mContext = context;
        mVideoPlayer = new VideoMediaPlayer(context);
        mVideoPlayer.setVideoPlayerListener(this);
        mVideoReplayerListener = videoReplayListener;
    }

    public void startPlay(String uri, FrameLayout playerContainer) {
        // An empty url is rejected with a warning and never reaches the player.
        if (TextUtils.isEmpty(uri)) {
            TLog.w(TAG, "VideoReplayPanel::startPlay failed: no play url");
            return;
        }

        TLog.i(TAG, "VideoReplayPanel::startPlay");
        mVideoPlayer.start(uri,playerContainer);
    }

    public void stopPlay() {
        TLog.i(TAG, "VideoLivePanel::stopPlay");
        mVideoPlayer.stop();
    }

    @Override
    public void onVideoPlayerStateChanged(VideoPlayerState state) {
        TLog.i(TAG, "VideoPlayerState : " + state);
        if (state == VideoPlayerState.PLAYING) {
            if (mVideoReplayerListener != null) {
                mVideoReplayerListener.onVideoStartPlay();
            }

        } else if (state == VideoPlayerState.FINISH) {
            if (mVideoReplayerListener != null) {
                mVideoReplayerListener.onVideoPlayFinish();
            }

        } else if (state == VideoPlayerState.RECONNECTING) {
            if (mVideoReplayerListener != null) {
                mVideoReplayerListener.onVideoCeconnecting();
            }
        }
    }

    @Override
    public void onErrorReport(final VideoPlayerErrorCode errorCode) {
        TLog.i(TAG, "VideoPlayerErrorCode : " + errorCode);
        if (mVideoReplayerListener != null) {
            mVideoReplayerListener.onErrorReport(errorCode);
        }
    }
}
