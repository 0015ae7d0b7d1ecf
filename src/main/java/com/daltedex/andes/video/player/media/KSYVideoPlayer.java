/*
 * Plays a URL inside a caller's FrameLayout with a KSYMediaPlayer and a SurfaceView that this
 * class creates. Player callbacks are turned into VideoPlayerState changes and
 * VideoPlayerErrorCode reports for one optional listener. start rebuilds the player and surface
 * through initPlayer on every call, attaches the surface to the given layout, sets the data source
 * and prepares asynchronously. The prepared callback records the video size and starts playback,
 * and the surface callback binds or unbinds the display as the surface appears or goes away. The
 * remaining methods share the mKsyMediaPlayer field; once release() nulls it, the getters return
 * false or 0.
 */
package com.daltedex.andes.video.player.media;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.video.player.VideoPlayerErrorCode;
import com.daltedex.andes.video.player.VideoPlayerListener;
import com.daltedex.andes.video.player.VideoPlayerState;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.io.IOException;

class KSYVideoPlayer {

	private static final String TAG = "KSYVideoPlayer";

	private Context mContext;

	private KSYMediaPlayer mKsyMediaPlayer;

	private SurfaceView mVideoSurfaceView = null;
	private SurfaceHolder mSurfaceHolder = null;

	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	/**
	 * Each use checks this for null, so while it is unset, notifications are simply dropped.
	 */
	private VideoPlayerListener mVideoPlayerListener;

