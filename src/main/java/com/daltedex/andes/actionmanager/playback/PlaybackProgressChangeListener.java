package com.daltedex.andes.actionmanager.playback;

import android.os.ResultReceiver;

import com.daltedex.andes.tools.debug.TLog;

/**
 * The listener for kernel to callback the current playing progress.
 */

public class PlaybackProgressChangeListener {
	private static final String TAG = "PlaybackProgressChangeListener";
	private final ResultReceiver mResultReceiver;

	/**Result code for {@link PlaybackProgressChangeListener#onComplete()}*/
	public static final int RESULT_CODE_PROGRESS_COMPLETE = 0;

	public PlaybackProgressChangeListener(ResultReceiver resultReceiver) {
		this.mResultReceiver = resultReceiver;
	}

	public void onComplete() {
		TLog.d(TAG, "callback from kernel: onComplete");
		mResultReceiver.send(RESULT_CODE_PROGRESS_COMPLETE, null);
	}
}
