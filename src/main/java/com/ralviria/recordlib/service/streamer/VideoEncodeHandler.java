/*
 * Drains the video frame queue on the encode thread and tears the streaming session down. Each
 * MSG_SEND_VIDEO_FRAME takes at most one frame and frees its native memory. The frame is forwarded
 * to the native pusher only if its timestamp-derived index has not fallen behind the pusher's
 * frame count. MSG_RELEASE_STREAMER, posted by stopStreaming, stops the pusher and quits all three
 * worker threads.
 */
package com.ralviria.recordlib.service.streamer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class VideoEncodeHandler extends Handler {
  static final int MSG_SEND_VIDEO_FRAME = 0;
  static final int MSG_RELEASE_STREAMER = 2;

  final RecordStreamer streamer;

  int lastFrameNumber, frameIndex;
  long lastTimestamp;

  VideoEncodeHandler(RecordStreamer streamer, Looper looper) {
    super(looper);
    this.streamer = streamer;
  }

  @Override
  public void handleMessage(Message msg) {  
    switch (msg.what) {
      case MSG_SEND_VIDEO_FRAME: {
        
        VideoFrame vf = null;
        try {
          
          vf = streamer.frameQueue.takeFrame();
          
          if (vf != null) {
            
            if (streamer.streamer != null) {
            
              streamer.streamer.setImageWidth(vf.imgWidth);
              streamer.streamer.setImageHeight(vf.imgHeight);

              lastFrameNumber = streamer.streamer.getFrameNumber();
              lastTimestamp = vf.timestamp;
              
              // The expected frame index comes from the timestamp, so 2000 ms at 15 fps gives 30.
              // The frame is sent only if that index is at least the pusher's current frame
              // number, so a frame that has fallen behind is skipped.
              frameIndex = (int) Math.round(lastTimestamp * streamer.streamer.getFrameRate() / 1000.0);

              if (frameIndex >= lastFrameNumber) {
                streamer.streamer.setTimestamp(lastTimestamp);
                streamer.streamer.sendImgNoException(vf);
              }
            }
            
            // Released whether or not it was sent; vf is nulled so the catch does not free it
            // twice.
            vf.releaseNativeAllocation();
            vf = null;
          }
          
        } catch (Exception e) {
          e.printStackTrace();
          if (vf != null) {
            vf.releaseNativeAllocation();
          }
        }
      }
      break;
      case MSG_RELEASE_STREAMER: {

        try {
          // streamerStopped makes a repeated release message do nothing.
          if (streamer.streamer != null && !streamer.streamerStopped) {

            try {
              streamer.streamer.stop();
            } catch (StreamerException e) {
              e.printStackTrace();
            }
            streamer.streamer.release();
            streamer.streamer = null;
            streamer.streamerStopped = true;
            streamer.frameQueue.clearFrames();
            streamer.audioBuffer.clear();
            streamer.releaseAudioRecord();


            // Pending messages are dropped before each quit, so no queued audio task or frame runs
            // after teardown. Quitting this handler's own thread lets the current message finish,
            // and nulling encodeThread stops onPreviewFrame from posting frames.
            if (streamer.audioThread != null) {
              streamer.audioThreadHandler.removeCallbacksAndMessages(null);
              streamer.audioThread.quit();
            }

            if (streamer.audioEncodeThread != null) {
              streamer.audioEncodeHandler.removeCallbacksAndMessages(null);
              streamer.audioEncodeThread.quit();
            }

            if (streamer.encodeThread != null) {
              streamer.encodeHandler.removeCallbacksAndMessages(null);
              streamer.encodeThread.quit();
              streamer.encodeThread = null;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      default:
        break;
    }
  }
}
