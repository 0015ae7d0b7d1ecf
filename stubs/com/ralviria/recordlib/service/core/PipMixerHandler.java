// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// mixes the picture-in-picture audio into the microphone audio; the stand-in player hands out
// no PCM to mix, so the microphone audio passes unchanged.
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;

class PipMixerHandler implements OnPipMixerListener {

    final KSYStreamer owner;

    PipMixerHandler(KSYStreamer streamer) {
        this.owner = streamer;
    }

    @Override
    public short[] onPipMixer(short[] data, int size) {
        return data;
    }
}
