/*
 * Declares size, configuration and start/stop calls for an encoder.
 */
package com.ralviria.recordlib.service.streamer;

public interface EncoderControl {

  void setSize(int width, int height);

  int configure(int mimeTypeCode, int width, int height);

  void start();

  void stop();

}
