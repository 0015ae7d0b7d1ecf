/*
 * Callbacks for local audio playback start, completion, failure and progress, each given the
 * LocalAudioInfo being played.
 */
package com.daltedex.andes.actionmanager.engine;

import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;

public interface ILocalAudioPlayListener {
    void onLocalAudioPlayStart(LocalAudioInfo info);
    void onLocalAudioPlayCompleted(LocalAudioInfo info);
    void onLocalAudioPlayFailed(LocalAudioInfo info);
    void onProgressUpdated(LocalAudioInfo info, int current, int total);
}
