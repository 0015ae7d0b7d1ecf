/*
 * Callback interface through which a player reports state changes and errors.
 */
package com.daltedex.andes.video.player;

public interface VideoPlayerListener {
	void onVideoPlayerStateChanged(VideoPlayerState state);

	void onErrorReport(VideoPlayerErrorCode errorCode);
}
