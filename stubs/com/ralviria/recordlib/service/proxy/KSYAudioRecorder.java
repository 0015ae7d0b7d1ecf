// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the microphone recorder; a failed read is reported to the error listener. A read takes as long as the
// microphone takes to record it (Robolectric's microphone answers at once).
package com.ralviria.recordlib.service.proxy;

import android.media.AudioRecord;

import com.ralviria.recordlib.service.streamer.OnStatusListener;

import java.nio.ByteBuffer;

public class KSYAudioRecorder extends AudioRecord {
    private static final int ERROR_AUDIO_RECORD = -1008;
    private OnStatusListener mErrorListener;

    public KSYAudioRecorder(int source, int sampleRate, int channelConfig, int format, int bufferSize) {
        super(source, sampleRate, channelConfig, format, bufferSize);
    }

    public void setOnErrorListener(OnStatusListener listener) {
        mErrorListener = listener;
    }

    @Override
    public int read(short[] data, int offset, int size) {
        return report(pace(super.read(data, offset, size)));
    }

    @Override
    public int read(ByteBuffer buffer, int size) {
        return report(super.read(buffer, size));
    }

    private int pace(int samples) {
        if (samples > 0) {
            try {
                Thread.sleep(samples * 1000L / (getSampleRate() * getChannelCount()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return samples;
    }

    private int report(int result) {
        if (result < 0 && mErrorListener != null) {
            mErrorListener.onStatus(ERROR_AUDIO_RECORD, result, 0, "audio record read failed");
        }
        return result;
    }
}
