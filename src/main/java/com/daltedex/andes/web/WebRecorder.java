/*
 * Records 8 kHz 16-bit mono microphone audio into a WAV file on a background thread. startRecord
 * first stops any running recording, then starts a thread that writes a 44-byte placeholder and
 * streams PCM after it. Once stopRecord clears the volatile flag, the thread rewinds to write the
 * real header, sized from the bytes it counted.
 */
package com.daltedex.andes.web;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.daltedex.andes.tools.debug.TLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Records the microphone into a 16-bit mono PCM WAV file for web pages. */
public class WebRecorder {
    private static final String TAG = "WebRecorder";
    private static final int SAMPLE_RATE = 8000;

    private static WebRecorder sInstance;

    private volatile boolean mRecording;
    private Thread mThread;

    /** The shared recorder; a new one when forceNew is set. */
    public static synchronized WebRecorder getInstanse(boolean forceNew) {
        // forceNew replaces the shared instance; otherwise all callers share one recorder.
        if (sInstance == null || forceNew) {
            sInstance = new WebRecorder();
        }
        return sInstance;
    }

    public void startRecord(String dir, String fileName) {
        stopRecord();
        final File file = new File(dir, fileName);
        mRecording = true;
        mThread = new Thread(() -> record(file), TAG);
        mThread.start();
    }

    public void stopRecord() {
        mRecording = false;
        if (mThread != null) {
            try {
                // Joining makes stopRecord block until the header is written and the recorder
                // released, so the file is complete on return.
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }

    private void record(File file) {
        // getMinBufferSize returns a negative code when the format is unsupported; taking the max
        // with 1024 keeps the buffer size positive.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 1024));
            // Clearing an existing file of the same name stops old bytes from trailing the new
            // data.
            out.setLength(0);
            // 44 zero bytes reserve room for the header, whose sizes are only known after
            // recording.
            out.write(new byte[44]);
            audioRecord.startRecording();
            byte[] buffer = new byte[Math.max(bufferSize, 1024)];
            int total = 0;
            while (mRecording) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                }
            }
            out.seek(0);
            // For two seconds of audio, total is 8000 × 2 × 2 = 32000 bytes, so the RIFF size
            // field holds 36 + 32000 = 32036.
            out.write(wavHeader(total));
        } catch (IOException | RuntimeException e) {
            TLog.e(TAG, "record failed: " + e);
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }

    private static byte[] wavHeader(int dataSize) {
        int byteRate = SAMPLE_RATE * 2;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 36 + dataSize);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1;      // PCM
        h[22] = 1;      // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        h[32] = 2;      // block align
        h[34] = 16;     // bits per sample
        put(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, as WAV requires: the byte rate 16000 (0x3E80) becomes 0x80, 0x3E,
            // 0x00, 0x00.
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
