/*
 * Executor task that pauses the owning core: stops and releases the camera, then stops audio
 * capture.
 */
package com.ralviria.recordlib.service.core;

class PauseTask implements Runnable {

    final StreamerCore owner;

    PauseTask(StreamerCore core) {
        this.owner = core;
    }

    @Override
    public void run() {
        this.owner.pauseCamera();
        this.owner.streamer.stopAudioCapture();
    }
}
