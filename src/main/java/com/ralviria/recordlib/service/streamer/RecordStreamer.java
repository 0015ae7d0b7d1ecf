/*
 * Pushes camera preview frames and microphone audio to an FFStreamer, timestamping both against
 * startTime. startStreaming posts the capture task, derives rotation and output size, and clears
 * the queues. It then starts the audio-encode and video-encode threads, builds and starts the
 * pusher, and only then sets streaming, which gates both onPreviewFrame and the capture loop. Each
 * enqueued audio buffer or video frame posts one message to its encode handler, which pulls one
 * item. stopStreaming releases the recorder and hands teardown to the encode thread.
 */
package com.ralviria.recordlib.service.streamer;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.ksyfilter.BaseFilter;
import com.ralviria.recordlib.service.proxy.KSYAudioRecorder;
import com.ralviria.recordlib.service.stats.info.DeviceInfo;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.util.audio.PcmPlayer;

public class RecordStreamer extends BaseFilter implements Camera.PreviewCallback {

  static final String TAG = RecordStreamer.class.getSimpleName();

  private CameraSharedData cameraSharedData;
  private KSYStreamerConfig streamerConfig; // configure push-stream params
  /**
   * Null until startFFStreamer succeeds and again after teardown, so every use here is
   * null-checked.
   */
  public FFStreamer streamer;
  public String url;

  private int cameraWidth;
  private int cameraHeight;
  private boolean frontCamera = false;
  OnStatusListener statusListener;
  
  private OnPreviewFrameListener previewFrameListener = null;

  /**
   * The audio thread runs AudioRecordTask; the other two drain audioBuffer and frameQueue through
   * their handlers.
   */
  HandlerThread audioThread, audioEncodeThread, encodeThread;
  Handler audioThreadHandler, audioEncodeHandler, encodeHandler;
  VideoFrameQueue frameQueue;
  AudioFrameBuffer audioBuffer;

  /**
   * Wall-clock millis at stream start; audio and video timestamps are offsets from it.
   */
  long startTime;

  /**
   * Encoded frame size, set by startFFStreamer. It is zero before that, which makes
   * setTimeWatermark return early.
   */
  int outputWidth = 0;
  int outputHeight = 0;
  /**
   * Volatile because the camera callback and the capture loop read it on their own threads.
   */
  volatile boolean streaming = false;
  
  /**
   * dropped frames count
   */
  private int droppedFrames = 0;

  /**
   * The logo settings are stored so that updateWatermarkLogo can reapply them when a new pusher is
   * built.
   */
  private Bitmap watermarkBitmap;
  private float watermarkWidthRatio;
  private float watermarkHeightRatio;
  private float watermarkXRatio;
  private float watermarkYRatio;
  private float watermarkAlpha;

  /**
   * Set by initAudioParams to 44100 Hz, mono, 16-bit. audioBufferSize comes from AudioRecord's
   * minimum and is also used as the short count of each capture buffer.
   */
  int sampleRate;
  int channelConfig;
  
  int audioFormat;
  int audioBufferSize;

  /**
   * rotation goes to the pusher and to each VideoFrame. startStreaming sets defaultRotation to 270
   * in default landscape and to 0 otherwise.
   */
  private int rotation = 0;
  private int defaultRotation = 0;
  private Object callbackTarget;

  private boolean nativeLogEnabled = false;
  private boolean beautyEnabled = false;
  private int logInterval = 9999;
  boolean audioMuted = false;
  boolean playAudio = false;
  PcmPlayer pcmPlayer;
  OnAudioRawDataListener audioRawDataListener;
  OnBgmMixerListener bgmMixerListener;
  OnPipMixerListener  pipMixerListener;

  volatile boolean audioCaptureStopped = false;
  volatile boolean audioCapturing = false;

  /**
   * Native reverb handle, created and deleted by the capture loop for each buffer.
   */
  long reverbHandle = 0;

  int reverbLevel = 0;
  int appliedReverbLevel = 0;
  boolean reverbEnabled = false;
  /**
   * Linear gain; a value of exactly 1.0 skips the scaling loop.
   */
  float audioVolume = 1.0f;

