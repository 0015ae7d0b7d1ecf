/*
 * Runs on the audio encode thread and sends queued microphone audio to the native pusher. Each
 * MSG_SEND_AUDIO_FRAME message is posted once per enqueued buffer and dequeues one AudioFrame from
 * the shared audioBuffer.
 */
package com.ralviria.recordlib.service.streamer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ShortBuffer;

class AudioEncodeHandler extends Handler {
  static final int MSG_SEND_AUDIO_FRAME = 1;

  final RecordStreamer streamer;

  AudioEncodeHandler(RecordStreamer streamer, Looper looper) {
    super(looper);
    this.streamer = streamer;
  }


  @Override
  public void handleMessage(Message msg) {

    switch (msg.what) {
      case MSG_SEND_AUDIO_FRAME: {
        try {
          AudioFrame frame = streamer.audioBuffer.dequeue();

          // Frames dequeued after teardown, when streamer is null, are dropped.
          if (frame != null && streamer.streamer != null) {
            ShortBuffer buffer = ShortBuffer.wrap(frame.samples, 0, frame.sampleCount);
            try {
              // The length is passed in bytes, two per 16-bit sample, so 1024 samples give 2048.
              streamer.streamer.sendAudio(buffer, 1, buffer.limit() * 2, frame.timestamp);
            } catch (StreamerException e) {
              e.printStackTrace();
            }
            buffer.clear();
          }
        } catch (Exception e) {
        }
      }
      break;
      default:
        break;
    }
  }
}
