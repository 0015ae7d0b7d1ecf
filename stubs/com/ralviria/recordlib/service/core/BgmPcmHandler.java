// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// receives the background-music player's PCM (the stand-in player hands out none).
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.audio.KSYBgmPlayer;

class BgmPcmHandler implements KSYBgmPlayer.OnBgmPcmListener {

    final KSYStreamer owner;

    BgmPcmHandler(KSYStreamer streamer) {
        this.owner = streamer;
    }
}