  KSYAudioRecorder audioRecorder;

  /**
   * Set true by the release message so that a second one does nothing; reset after each pusher
   * start.
   */
  public volatile boolean streamerStopped;

  
  /**
   * initAudioThread runs here so that the audio thread, queues and player exist before any start
   * call; its result is not checked.
   */
  public RecordStreamer(CameraSharedData cameraSharedData, KSYStreamerConfig config) {
    this.cameraSharedData = cameraSharedData;
    streamerConfig = config;
    initAudioThread();
    this.frontCamera = config.getDefaultFront();
  }
  
  /**
   * Called both when the listener is set and when the recorder is created, so either may come
   * first.
   */
  final void applyErrorListener() {
    if (audioRecorder != null) {
      audioRecorder.setOnErrorListener(statusListener);
    }
  }
  
  private void postAudioRecordTask() {
    audioThreadHandler.post(new AudioRecordTask(this));
  }
  
  /**
   * Returns false if AudioRecord rejects the parameters, leaving audioBufferSize as it was.
   */
  private boolean initAudioParams() {
    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    channelConfig = AudioFormat.CHANNEL_IN_MONO;
    sampleRate = 44100;
    
    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

    if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
      return false;
    }
    
    audioBufferSize = minBufferSize;
    
    return true;
  }

  /**
   * Replaces any earlier thread, so each session gets a fresh handler.
   */
  private void startAudioEncodeThread() {
    
    if (audioEncodeThread != null) {
      audioEncodeThread.quit();
    }
    
    audioEncodeThread = new HandlerThread("audio_encode_thread");
    audioEncodeThread.start();
    audioEncodeHandler = new AudioEncodeHandler(this, audioEncodeThread.getLooper());
  }

  private void startEncodeThread() {
  
    if (encodeThread != null) {
      encodeThread.quit();
      encodeThread = null;
    }
    
    encodeThread = new HandlerThread("encode_thread");
    encodeThread.start();
    encodeHandler = new VideoEncodeHandler(this, encodeThread.getLooper());
  }
  
  /**
   * Maps the configured resolution to a portrait size and swaps it for rotations of 0 or 180. It
   * then builds and configures the pusher and starts it.
   */
  private void startFFStreamer() {

    url = streamerConfig.getUrl();

    switch (streamerConfig.getVideoResolution()) {

      case RecorderConstants.VIDEO_RESOLUTION_360P: {
        outputWidth = 360;
        outputHeight = 640;
      }
      break;
      case RecorderConstants.VIDEO_RESOLUTION_480P: {
        outputWidth = 480;
        outputHeight = 856;
      }
      break;
      case RecorderConstants.VIDEO_RESOLUTION_540P: {
        outputWidth = 540;
        outputHeight = 960;
      }
      break;
      case RecorderConstants.VIDEO_RESOLUTION_720P: {
        outputWidth = 720;
        outputHeight = 1280;
      }
      break;
      default: {
        // original target size
        outputWidth = CameraSharedData.targetWidth;
        outputHeight = CameraSharedData.targetHeight;
      }
      break;
    }

    // Output is landscape when the frame needs no quarter turn: 720P at rotation 0 becomes
    // 1280x720, while at 90 it stays 720x1280.
    if (rotation % 180 == 0) {
      int tmp = outputHeight;
      outputHeight = outputWidth;
      outputWidth = tmp;
    }

    try {
      streamer = new FFStreamer(url, outputWidth, outputHeight, cameraWidth, cameraHeight, streamerConfig.getAudioChannels(),DeviceInfo.getDeviceInfo());
    } catch (ExceptionInInitializerError e) {
      streamer = null;
      Log.e(TAG, "init recorder fails, load ffmpeg library exception", e);
    }

    if (streamer != null) {
      setAutoAdjustBitrate(streamerConfig.isAutoAdjustBitrate());
      streamer.setNativeLog(nativeLogEnabled);
      streamer.setFrameRate(streamerConfig.getFrameRate());
      streamer.setIFrameInterval(streamerConfig.getIFrameInterval());
      streamer.setLogInterval(logInterval);
      // Config bitrates are scaled by 1000, so 800 becomes 800000.
      streamer.setInitVideoBitrate(streamerConfig.getInitAverageVideoBitrate() * 1000);
      streamer.setMinVideoBitrate(streamerConfig.getMinAverageVideoBitrate() * 1000);
      streamer.setMaxVideoBitrate(streamerConfig.getMaxAverageVideoBitrate() * 1000);
      streamer.setAudioBitrate(streamerConfig.getAudioBitrate() * 1000);
      if(streamerConfig.isEncodeWith265()) {
        streamer.setVideoCodec(1211250229);
      } else {
        streamer.setVideoCodec(28);
      }
      streamer.setAudioChannels(streamerConfig.getAudioChannels());
      streamer.setAudioCodec(86018);
      streamer.setSampleRate(sampleRate, streamerConfig.getSampleAudioRateInHz());
      streamer.setWeakReference(callbackTarget);
      streamer.setOrientation(rotation);
      streamer.setIsFrontCamera(frontCamera);
      streamer.setIsBeauty(beautyEnabled);
      streamer.setMuteAudio(audioMuted);
      streamer.setFrontCameraMirror(streamerConfig.isFrontCameraMirror());
      streamer.setIsSlightBeauty(streamerConfig.isSlightBeauty());
      // Applied after the output size is known, since the logo is placed in output pixels.
      if (watermarkBitmap != null) {
        updateWatermarkLogo();
      }

      try {
        streamer.start();
      } catch (StreamerException e) {
        // On failure the pusher is released and nulled, and KSYVIDEO_CONNECT_FAILED is reported
        // with the exception message.
        streamer.release();
        streamer = null;
        Log.e(TAG, "push fails, ffmpeg recorder start exception", e);
        if (statusListener != null) {
          statusListener.onStatus(RecorderConstants.KSYVIDEO_CONNECT_FAILED, 0, 0, e.getMessage());
        }
      }
      
      streamerStopped = false;
    }
  }

  /**
   * Scales the stored logo to fractions of the output size and passes its ARGB pixels to the
   * pusher; a null bitmap clears the logo.
   */
  private void updateWatermarkLogo() {
    if (watermarkBitmap == null) {
      streamer.setWmiLogo(null, 0, 0, 0, 0, 0);
      return;
    }

    // Converts the alpha fraction to 0-255 with rounding, so 0.5 gives 128.
    int alpha = (int) (255 * watermarkAlpha + 0.5f);

    int x = (int) (watermarkXRatio * outputWidth);
    int y = (int) (watermarkYRatio * outputHeight);
    int srcWidth = (int) (watermarkWidthRatio * outputWidth);
    int srcHeight = (int) (watermarkHeightRatio * outputHeight);
    // Rounded down to even; for example, 0.11 of 720 is 79, which becomes 78.
    srcWidth = srcWidth / 2 * 2;
    srcHeight = srcHeight / 2 * 2;

    Log.d(TAG, "setWaterMarkLogo " + x + "," + y + " " + srcWidth + "x" + srcHeight + " " + alpha);

    Bitmap srcBitmap = Bitmap.createScaledBitmap(watermarkBitmap, srcWidth, srcHeight, true);
    int[] srcData = new int[srcWidth * srcHeight];
    srcBitmap.getPixels(srcData, 0, srcWidth, 0, 0, srcWidth, srcHeight);
    srcBitmap.recycle();
    streamer.setWmiLogo(srcData, x, y, srcWidth, srcHeight, alpha);
  }

  /**
   * The capture loop reads this for each buffer, so a change takes effect mid-stream.
   */
  public void setAudioVolume(float audioVolume) {
    this.audioVolume = audioVolume;
  }

  public void setLogInterval(int logInterval) {
    this.logInterval = logInterval;
    if (streamer != null) {
      streamer.setLogInterval(logInterval);
    }
  }

  /**
   * Used only when the pusher is built, so it must be set before startStreaming.
   */
  public void setCameraSize(int width, int height) {
    cameraWidth = width;
    cameraHeight = height;
  }

  /**
   * Unlike the logo, this is sent at once and not stored, so it needs a running pusher and a known
   * output size.
   */
  public void setTimeWatermark(Bitmap bitmap, float xRatio, float yRatio,
                               float size, float alpha) {
    if (streamer == null) {
      return;
    }

    if (bitmap == null) {
      streamer.setWmiTime(null, 0, 0, 0, 0, 0);
      return;
    }

    if (outputWidth == 0 || outputHeight == 0) {
      return;
    }

    // Width is a fraction of the output width, and height keeps the bitmap's aspect. Size 0.3 on
    // 720 gives 216, and a 200x50 bitmap then gives 54; both are even.
    int dstWidth = (int) (outputWidth * size);
    int dstHeight = (int) (dstWidth / (float) bitmap.getWidth() * bitmap.getHeight());
    dstWidth = dstWidth / 2 * 2;
    dstHeight = dstHeight / 2 * 2;

    Bitmap dstBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
    int[] dstData = new int[dstWidth * dstHeight];
    dstBitmap.getPixels(dstData, 0, dstWidth, 0, 0, dstWidth, dstHeight);
    dstBitmap.recycle();
    streamer.setWmiTime(dstData, (int) (outputWidth * xRatio), (int) (outputHeight * yRatio),
            dstWidth, dstHeight, (int) (255 * alpha + 0.5f));
  }

  /**
   * Stored for later pushers and applied now if one is running.
   */
  public void setWatermarkLogo(Bitmap bitmap, float xRatio, float yRatio,
                               float width, float height, float alpha) {

    watermarkBitmap = bitmap;
    watermarkXRatio = xRatio;
    watermarkYRatio = yRatio;
    watermarkWidthRatio = width;
    watermarkHeightRatio = height;
    watermarkAlpha = alpha;

    if (streamer != null) {
      updateWatermarkLogo();
    }
  }

  public void setPreviewFrameListener(OnPreviewFrameListener listener) {
    previewFrameListener = listener;
  }
  public void setStatusListener(OnStatusListener listener) {
    statusListener = listener;
    applyErrorListener();
  }

  public void setAudioRawDataListener(
          OnAudioRawDataListener audioRawDataListener) {
    this.audioRawDataListener = audioRawDataListener;
  }

  public void setBgmMixerListener(OnBgmMixerListener bgmMixerListener) {
    this.bgmMixerListener = bgmMixerListener;
  }

  public void setPipMixerListener(OnPipMixerListener pipMixerListener) {
    this.pipMixerListener = pipMixerListener;
  }

  public void setCallbackTarget(Object object) {
    this.callbackTarget = object;
  }

  /**
   * Recomputes rotation for a camera switch from the preview degrees. In landscape, the front
   * camera adds 180 and the back uses the degrees as is. In portrait, the front keeps the old
   * rotation unless defaultRotation is 0, while the back adds defaultRotation.
   */
  public void setCameraFacing(boolean isFront) {

    if (isFront) {

      if (streamerConfig.getDefaultLandscape()) {

        rotation = (cameraSharedData.previewDegrees + 180) % 360;

      } else {
        if (defaultRotation == 0) {
          rotation = cameraSharedData.previewDegrees;
        }
      }

      frontCamera = true;

    } else {

      if (streamerConfig.getDefaultLandscape()) {

        rotation = cameraSharedData.previewDegrees;

      } else {

        if (defaultRotation == 0) {
          rotation = cameraSharedData.previewDegrees;
        } else {
          rotation = (cameraSharedData.previewDegrees + defaultRotation) % 360;
        }
      }

      frontCamera = false;
      
    }

    if(streamer != null) {
      streamer.setIsFrontCamera(frontCamera);
    }
  }

  /**
   * Restarts the audio thread, replaces both queues and the player, zeroes startTime, and reports
   * whether the audio parameters are valid.
   */
  public boolean initAudioThread() {

    if (audioThread != null) {
      audioThread.quit();
    }

    audioThread = new HandlerThread("streamer_audio_thread");
    audioThread.start();
    audioThreadHandler = new Handler(audioThread.getLooper(),
            new AudioThreadCallback(this));

    frameQueue = new VideoFrameQueue();
    audioBuffer = new AudioFrameBuffer();

    startTime = 0;

    pcmPlayer = new PcmPlayer();

    return initAudioParams();
  }
  

  public long getEncodedFrames() {
    if(streamer != null) {
      return streamer.getEncodedFrames();
    } else {
      return 0;
    }
  }

  public void setReverbLevel(int reverbLevel) {
    this.reverbLevel = reverbLevel;
  }
  
  public void setAutoAdjustBitrate(boolean adjust) {
    if (streamer != null) {
      streamer.setAutoAdjustBitrate(adjust);
    }

  }
  
  public String getRtmpHostIP() {
    if(streamer != null) {
      return streamer.getRtmpHostIP();
    } else {
      return null;
    }
  }
  
  public void setNativeLogEnabled(boolean nativeLogEnabled) {
    this.nativeLogEnabled = nativeLogEnabled;
  }

  /**
   * Posts the capture task, which does nothing if a capture loop is already running.
   */
  public void startAudioCapture() {
    postAudioRecordTask();
  }
  
  public void setBeautyEnabled(boolean enabled) {
    this.beautyEnabled = enabled;
    if (streamer != null) {
      streamer.setIsBeauty(beautyEnabled);
    }
  }

  /**
   * Setting the flag after release also ends the loop when no recorder existed to release.
   */
  public void stopAudioCapture() {
    releaseAudioRecord();
    audioCaptureStopped = true;
  }

  public void setAudioMuted(boolean muted) {

    this.audioMuted = muted;

    if (streamer != null) {
      streamer.setMuteAudio(audioMuted);
    }

  }
  
  private volatile boolean releasingAudio = false;

  /**
   * Synchronized because stopStreaming, stopAudioCapture and the encode thread's teardown all call
   * it. State errors from stop and release are ignored, so the recorder is always nulled.
   */
  public synchronized void releaseAudioRecord() {

    if (this.releasingAudio) {
      return;
    }

    this.releasingAudio = true;

    if (audioRecorder != null) {

      try {
        audioRecorder.stop();
      } catch (IllegalStateException e) {
        // ignored
      }
      
      try {
        audioRecorder.release();
      } catch (IllegalStateException e) {
        // ignored
      }
      
      audioRecorder.setRecordPositionUpdateListener(null);
      audioRecorder = null;
      audioCaptureStopped = true;
    } else {
      Log.v(TAG, "audio record has been released");
    }
    
    this.releasingAudio = false;
  }

  public void setPlayAudio(boolean playAudio) {
    this.playAudio = playAudio;
  }
  
  public void startStreaming() {
    
    if (this.streaming) {
      return;
    }

    // Posted first, so capture may start before the pusher exists; its buffers are discarded until
    // streaming is set below.
    postAudioRecordTask();

    if(streamerConfig.getDefaultLandscape()) {
      defaultRotation = 270;
    }else {
      defaultRotation = 0;
    }

    // Target size is the preview size in the orientation of defaultRotation, so in portrait a
    // 1280x720 preview gives 720x1280. This is skipped when no preview size is known yet.
    if (cameraSharedData.previewWidth > 0) {
      if (defaultRotation % 180 == 0) {
        cameraSharedData.targetWidth = cameraSharedData.previewHeight;
        cameraSharedData.targetHeight = cameraSharedData.previewWidth;
      } else {
        cameraSharedData.targetWidth = cameraSharedData.previewWidth;
        cameraSharedData.targetHeight = cameraSharedData.previewHeight;
      }
    }

    // In landscape, defaultRotation 270 and preview degrees 90 give (270+90+270)%360 = 270 for the
    // front camera and (270+90+90)%360 = 90 for the back. In portrait, rotation is the preview
    // degrees.
    if (frontCamera) {

      if (defaultRotation != 0) {
        if(!streamerConfig.getDefaultLandscape()) {
          rotation = (defaultRotation + cameraSharedData.previewDegrees + 180) % 360;
        } else {
          rotation = (defaultRotation + cameraSharedData.previewDegrees + 270) % 360;
        }
      } else {
        rotation = cameraSharedData.previewDegrees;
      }

    } else {

      if (defaultRotation != 0) {
        if(!streamerConfig.getDefaultLandscape()) {
          rotation = (defaultRotation + cameraSharedData.previewDegrees) % 360;
        } else {
          rotation = (defaultRotation + cameraSharedData.previewDegrees + 90) % 360;
        }
      } else {
        rotation = cameraSharedData.previewDegrees;
      }
      
    }
    
    // clear queued frames
    frameQueue.clearFrames();
    audioBuffer.clear();

    // The encode threads start before the pusher so their handlers exist when frames and buffers
    // arrive. startTime is taken after the pusher start, and streaming is set last.
    startAudioEncodeThread();
    startEncodeThread();
    startFFStreamer();
    
    startTime = System.currentTimeMillis();
    
    droppedFrames = 0;
    
    streaming = true;
  }

  public void setSlightBeauty(boolean enable) {
    if (streamer != null) {
      streamer.setIsSlightBeauty(enable);
    }
  }
  
  /**
   * Teardown of the pusher and worker threads runs on the encode thread, after any frames already
   * queued to it.
   */
  public void stopStreaming() {
    
    // stop audio record
    releaseAudioRecord();
    streaming = false;

    if (encodeHandler != null) {
      encodeHandler.obtainMessage(VideoEncodeHandler.MSG_RELEASE_STREAMER).sendToTarget();
    }

    pcmPlayer.stop();
  }
  

  public void setFrontCamera(boolean frontCamera) {
    this.frontCamera = frontCamera;
  }
  
  /**
   * Frees the native memory of any queued frames.
   */
  public void release() {
    
    frameQueue.clearFrames();
    audioBuffer.clear();
    pcmPlayer.release();
    
    if (audioThread  != null) {
      audioThread.quit();
    }
  }

  public void setReverbEnabled(boolean enable) {
    this.reverbEnabled = enable;
  }

  public int getUploadedKBytes() {
    if (streamer != null) {
      return streamer.getUploadedKBytes();
    } else {
      return 0;
    }
  }

  /**
   * Native drop count plus the frames dropped here when the queue stayed full.
   */
  public int getDroppedFrameCount() {
    if (streamer != null) {
      return streamer.getDroppedFrameCount() + droppedFrames;
    } else {
      return 0;
    }
  }

  public int getDnsParseTime() {
    if (streamer != null) {
      return streamer.getDnsParseTime();
    } else {
      return 0;
    }
  }

  public int getConnectTime() {
    if (streamer != null) {
      return streamer.getConnectTime();
    } else {
      return 0;
    }
  }
  
  public float getCurrentBitrate() {
    if (streamer != null) {
      return streamer.getCurrentBitrate();
    } else {
      return 0;
    }
  }
  
  public boolean isFrontCamera() {
    return frontCamera;
  }

  /**
   * Every frame goes to the preview listener. While streaming, the frame is copied into a
   * native-backed VideoFrame with a startTime-relative timestamp and offered to the single-slot
   * queue.
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    long timeMillis = System.currentTimeMillis() - startTime;

    if (previewFrameListener != null) {
      previewFrameListener.onPreviewFrame(data, cameraSharedData.previewWidth,
              cameraSharedData.previewHeight, streaming);
    }

    if (streaming) {      
      VideoFrame vf = new VideoFrame();
      vf.copyImage(data, timeMillis, cameraSharedData.previewWidth,
              cameraSharedData.previewHeight, 26, rotation);

      // If the slot is still full after 10 ms, the frame is counted and freed; otherwise one
      // MSG_SEND_VIDEO_FRAME is posted.
      if (!frameQueue.offerFrame(vf)) {
        // drop frame
        ++droppedFrames;
        vf.releaseNativeAllocation();
      } else if (encodeThread != null) {
        // let encode thread to process frame queue
        encodeHandler.obtainMessage(VideoEncodeHandler.MSG_SEND_VIDEO_FRAME)
                .sendToTarget();
      }

    }
  }

  public int getActualWidth() {
    return streamer != null ? streamer.getActualWidth() : 0;
  }

  public int getActualHeight() {
    return streamer != null ? streamer.getActualHeight() : 0;
  }
}
