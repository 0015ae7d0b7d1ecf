package com.daltedex.andes.voip.engine;

/**
 * Receives raw PCM audio data together with its volume.
 *
 */

public interface AudioRawDataListener {
    void setAudioRawData(int pcm_volume, short[] pcm_frames, int len);
}
