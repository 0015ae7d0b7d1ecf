// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// starts the hardware recorder's stream on the streamer's task thread.
package com.ralviria.recordlib.service.core;

class HardwareStartStreamTask implements Runnable {

    final KSYHardwareStreamer owner;

    HardwareStartStreamTask(KSYHardwareStreamer streamer) {
        this.owner = streamer;
    }

    @Override
    public void run() {
        owner.mRecorder.startStreaming();
        owner.mRecording = true;
        owner.mStartedBefore = true;
    }
}
