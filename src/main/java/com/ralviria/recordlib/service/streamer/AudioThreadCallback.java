/*
 * Audio-thread handler callback that returns false for every message, leaving dispatch to the
 * Handler, so posted Runnables still run.
 */
package com.ralviria.recordlib.service.streamer;

import android.os.Handler;
import android.os.Message;

class AudioThreadCallback implements Handler.Callback {

  final RecordStreamer streamer;

  AudioThreadCallback(RecordStreamer streamer) {
    this.streamer = streamer;
  }

  @Override
  public boolean handleMessage(Message msg) {

    return false;
  }
}
