/*
 * Queues audio frames from a producer calling enqueue to a consumer calling dequeue, using an
 * unbounded LinkedBlockingQueue whose raw element type is cast back to AudioFrame on the way out.
 * The sample array is stored by reference, not copied, so the caller must not refill it while its
 * frame is still queued.
 */
package com.ralviria.recordlib.service.streamer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioFrameBuffer {

  private LinkedBlockingQueue queue;

  public AudioFrameBuffer() {
    queue = new LinkedBlockingQueue();
  }

  /**
   * Returns null at once when the queue is empty. The 200 ms wait only applies when the queue
   * looked non-empty, covering a frame taken by another consumer between the check and the poll.
   * An interrupt is printed and also yields null.
   */
  public AudioFrame dequeue() {
    AudioFrame af = null;
    if (!queue.isEmpty()) {
      try {
        af = (AudioFrame) queue.poll(200, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return af;
  }

  public void enqueue(final short[] samples, final int sampleCount, final long timestamp) {
    AudioFrame af = new AudioFrame();
    af.samples = samples;
    af.sampleCount = sampleCount;
    af.timestamp = timestamp;

    if (queue.offer(af) == false) {
      // The queue rejected the frame; drop its reference to the samples
      af.samples = null;
    }
  }

  public void clear() {
    while (queue.size() > 0) {
      ((AudioFrame) queue.poll()).samples = null;
    }
  }
}
