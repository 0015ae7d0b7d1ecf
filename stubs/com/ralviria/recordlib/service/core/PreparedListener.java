// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// starts the picture-in-picture player once it is prepared.
package com.ralviria.recordlib.service.core;

import com.ksyun.media.player.IMediaPlayer;

class PreparedListener implements IMediaPlayer.OnPreparedListener {

    final KSYHardwareStreamer owner;

    PreparedListener(KSYHardwareStreamer streamer) {
        this.owner = streamer;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        if (owner.mKsyMediaPlayer != null) {
            owner.mKsyMediaPlayer.start();
        }
    }
}
