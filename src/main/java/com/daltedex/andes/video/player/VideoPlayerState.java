/*
 * Lifecycle states a player reports to its VideoPlayerListener.
 */
package com.daltedex.andes.video.player;

public enum VideoPlayerState {
	INIT,
	IDLE,
	CONNECTING,
	READY,
	PLAYING,
	PAUSE,
	DISCONNECTING,
	RECONNECTING,
	FINISH,
}
