// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// stops the hardware recorder's stream on the streamer's task thread.
package com.ralviria.recordlib.service.core;

class HardwareStopStreamTask implements Runnable {

    final KSYHardwareStreamer owner;

    HardwareStopStreamTask(KSYHardwareStreamer streamer) {
        this.owner = streamer;
    }

    @Override
    public void run() {
        owner.mRecorder.stopStreaming();
        owner.mRecording = false;
    }
}
