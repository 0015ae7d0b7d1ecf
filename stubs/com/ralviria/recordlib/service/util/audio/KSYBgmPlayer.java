// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the background-music player. It plays the file through android.media.MediaPlayer; the PCM hand-off
// for mixing into the stream needs the library's decoder and is not rebuilt.
package com.ralviria.recordlib.service.util.audio;

import android.media.MediaPlayer;
import android.util.Log;

public class KSYBgmPlayer {
    private static final String TAG = "KSYBgmPlayer";

    public interface OnBgmPcmListener {
    }

    private MediaPlayer mPlayer;
    private OnBgmPcmListener mPcmListener;

    public void setOnBgmPcmListener(OnBgmPcmListener listener) {
        mPcmListener = listener;
    }

    public boolean start(String path, boolean repeat) {
        stop();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.setLooping(repeat);
            mPlayer.prepare();
            mPlayer.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + path, e);
            stop();
            return false;
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
