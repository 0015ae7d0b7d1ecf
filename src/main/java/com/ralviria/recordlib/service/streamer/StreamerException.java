/*
 * Checked exception declared by FFStreamer's native start, stop, sendAudio and sendVideo; each
 * constructor passes message and cause straight to Exception.
 */
package com.ralviria.recordlib.service.streamer;

public class StreamerException extends Exception {

	private static final long serialVersionUID = -1383135269700071493L;

public StreamerException(final String detailMessage) {
    super(detailMessage);
  }

  public StreamerException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);
  }

  public StreamerException(final Throwable throwable) {
    super(throwable);
  }
}
