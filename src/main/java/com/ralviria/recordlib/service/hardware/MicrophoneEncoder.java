/*
 * Captures microphone PCM on its own thread, processes it and feeds it to the audio encoder core,
 * whose output goes to the shared muxer. configure starts the thread, which creates and starts the
 * recorder and then waits on lock until startRecording sets transmitting. Each loop pass drains
 * encoder output and then offers one input buffer. That buffer goes through volume scaling, the
 * raw data listener, optional reverb, the BGM and PiP mixers, local monitoring and muting before
 * it is queued. stopRecording ends the loop, after which run queues an end-of-stream buffer,
 * drains and releases; configure waits for an old thread before building a new encoder core.
 */
package com.ralviria.recordlib.service.hardware;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.proxy.KSYAudioRecorder;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.util.audio.PcmPlayer;
import com.ralviria.recordlib.service.util.audio.ReverbUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)

public class MicrophoneEncoder implements Runnable {
    private static final String TAG = "MicrophoneEncoder";
    /**
     * Guards the handoff between startRecording or stopRecording and the thread waiting in run.
     */
    private final Object lock = new Object();
    private MuxerWrapper muxer;
    private int readSize;
    private MediaCodec mediaCodec;
    private int inputIndex;
    private long presentationTimeUs;
    private AudioEncoderCore encoderCore;
    /**
     * True from thread launch until run finishes its normal cleanup; startThread refuses to launch
     * a second thread while it is set.
     */
    private boolean started;
    /**
     * Volatile because the encode loop polls it on its own thread while callers change it.
     */
    private volatile boolean transmitting;
    private int bufferSize;
    private KSYAudioRecorder audioRecorder;
    private long startTimestamp = 0;
    private long lastTimestamp = 0;
    private OnStatusListener errorListener;
    private Thread thread;
    private boolean paused = false;
    private OnAudioRawDataListener audioRawDataListener;
    private OnBgmMixerListener bgmMixerListener;
    private OnPipMixerListener pipMixerListener;

    private long reverbHandle = 0L;
    private int reverbLevel = 0;
    private int appliedReverbLevel = 0;
    private boolean reverbEnabled = false;
    private PcmPlayer pcmPlayer;
    private boolean muted = false;
    /**
     * A value of 1.0 leaves samples untouched; any other value scales and clamps them.
     */
    private float volume = 1.0f;
    private boolean monitoring = false;

    /**
     * The capture thread starts here, so the recorder may be created before or after a later
     * setErrorListener call; both paths attach the listener to it.
     */
    public MicrophoneEncoder(KSYStreamerConfig config, MuxerWrapper muxer) throws IOException {
        this.muxer = muxer;
        configure(config);

        pcmPlayer = new PcmPlayer();
    }

