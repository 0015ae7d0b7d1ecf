/*
 * Single-slot hand-off between the camera callback and the encode thread: at most one frame waits,
 * and callers wait at most 10 ms either way.
 */
package com.ralviria.recordlib.service.streamer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoFrameQueue {

  private LinkedBlockingQueue frames = new LinkedBlockingQueue(1);
  
  public VideoFrameQueue() {
  }


  public VideoFrame takeFrame() {

    // Returns null without waiting when the queue is empty.
    if (!frames.isEmpty()) {
      try {
        return (VideoFrame) frames.poll(10, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    return null;

  }

  public boolean offerFrame(VideoFrame frame) {
    boolean success = true;
    try {
      success = frames.offer(frame, 10, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      success = false;
      Thread.currentThread().interrupt();
      e.printStackTrace();
    }
    return success;
  }

  public void clearFrames() {
    // Frees each removed frame's native memory.
    while (frames.size() > 0) {
      VideoFrame frame = (VideoFrame) frames.poll();
      frame.releaseNativeAllocation();
    }
  }
  
}
