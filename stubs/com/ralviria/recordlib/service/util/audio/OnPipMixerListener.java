// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// mixes picture-in-picture audio into each captured microphone buffer.
package com.ralviria.recordlib.service.util.audio;

public interface OnPipMixerListener {
    short[] onPipMixer(short[] data, int size);
}
