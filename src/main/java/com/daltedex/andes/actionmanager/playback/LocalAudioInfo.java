/*
 * Pairs a local audio kind with a voice id and compares two pairs by value.
 */
package com.daltedex.andes.actionmanager.playback;

import android.text.TextUtils;

public class LocalAudioInfo {
	public LocalAudioInfo(LocalAudioType localAudioType, String voiceId) {
		this.localAudioType = localAudioType;
		this.voiceId = voiceId;
	}

	public LocalAudioType localAudioType;
	public String voiceId;

	/**
	 * True only for a non-null argument with the same enum constant and matching voice ids;
	 * TextUtils.equals counts two null ids as equal.
	 */
	public boolean isEqualTo(LocalAudioInfo audioInfo) {
		return audioInfo != null &&
			audioInfo.localAudioType == this.localAudioType &&
				TextUtils.equals(audioInfo.voiceId, this.voiceId);
	}
}
