// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// pauses the hardware recorder on the streamer's task thread.
package com.ralviria.recordlib.service.core;

class HardwarePauseTask implements Runnable {

    final KSYHardwareStreamer owner;

    HardwarePauseTask(KSYHardwareStreamer streamer) {
        this.owner = streamer;
    }

    @Override
    public void run() {
        if (owner.mRecorder != null) {
            owner.mRecorder.pause();
        }
    }
}