	private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(IMediaPlayer mp) {
			// The stored size lets onVideoSizeChanged detect later changes; start() only prepares,
			// so playback begins here after scaling mode 2 is applied.
			mVideoWidth = mKsyMediaPlayer.getVideoWidth();
			mVideoHeight = mKsyMediaPlayer.getVideoHeight();

			TLog.d(TAG, String.format("onPrepared. size[%d %d]", mVideoWidth, mVideoHeight));

			//设置视频输出模式
			mKsyMediaPlayer.setVideoScalingMode(2);

			mKsyMediaPlayer.start();
		}
	};

	private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		}
	};

	/**
	 * 注册一个回调，当视频的长或宽改变时调用。
	 */
	private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
			// Size events are ignored until onPrepared has stored a nonzero size; after that, only
			// a width or height different from the stored one refreshes the size from the player
			// and reapplies scaling mode 2.
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				if (width != mVideoWidth || height != mVideoHeight) {
					mVideoWidth = mp.getVideoWidth();
					mVideoHeight = mp.getVideoHeight();

					if (mKsyMediaPlayer != null) {
						mKsyMediaPlayer.setVideoScalingMode(2);
					}
				}
			}
		}
	};

	private IMediaPlayer.OnSeekCompleteListener mOnSeekCompletedListener = new IMediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(IMediaPlayer mp) {

		}
	};

	/**
	 * Reports FINISH when the stream ends; the player is neither stopped nor released here.
	 */
	private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(IMediaPlayer mp) {
			TLog.d(TAG, String.format("Player.onCompletion"));
			if (mVideoPlayerListener != null) {
				mVideoPlayerListener.onVideoPlayerStateChanged(VideoPlayerState.FINISH);
			}
		}
	};

	private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			// Only two codes are forwarded: 3 becomes a PLAYING state and -10002 a
			// DNS_PARSE_FAILED error; any other code is only logged.
			TLog.d(TAG, String.format("Player.onError. what=[%d] extra=[%d]", what, extra));
			// 错误信息上报
			switch (what) {
				case 3:
					if (mVideoPlayerListener != null) {
						mVideoPlayerListener.onVideoPlayerStateChanged(VideoPlayerState.PLAYING);
					}
					break;
				case -10002: {
					if (mVideoPlayerListener != null) {
						mVideoPlayerListener.onErrorReport(VideoPlayerErrorCode.DNS_PARSE_FAILED);
					}
					break;
				}
			}
			return false;
		}
	};

	IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
			TLog.d(TAG, String.format("VideoPlayer::onInfo  what=[%d] extra=[%d]", what, extra));
			// INIT and NONE are the "nothing to report" defaults checked below, so this callback
			// never reports INIT itself.
			VideoPlayerState playerState = VideoPlayerState.INIT;
			VideoPlayerErrorCode errorCode = VideoPlayerErrorCode.NONE;
			// Every listed code maps to IDLE plus INTERNAL_ERROR, and 3 maps to PLAYING with no
			// error; for example, what=-110 yields onErrorReport(INTERNAL_ERROR) followed by
			// onVideoPlayerStateChanged(IDLE).
			switch (what) {
				case -1010:
				case -1007:
				case -1004:
				case -110:
				case 1:
				case 100:
				case 200:
					playerState = VideoPlayerState.IDLE;
					errorCode = VideoPlayerErrorCode.INTERNAL_ERROR;
					break;
				case 3:
					playerState = VideoPlayerState.PLAYING;
					break;
				default:
					break;
			}

			if (mVideoPlayerListener != null) {
				// The error goes out before the state change, so a listener sees the cause first.
				if (errorCode != VideoPlayerErrorCode.NONE) {
					mVideoPlayerListener.onErrorReport(errorCode);
				}
				if (playerState != VideoPlayerState.INIT) {
					mVideoPlayerListener.onVideoPlayerStateChanged(playerState);
				}
			}
			return false;
		}
	};

	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The null checks in these callbacks keep them harmless after release() has cleared
			// the player.
			if (mKsyMediaPlayer != null)
			{
				// On a resize, scaling mode 2 is reapplied only while the player is playing.
				if (mKsyMediaPlayer.isPlaying()) {
					mKsyMediaPlayer.setVideoScalingMode(2);
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (mKsyMediaPlayer != null)
			{
				mKsyMediaPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mKsyMediaPlayer != null)
			{
				mKsyMediaPlayer.setDisplay(null);
			}
		}
	};

	KSYVideoPlayer(Context context) {
		mContext = context;
	}

	/**
	 * Builds a new player, registers its seven callbacks, then creates a full-size SurfaceView
	 * whose holder callback gives the surface to this player once it exists.
	 */
	private void initPlayer() {
		mKsyMediaPlayer = new KSYMediaPlayer.Builder(mContext).build();

		mKsyMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		mKsyMediaPlayer.setOnCompletionListener(mOnCompletionListener);
		mKsyMediaPlayer.setOnPreparedListener(mOnPreparedListener);
		mKsyMediaPlayer.setOnInfoListener(mOnInfoListener);
		mKsyMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangeListener);
		mKsyMediaPlayer.setOnErrorListener(mOnErrorListener);
		mKsyMediaPlayer.setOnSeekCompleteListener(mOnSeekCompletedListener);

		/*
		 * 表示播放过程中保持机器常亮
		 */
		mKsyMediaPlayer.setScreenOnWhilePlaying(true);
		//设置最大缓冲时长
		mKsyMediaPlayer.setBufferTimeMax(1);

		mVideoSurfaceView = new SurfaceView(mContext);
		mVideoSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		mVideoSurfaceView.setKeepScreenOn(true);
		mSurfaceHolder = mVideoSurfaceView.getHolder();
		mSurfaceHolder.addCallback(mSurfaceCallback);
	}

	void start(String url, FrameLayout playerView) {
		TLog.d(TAG, String.format("VideoPlayer::start. url=[%s] playerView=[%s]", url, playerView));
		initPlayer();

		// A fresh SurfaceView has no parent, so it is simply added; a view sitting in another
		// parent is moved into playerView.
		if (mVideoSurfaceView.getParent() != playerView) {
			if (mVideoSurfaceView.getParent() != null) {
				((ViewGroup) mVideoSurfaceView.getParent()).removeView(mVideoSurfaceView);
			}
			playerView.addView(mVideoSurfaceView);
		}

		// If setDataSource throws an IOException, it is reported as INTERNAL_ERROR; on success,
		// playback starts later in onPrepared.
		try {
			mKsyMediaPlayer.setDataSource(url);
			mKsyMediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			if (mVideoPlayerListener != null) {
				mVideoPlayerListener.onErrorReport(VideoPlayerErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * When no player exists yet, one is built first so that stop() has a target; IDLE is reported
	 * afterwards either way.
	 */
	void stop() {
		if (mKsyMediaPlayer == null) {
			initPlayer();
		}
		TLog.d(TAG, "VideoPlayer::stop");
		mKsyMediaPlayer.stop();

		if (mVideoPlayerListener != null) {
			mVideoPlayerListener.onVideoPlayerStateChanged(VideoPlayerState.IDLE);
		}
	}

	/**
	 * Calls stop() on the player and reports PAUSE; with no player, nothing happens and nothing is
	 * reported.
	 */
	void pause() {
		if (mKsyMediaPlayer != null) {
			TLog.d(TAG, "VideoPlayer::pause");
			mKsyMediaPlayer.stop();

			if (mVideoPlayerListener != null) {
				mVideoPlayerListener.onVideoPlayerStateChanged(VideoPlayerState.PAUSE);
			}
		}
	}

	/**
	 * Nulling the field sends later calls down their null branches until start() builds a new
	 * player.
	 */
	void release() {
		if (mKsyMediaPlayer != null) {
			TLog.d(TAG, "VideoPlayer::release");
			mKsyMediaPlayer.release();
			mKsyMediaPlayer = null;
		}
	}

	boolean isPlaying() {
		return mKsyMediaPlayer == null ? false : mKsyMediaPlayer.isPlaying();
	}

	void setMuted(boolean muted) {
		if (mKsyMediaPlayer != null) {
			TLog.d(TAG, String.format("VideoPlayer::release muted=[%b]", muted));
			// true maps to 1 and false to 0.
			mKsyMediaPlayer.setPlayerMute(muted ? 1 : 0);
		}
	}

	public long getCurrentPosition() {
		// Both this getter and getDuration return 0 when no player exists, for example after
		// release().
		return mKsyMediaPlayer == null ? 0 : mKsyMediaPlayer.getCurrentPosition();
	}

	public long getDuration() {
		return mKsyMediaPlayer == null ? 0 : mKsyMediaPlayer.getDuration();
	}

	void setVideoPlayerListener(VideoPlayerListener videoPlayerListener) {
		mVideoPlayerListener = videoPlayerListener;
	}
}
