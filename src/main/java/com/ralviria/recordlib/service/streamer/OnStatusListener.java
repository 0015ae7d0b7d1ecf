/*
 * Callback that FFStreamer.postEventFromNative invokes with each delivered status event.
 */
package com.ralviria.recordlib.service.streamer;

public interface OnStatusListener {

	public void onStatus(int what, int arg1, int arg2, String msg);
}