    private void configure(KSYStreamerConfig config) throws IOException {
        // An existing thread is stopped and joined so its recorder and encoder are released before
        // a new core is built; an interrupted join restores the flag and carries on.
        if (thread != null) {
            stopRecording();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The configured audio bitrate is multiplied by 1000, so 64 becomes 64000.
        encoderCore = new AudioEncoderCore(config.getAudioChannels(),
                config.getAudioBitrate() * 1000,
                config.getSampleAudioRateInHz(),
                muxer);

        // Cleared so offerAudioEncoder fetches the codec from the new core on first use.
        mediaCodec = null;
        started = false;
        transmitting = false;
        startThread();
        Log.i(TAG, "Finished init. encoder : " + encoderCore.encoder);
    }

    private void offerAudioEncoder(boolean runToEnd) {
        if (mediaCodec == null) {
            mediaCodec = encoderCore.getMediaCodec();
        }
        try {
            ByteBuffer[] inBuffers = mediaCodec.getInputBuffers();
            // A zero timeout never blocks; with no free input buffer nothing is read this pass and
            // the loop drains again.
            inputIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputIndex >= 0) {
                ByteBuffer buffer = inBuffers[inputIndex];
                buffer.clear();
                readSize = audioRecorder.read(buffer, bufferSize);
                presentationTimeUs = System.nanoTime() / 1000;
                // Error codes are only logged; a negative size then skips processing because of
                // the readSize > 0 check below.
                if (readSize == AudioRecord.ERROR_INVALID_OPERATION)
                    Log.e(TAG, "Audio read error: invalid operation");
                if (readSize == AudioRecord.ERROR_BAD_VALUE)
                    Log.e(TAG, "Audio read error: bad value");
                // The final call queues whatever was read, unprocessed, flagged as end of stream.
                if (runToEnd) {
                    Log.i(TAG, "EOS received in sendAudioToEncoder");
                    mediaCodec.queueInputBuffer(inputIndex, 0, readSize, presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    if (readSize > 0) {
                        // Samples are 16-bit, so 4096 bytes read give 2048 shorts.
                        short[] samples = AudioUtils.byteToShortArray(buffer, readSize / 2);
                        int len = samples.length;
                        // Scaled samples are clamped to the 16-bit range. 20000 times 2.0 gives
                        // 40000, which is stored as 32767.
                        if (volume != 1.0f) {
                            for (int i = 0; i < len; i++) {
                                samples[i] = (short) Math.max(Short.MIN_VALUE,
                                        Math.min(Short.MAX_VALUE, samples[i] * volume));
                            }
                        }
                        if (audioRawDataListener != null) {
                            // Listeners may return a new array; later stages use it but keep the
                            // original count len.
                            samples = audioRawDataListener.OnAudioRawData(samples, len);
                        }
                        if (true == reverbEnabled) {
                            reverbHandle = ReverbUtils.create(44100);
                            // The level is sent to each new reverb handle. A level of 0 skips
                            // reverb processing.
                            appliedReverbLevel = reverbLevel;
                            ReverbUtils.setLevel(reverbHandle, reverbLevel);
                            if (appliedReverbLevel > 0) {
                                samples = ReverbUtils.process(reverbHandle, samples, len);
                            }
                        }
                        if (bgmMixerListener != null) {
                            samples = bgmMixerListener.onBgmMixer(samples, len);
                        }
                        if (pipMixerListener != null) {
                            samples = pipMixerListener.onPipMixer(samples, len);
                        }
                        // Local playback gets the fully mixed samples and is skipped while muted.
                        if (monitoring && !muted) {
                            pcmPlayer.play(samples);
                        }
                        // The processed samples overwrite the buffer from its start; when muted
                        // each is written as zero, so the byte count stays equal to readSize.
                        buffer.clear();
                        for (short f : samples) {
                            if (muted) {
                                buffer.putShort((short) 0);
                            } else {
                                buffer.putShort(f);
                            }
                        }
                        try {
                            // readSize is queued unchanged, so mixing never alters the queued
                            // length.
                            mediaCodec.queueInputBuffer(inputIndex, 0, readSize, presentationTimeUs, 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (true == reverbEnabled) {
                            // The reverb handle created for this buffer is deleted after queueing.
                            ReverbUtils.delete(reverbHandle);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "_offerAudioEncoder exception");
            t.printStackTrace();
        }
    }

    private void createAudioRecorder() {
        // The platform minimum buffer for this rate and channel setup is also the byte count
        // requested on every read.
        bufferSize = AudioRecord.getMinBufferSize(encoderCore.sampleRate,
                encoderCore.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        audioRecorder = new KSYAudioRecorder(MediaRecorder.AudioSource.MIC,
                encoderCore.sampleRate,
                encoderCore.channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (null != audioRecorder) {
            audioRecorder.setOnErrorListener(errorListener);
        }
    }

    private void startThread() {
        if (started) {
            Log.w(TAG, "Audio thread running when start requested");
        } else {
            thread = new Thread(this, "MicrophoneEncoder");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
            started = true;
        }

    }

    /**
     * Clears pause and sets transmitting under the lock, then notify wakes run if it is still
     * waiting.
     */
    public void startRecording() {
        Log.i(TAG, "startRecording");
        synchronized (lock) {
            paused = false;
            lastTimestamp = 0;
            startTimestamp = 0;
            transmitting = true;
            lock.notify();
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setReverbLevel(int level) {
        reverbLevel = level;
    }

    public void reset(KSYStreamerConfig config) throws IOException {
        Log.i(TAG, "reset");
        // Only warns when a previous run has not finished; configure still stops and joins that
        // thread.
        if (started) {
            Log.e(TAG, "reset called before stop completed");
        }
        configure(config);
    }

    public void setErrorListener(OnStatusListener errorListener) {
        this.errorListener = errorListener;
        if (null != audioRecorder) {
            audioRecorder.setOnErrorListener(errorListener);
        }
    }

    public void setAudioRawDataListener(OnAudioRawDataListener audioRawDataListener) {
        this.audioRawDataListener = audioRawDataListener;
    }

    public void setBgmMixerListener(OnBgmMixerListener bgmMixerListener) {
        this.bgmMixerListener = bgmMixerListener;
    }

    public void setPipMixerListener(OnPipMixerListener pipMixerListener) {
        this.pipMixerListener = pipMixerListener;
    }

    public void setMuted(boolean mute) {
        muted = mute;
    }

    public void stopRecording() {
        Log.i(TAG, "stopRecording");
        synchronized (lock) {
            paused = false;
            if (null != thread) {
                // The interrupt wakes a thread still waiting in run, which then releases
                // everything and returns without an end-of-stream buffer; a thread already looping
                // exits when it sees transmitting false.
                thread.interrupt();
            }
            transmitting = false;
            pcmPlayer.stop();
        }
    }

    public void setMonitoring(boolean on) {
        monitoring = on;
    }

    /**
     * Releases only the monitoring player; run releases the recorder and the encoder core.
     */
    public void release() {
        if (pcmPlayer != null) {
            pcmPlayer.release();
            pcmPlayer = null;
        }
    }

    public void setReverbEnabled(boolean enabled) {
        reverbEnabled = enabled;
    }

    public void pause() {
        // While paused the loop sleeps instead of reading, so no input is queued.
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    @Override
    public void run() {
        // Recording starts before the wait, so capture is already running when transmission
        // begins.
        createAudioRecorder();
        audioRecorder.startRecording();
        synchronized (lock) {
            while (!transmitting) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    audioRecorder.stop();
                    audioRecorder.release();
                    encoderCore.release();
                    Log.i(TAG, " mEncoderCore.release() complete");
                    return;
                }
            }
        }
        Log.d(TAG, "Begin Audio transmission to encoder. encoder : " + encoderCore.encoder);
        while (transmitting) {
            if (!paused) {
                encoderCore.drainEncoder(false);
                offerAudioEncoder(false);
            } else {
                try {
                    // An interrupted sleep is only printed; the loop then checks transmitting
                    // again.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "Exiting audio encode loop. Draining Audio Encoder");
        // Shutdown order: queue end of stream, stop capture, drain remaining output, then release;
        // clearing started lets startThread run again.
        offerAudioEncoder(true);

        audioRecorder.stop();
        encoderCore.drainEncoder(true);
        audioRecorder.release();
        encoderCore.release();
        started = false;
    }
}
