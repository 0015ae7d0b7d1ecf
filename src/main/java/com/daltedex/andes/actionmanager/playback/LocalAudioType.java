/*
 * Names the two kinds of local audio that LocalAudioInfo can refer to.
 */
package com.daltedex.andes.actionmanager.playback;

public enum LocalAudioType {
	PLAYBACK_SEQUENCE,
	VOICE_EMOTION,
}
