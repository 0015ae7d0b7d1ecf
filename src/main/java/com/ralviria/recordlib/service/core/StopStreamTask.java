/*
 * Executor task that stops the owner's RecordStreamer, then clears the owner's streaming flag.
 */
package com.ralviria.recordlib.service.core;

class StopStreamTask implements Runnable {

    final StreamerCore owner;

    StopStreamTask(StreamerCore core) {
        this.owner = core;
    }

    @Override
    public void run() {
        this.owner.streamer.stopStreaming();
        this.owner.streaming = false;
    }
}
