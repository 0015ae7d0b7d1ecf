// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the last task of a streamer: releases the camera or the recorder and the streamer's threads.
package com.ralviria.recordlib.service.core;

class DestroyTask implements Runnable {

    private StreamerCore mCore;
    private KSYHardwareStreamer mHardware;

    DestroyTask(StreamerCore core) {
        mCore = core;
    }

    DestroyTask(KSYHardwareStreamer streamer) {
        mHardware = streamer;
    }

    @Override
    public void run() {
        if (mCore != null) {
            mCore.pauseCamera();
            if (mCore.streamer != null) {
                mCore.streamer.stopAudioCapture();
                mCore.streamer.release();
            }
            mCore.executor.shutdown();
        } else {
            if (mHardware.mRecorder != null) {
                mHardware.mRecorder.destroy();
            }
            if (mHardware.mKsyMediaPlayer != null) {
                mHardware.mKsyMediaPlayer.release();
            }
            mHardware.mRecording = false;
        }
    }
}
