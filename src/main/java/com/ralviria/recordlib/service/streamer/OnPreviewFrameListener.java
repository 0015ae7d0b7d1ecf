package com.ralviria.recordlib.service.streamer;

/**
 * Callback for each camera preview frame, which arrives as a raw byte array.
 */
public interface OnPreviewFrameListener {

	/**
	 * Called with the data and size of a preview frame.
	 */
	void onPreviewFrame(byte[] data,int w, int h, boolean isStreaming);

}
