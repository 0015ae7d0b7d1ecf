/*
 * Captures microphone audio on the audio thread and feeds it to the encode path. The loop reads
 * PCM buffers until audioCaptureStopped is set. Each buffer gets gain, the raw-data listener,
 * optional reverb and the two mixers, and may be played locally. It is then enqueued in
 * audioBuffer with a timestamp relative to startTime, and one MSG_SEND_AUDIO_FRAME is posted per
 * buffer.
 */
package com.ralviria.recordlib.service.streamer;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ralviria.recordlib.service.proxy.KSYAudioRecorder;
import com.ralviria.recordlib.service.util.audio.ReverbUtils;

class AudioRecordTask implements Runnable {
  
  final RecordStreamer streamer;

  AudioRecordTask(RecordStreamer streamer) {
    this.streamer = streamer;
  }

  @Override
  public void run() {

    try {
      // This flag is cleared first so that a stop from an earlier session does not end this loop
      // at once; stopAudioCapture and releaseAudioRecord set it to end the loop.
      streamer.audioCaptureStopped = false;

      // audioCapturing guards against a second loop, since both startStreaming and
      // startAudioCapture post this task.
      if (!streamer.audioCapturing) {

        streamer.audioCapturing = true;

        // 拿到麦克风录音数据
        streamer.audioRecorder = new KSYAudioRecorder(MediaRecorder.AudioSource.MIC, streamer.sampleRate,
                streamer.channelConfig, streamer.audioFormat, streamer.audioBufferSize);
        // Attaches any status listener that was set before the recorder existed.
        streamer.applyErrorListener();

        if (streamer.audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
          if (streamer.statusListener != null) {
            streamer.statusListener.onStatus(RecorderConstants.KSYVIDEO_AUDIO_INIT_FAILED, 0, 0, null);
          }

          Log.e(RecordStreamer.TAG, "init audio record fail");
        } else {

          streamer.audioRecorder.startRecording();

          if (streamer.audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

            // A failing read or processing step is logged, and the loop goes on until stopped.
            while (!streamer.audioCaptureStopped) {

              try {
                // The buffer holds audioBufferSize shorts; only the first read entries are valid
                // afterwards.
                short[] buffer = (new short[streamer.audioBufferSize]);
                int read = streamer.audioRecorder.read(buffer, 0, buffer.length);
                long timestamp = System.currentTimeMillis() - streamer.startTime;

                // Gain is applied and clamped to the 16-bit range. For example, 20000 at volume
                // 2.0 gives 40000, which is stored as 32767; a negative read count skips the loop.
                if (streamer.audioVolume != 1.0f) {
                  for (int i = 0; i < read; i++) {
                    buffer[i] = (short) Math.max(Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, buffer[i] * streamer.audioVolume));
                  }
                }

                // Buffers read while streaming is false are discarded, so capture can start before
                // startStreaming finishes.
                if (read > 0 && streamer.streaming) {
                  if (streamer.audioRawDataListener != null) {
                    buffer = streamer.audioRawDataListener.OnAudioRawData(buffer, read);
                  }

                  // A reverb instance is created at the current sample rate for each buffer and
                  // set to reverbLevel. It is used only when that level is above 0, and it is
                  // deleted after the buffer is enqueued.
                  if (streamer.reverbEnabled) {
                    streamer.reverbHandle = ReverbUtils.create(streamer.sampleRate);
                    streamer.appliedReverbLevel = streamer.reverbLevel;
                    ReverbUtils.setLevel(streamer.reverbHandle, streamer.reverbLevel);
                    if (streamer.appliedReverbLevel > 0) {
                      buffer = ReverbUtils.process(streamer.reverbHandle, buffer, read);
                    }
                  }

                  if (streamer.bgmMixerListener != null) {
                    buffer = streamer.bgmMixerListener.onBgmMixer(buffer, read);
                  }

                  if (streamer.pipMixerListener != null) {
                    buffer = streamer.pipMixerListener.onPipMixer(buffer, read);
                  }

                  if (streamer.playAudio && !streamer.audioMuted) {
                    streamer.pcmPlayer.play(buffer);
                  }

                  streamer.audioBuffer.enqueue(buffer, read, timestamp);
                  streamer.audioEncodeHandler.obtainMessage(AudioEncodeHandler.MSG_SEND_AUDIO_FRAME)
                          .sendToTarget();

                  if (streamer.reverbEnabled) {
                    ReverbUtils.delete(streamer.reverbHandle);
                  }
                }
              } catch (Exception e) {
                Log.e(RecordStreamer.TAG, "------------Audio Record read failed ");
              }
            }
            
          } else {
            Log.e(RecordStreamer.TAG, "set callback fail");
          }

          streamer.audioCapturing = false;
        }
      }
    } catch (IllegalStateException e) {
      Log.e(RecordStreamer.TAG, "illegal state", e);
    } catch (Exception e) {
      Log.e(RecordStreamer.TAG, "unknown exception", e);
    }
  }

}
