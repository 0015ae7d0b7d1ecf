/*
 * Mutable holder for one block of 16-bit audio samples, their count and timestamp.
 */
package com.ralviria.recordlib.service.streamer;

public class AudioFrame {

  public short[] samples;
  public int sampleCount;
  public long timestamp;
}
