/*
 * Records audio with a MediaRecorder configured from an IVoiceRecordConfig and reports start and
 * stop to an optional listener. The constructor builds a configured recorder, but startRecord
 * releases it and builds a fresh one each time before prepare and start, while stopRecord stops,
 * releases and nulls it. mIsRecording follows these calls, and getCurrentMaxAmplitude reads the
 * live recorder, returning 0 when there is none.
 */
package com.daltedex.andes.tools.voice;

import android.media.MediaRecorder;

import java.io.IOException;

public class VoiceRecorder {

    public interface IVoiceRecordConfig {
        int getAudioSourceDevice();
        int getAudioEncoder();
        int getOutputFormat();
        String getRecordVoiceFilePath();
    }

    public interface IVoiceRecordListener {
        void onVoiceRecordStart();
        void onVoiceRecordStop();
    }

    private MediaRecorder mMediaRecorder;
    private boolean mIsRecording = false;

    private IVoiceRecordListener mVoiceRecordListener;
    private IVoiceRecordConfig mVoiceRecordConfig;

    public VoiceRecorder(IVoiceRecordConfig recordConfig, IVoiceRecordListener listener) {
        mVoiceRecordListener = listener;
        mVoiceRecordConfig = recordConfig;
        setupVoiceRecord(recordConfig);
    }

    /**
     * The setters run in the order MediaRecorder requires: audio source, then output format, then
     * encoder and output file. A null config leaves the recorder unconfigured.
     */
    private void setupVoiceRecord(IVoiceRecordConfig recordConfig) {
        mMediaRecorder = new MediaRecorder();
        if (recordConfig != null) {
            mMediaRecorder.setAudioSource(recordConfig.getAudioSourceDevice());
            mMediaRecorder.setOutputFormat(recordConfig.getOutputFormat());
            mMediaRecorder.setAudioEncoder(recordConfig.getAudioEncoder());
            mMediaRecorder.setOutputFile(recordConfig.getRecordVoiceFilePath());
        }
    }

    public void startRecord() {
        try {
            if (mMediaRecorder != null)
                mMediaRecorder.release();
            setupVoiceRecord(mVoiceRecordConfig);
            if (mMediaRecorder != null) {
                mMediaRecorder.prepare();
                mMediaRecorder.start();
            }
            mIsRecording = true;
            if (mVoiceRecordListener != null)
                mVoiceRecordListener.onVoiceRecordStart();
        } catch (IOException e) {
            // When prepare throws, the recorder is released and set to null, while mIsRecording
            // and the listener are left untouched, so isRecording keeps its previous value.
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    public void stopRecord() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.release();
        }
        mIsRecording = false;
        if (mVoiceRecordListener != null) {
            mVoiceRecordListener.onVoiceRecordStop();
        }
        mMediaRecorder = null;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * We use this value to provide the voice wave data
     */
    public int getCurrentMaxAmplitude() {
        return mMediaRecorder == null ? 0 : mMediaRecorder.getMaxAmplitude();
    }
}
