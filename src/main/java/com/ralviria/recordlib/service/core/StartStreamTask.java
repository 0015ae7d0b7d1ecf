/*
 * Executor task that starts the owner's RecordStreamer and marks the owner as streaming only after
 * startStreaming returns.
 */
package com.ralviria.recordlib.service.core;

class StartStreamTask implements Runnable {

    final StreamerCore owner;

    StartStreamTask(StreamerCore core) {
        this.owner = core;
    }

    @Override
    public void run() {
        this.owner.streamer.startStreaming();
        this.owner.streaming = true;
    }
}
