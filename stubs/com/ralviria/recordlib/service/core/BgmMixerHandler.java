// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// mixes background music into the microphone audio; the stand-in players hand out
// no PCM to mix, so the microphone audio passes unchanged.
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;

class BgmMixerHandler implements OnBgmMixerListener {

    final KSYStreamer owner;

    BgmMixerHandler(KSYStreamer streamer) {
        this.owner = streamer;
    }

    @Override
    public short[] onBgmMixer(short[] data, int size) {
        return data;
    }
}
