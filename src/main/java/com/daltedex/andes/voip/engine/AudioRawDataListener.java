package com.daltedex.andes.voip.engine;

/**
 * Receives raw PCM audio data together with its sample rate.
 *
 */

public interface AudioRawDataListener {
    void setAudioRawData(int sampleRate, short[] pcm_frames, int len);
}
