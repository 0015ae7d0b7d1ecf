// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// mixes background music into each captured microphone buffer.
package com.ralviria.recordlib.service.util.audio;

public interface OnBgmMixerListener {
    short[] onBgmMixer(short[] data, int size);
}
