/*
 * Detects a blow into the microphone by recording 16-bit mono audio at 8000 Hz and checking a
 * loudness score every 100 ms. startBlowDetection creates the shared AudioRecord before it builds
 * the thread, and the thread takes that record in its constructor, so this order matters. From
 * then on the thread owns the record and stops and releases it when its loop ends. On detection
 * the thread ends itself and posts the callback to the main looper.
 */
package com.daltedex.andes.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.daltedex.andes.tools.debug.TLog;

/**
 * 用于检测用户是否吹气
 */
public class BlowDetectionUtil {

    private static final String TAG = "BlowDetectionUtil";

    private static final int SAMPLE_RATE = 8000;
    /**
     * Minimum buffer size in bytes for this format, used both to build the recorder and as the
     * size of each read.
     */
    private static final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

    private static BlowDetectThread sBlowDetectThread;
    private static AudioRecord mAudioRecord;

    private static final int SAMPLE_INTERVAL = 100;
    private static final int DETECT_THRESHOLD = 4000;
    private static final int VALUE_NOT_ENOUGH = 3500;

    public interface IBlowDetectionCallback {
        void onDetectedUserBlow();
    }

    public static class BlowDetectThread extends Thread {

        private IBlowDetectionCallback mCallback;
        private Handler mHandler;
        /**
         * volatile because other threads write it through disableDetection while this thread reads
         * it in its loop.
         */
        private volatile boolean mAllowContinueDetection;
        private AudioRecord mRecord;

        public BlowDetectThread(IBlowDetectionCallback callback) {
            super();
            mAllowContinueDetection = true;
            mCallback = callback;
            mRecord = mAudioRecord;
            Looper looper = Looper.getMainLooper();
            mHandler = new Handler(looper);
        }

        public void disableDetection() {
            mAllowContinueDetection = false;
        }

        @Override
        public void run() {
            super.run();
            mRecord.startRecording();
            byte[] buffer = new byte[bufferSize];
            while (mAllowContinueDetection) {
                try {
                    sleep(SAMPLE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int readStatus = mRecord.read(buffer, 0, bufferSize);
                int v = 0;
                // Sums the square of every byte in the whole buffer, each term at most 16384, then
                // divides by the read count plus one; a readStatus of -1 gives 0 instead of a
                // division by zero. For example, a sum of 505000 over 100 bytes read gives 505000
                // / 101 = 5000, which is above 4000, so a blow is reported.
                for (byte aBuffer : buffer) {
                    v += aBuffer * aBuffer;
                }
                int measuredValue = readStatus + 1 == 0 ? 0 : v / (readStatus + 1);
                TLog.d(TAG, "BlowDetectThread: measuredValue " + measuredValue);
                if (measuredValue > DETECT_THRESHOLD) {
                    TLog.d(TAG, "BlowDetectThread: detected!");
                    // Ending the loop here means the callback fires only once for each start.
                    disableDetection();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onDetectedUserBlow();
                        }
                    });
                }
            }

            // stop and release audioRecord
            mRecord.stop();
            mRecord.release();
        }
    }

    public static void startBlowDetection(IBlowDetectionCallback callback) {

        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.release();
            DialogUtils.showAudioFailedDialog(null);
        } else {
            // Any earlier thread is told to stop first, and it releases its own record, not the
            // new one. When the record fails to initialize, it is released, a dialog is shown and
            // no thread starts.
            stopBlowDetection();
            sBlowDetectThread = new BlowDetectThread(callback);
            sBlowDetectThread.start();
        }
    }

    public static void stopBlowDetection() {
        // disable blow detection thread
        if (sBlowDetectThread != null) {
            sBlowDetectThread.disableDetection();
            // The interrupt wakes the thread from its sleep so that it sees the cleared flag
            // sooner.
            sBlowDetectThread.interrupt();
            sBlowDetectThread = null;
        }
    }

    /**
     * This turns false after a detection, even though the thread reference stays set until
     * stopBlowDetection is called.
     */
    public static boolean isDetectingBlow() {
        return sBlowDetectThread != null && sBlowDetectThread.mAllowContinueDetection;
    }
}
