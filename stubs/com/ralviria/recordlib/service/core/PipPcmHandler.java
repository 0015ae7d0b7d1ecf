// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// receives the picture-in-picture player's PCM (the stand-in player hands out none).
package com.ralviria.recordlib.service.core;

import com.ksyun.media.player.KSYMediaPlayer;

class PipPcmHandler implements KSYMediaPlayer.OnAudioPCMListener {

    final KSYStreamer owner;

    PipPcmHandler(KSYStreamer streamer) {
        this.owner = streamer;
    }
}
