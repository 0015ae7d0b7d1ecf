// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// plays captured PCM back to the speaker (ear monitor) through an AudioTrack: 44100 Hz mono 16-bit.
package com.ralviria.recordlib.service.util.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PcmPlayer {
    private static final int SAMPLE_RATE = 44100;
    private AudioTrack mTrack;

    public synchronized void play(short[] data) {
        if (mTrack == null) {
            int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, data.length * 2), AudioTrack.MODE_STREAM);
            mTrack.play();
        }
        mTrack.write(data, 0, data.length);
    }

    public synchronized void stop() {
        if (mTrack != null) {
            mTrack.stop();
            mTrack.release();
            mTrack = null;
        }
    }

    public void release() {
        stop();
    }
}
