// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// resumes the hardware recorder on the streamer's task thread.
package com.ralviria.recordlib.service.core;

class ResumeTask implements Runnable {

    final KSYHardwareStreamer owner;

    ResumeTask(KSYHardwareStreamer streamer) {
        this.owner = streamer;
    }

    @Override
    public void run() {
        if (owner.mRecorder != null) {
            owner.mRecorder.resume();
        }
    }
}
