/*
 * Adapts a hardware streaming engine (StreamerCore) to the Streamer interface and also drives a
 * picture-in-picture media player. setConfig creates the StreamerCore, and many methods
 * dereference it without a null check, so they throw NullPointerException until setConfig has run.
 * Pause, resume, destroy, start and stop are queued as tasks on one single-thread executor, so
 * they run off the caller's thread in the order they were submitted. Mute, volume, ear monitoring
 * and the audio listeners are kept in fields and pushed to the recorder when setConfig or
 * startStream runs. For the player, setPipPlayer installs the prepared listener, startPlayer
 * prepares it, and onVideoTextureAvailable hands its video texture to the recorder.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.ralviria.recordlib.service.hardware.StreamerCore;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.streamer.DummySurfaceListener;
import com.ralviria.recordlib.service.streamer.EncoderControl;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.camera.CameraManager;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KSYHardwareStreamer implements Streamer,
        DummySurfaceListener, KSYMediaPlayer.OnVideoTextureListener {
    private static final String TAG = "KSYHardwareStreamer";
    private Context mActivity;
    private boolean isOpenFlash = false;
    private boolean mDefaultFront = false;

    /**
     * Cleared in the constructor and in onDestroy.
     */
    boolean mStartedBefore = false;

    KSYMediaPlayer mKsyMediaPlayer;
    /**
     * Runs every queued lifecycle and stream task one at a time; once onDestroy shuts it down,
     * further submits are rejected and land in the callers' catch blocks.
     */
    private ExecutorService mRecorderService = Executors.newSingleThreadExecutor();
    /**
     * Shared by startStream and stopStream, so a start and a stop within one second of each other
     * also hit the one-second guard.
     */
    private long lastShootClickTime = 0;

    /**
     * Volatile so that a write made on another thread, such as the executor's, is seen by the
     * guards in startStream and stopStream.
     */
    volatile boolean mRecording = false;
    private boolean mPaused;

    private boolean mMuteAudio = false;
    private float mVoiceVolume = 1.0f;
    private boolean mEnableEarMirror = false;
    private boolean playerStarted = false;
    private GLSurfaceView mCameraPreview;

    private OnAudioRawDataListener mNsListener;
    private OnBgmMixerListener mBgmMixerListener;
    private OnPipMixerListener mPipMixerListener;

    StreamerCore mRecorder;
    KSYStreamerConfig mConfig;
    public OnStatusListener mOnErrorListener;

    public KSYHardwareStreamer(Context context) {
        mActivity = context;
        mStartedBefore = false;
    }

    @Override
    public void onPause() {
        try {
            mRecorderService.submit(new HardwarePauseTask(this));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onResume() {

        // With no recorder there is nothing to resume, but the orientation below is refreshed
        // either way.
        if (mRecorder != null) {
            try {
                mRecorderService.submit(new ResumeTask(this));
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            }

        }

        if (mActivity != null) {

            CameraSharedData.activityOrientation = CameraManager.getActivityOrientation(mActivity);
        } else {
            Log.e(TAG, "mActivity=null may get incorrect preview image.");
        }
    }

    @Override
    public void onDestroy() {
        mStartedBefore = false;
        try {
            mRecorderService.submit(new DestroyTask(this));
            // shutdown still lets the queued DestroyTask run but refuses new tasks.
            mRecorderService.shutdown();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onDummySurfaceCreated() {
        // Starts playback once the dummy surface exists; with no player set this does nothing.
        if (mKsyMediaPlayer != null) {
            mKsyMediaPlayer.start();
        }
    }

    @Override
    public int getUploadedKBytes() {
        // Returns the recorder's sent-frame count, or 0 before setConfig.
        if (mRecorder == null) return 0;
        else return mRecorder.getSentFrames();
    }

    @Override
    public float getCurrentBitrate() {
        return mRecorder == null ? 0 : mRecorder.getBufferLevel();
    }

    @Override
    public int getDnsParseTime() {
        // Returns the recorder's audio frame count, or 0 when no recorder exists.
        return mRecorder == null ? 0 : mRecorder.getAudioFrames();
    }

    @Override
    public int getConnectTime() {
        // Returns the recorder's video frame count, or 0 when no recorder exists.
        return mRecorder == null ? 0 : mRecorder.getVideoFrames();
    }

    @Override
    public int getDroppedFrameCount() {
        return mRecorder == null ? 0 : mRecorder.getDroppedFrames();
    }

    @Override
    public String getRtmpHostIP() {
        // Returns the recorder's stream URL, or an empty string before setConfig.
        return mRecorder == null ? "" : mRecorder.getStreamUrl();
    }

    @Override
    public long getEncodedFrames() {
        // Returns the recorder's elapsed time.
        return mRecorder == null ? 0 : mRecorder.getElapsedTime();
    }

    @Override
    public int getActualWidth() {
        // Returns the recorder's network delay.
        return mRecorder != null ? mRecorder.getNetworkDelay() : 0;
    }

    @Override
    public int getActualHeight() {
        // Returns the recorder's cache size.
        return mRecorder != null ? mRecorder.getCacheSize() : 0;
    }

    @Override
    public void enableDebugLog(boolean enable) {

    }

    @Override
    public void updateUrl(String url) {
        // Writes into the config object that setConfig stored, so it needs setConfig to have run
        // first.
        mConfig.setUrl(url);
    }

    @Override
    public boolean isTorchSupported() {
        // Reports whether the recorder's camera is open.
        return mRecorder != null ? mRecorder.isCameraOpened() : false;
    }

    @Override
    public boolean toggleTorch(boolean on) {
        // Forwards the flag to the recorder's switchCamera and returns its result.
        return mRecorder != null ? mRecorder.switchCamera(on) : false;
    }

    @Override
    public boolean isFrontCamera() {
        return CameraSharedData.isFrontCamera;
    }

    @Override
    public void switchCamera() {
        // Calls resume on the recorder, which must already exist.
        mRecorder.resume();
    }

    /**
     * 设置水印
     *
     * @param logoPath 图片路径
     * @param x        起始X坐标对于整个屏幕的ratio
     * @param y        起始Y坐标对于整个屏幕的ratio
     * @param w        水印的宽度对于整个屏幕宽度的ratio
     * @param h        水印的高度对于整个屏幕高度的ratio
     * @param alpha    alpha通道
     */
    @Override
    public void setWaterMarkLogo(String logoPath, float x, float y, float w, float h, float alpha) {
        // The bitmap is loaded even when no recorder exists, and a failed load passes null on to
        // the recorder.
        Bitmap bitmap = loadBitmap(mActivity, logoPath);
        if (mRecorder != null) {
            mRecorder.setWatermarkRectAndAlpha(bitmap, x, y, w, h, alpha);
        }
    }

    /**
     * 设置水印
     *
     * @param bitmap
     */
    @Override
    public void setWaterMarkTime(Bitmap bitmap, float x, float y, float w, float h) {
        if (mRecorder != null) {
            mRecorder.setWatermarkRect(bitmap, x, y, w, h);
        }
    }


    /**
     * <p>逻辑：正在推流时停止推流并返回false；否则把已设置的listener和音频参数交给mRecorder后异步开始推流</p>
     *
     * @return 是否开始推流
     */
    @Override
    public boolean startStream() {

        long tm = System.currentTimeMillis();
        // One-second debounce: if the last click was at 5000 ms, a call at 5600 returns false and
        // leaves the timestamp alone, while a call at 6000 goes on.
        if (tm - lastShootClickTime < 1000) return false;
        if (mRecording) {
            // A call made while recording acts as a toggle: stopStream runs its own checks and
            // moves the timestamp, and this call reports false.
            stopStream();
            return false;
        }
        lastShootClickTime = tm;

        // Listeners and audio flags set before the recorder existed reach it here, just before the
        // start task is queued.
        mRecorder.setAudioRawDataListener(mNsListener);
        mRecorder.setBgmMixerListener(mBgmMixerListener);
        mRecorder.setPipMixerListener(mPipMixerListener);
        mRecorder.setAudioPaused(mMuteAudio);
        mRecorder.setAudioMonitor(mEnableEarMirror);

        try {
            // A rejected submission is swallowed, and true is still returned.
            mRecorderService.submit(new HardwareStartStreamTask(this));
        } catch (Exception e) {

        }

        return true;

    }

    public boolean stopStream() {
        return stopStream(false);
    }

    /**
     * @param discard 为true时忽略点击间隔和推流状态，强制停止推流
     */
    @Override
    public boolean stopStream(boolean discard) {

        long tm = System.currentTimeMillis();
        // With discard set, both guards are skipped. For example, stopStream(true) called 200 ms
        // after a start still queues the stop.
        if (!discard && tm - lastShootClickTime < 1000) return false;
        if (!discard && !mRecording) return false;


        lastShootClickTime = tm;

        try {
            mRecorderService.submit(new HardwareStopStreamTask(this));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
        return true;
    }


    /**
     * 设置滤镜
     */
    @Override
    public void setBeautyFilter(KSYImageFilter filter, int idx) {
        if (mRecorder != null) {
            mRecorder.addFilter(filter, idx);
        }
    }

    @Override
    public void setBeautyFilter(KSYImageFilter filter) {
        if (mRecorder != null) {
            mRecorder.setFilter(filter);
        }
    }

    @Override
    public void setBeautyFilter(int level) {
        if (mRecorder != null) {
            mRecorder.setBeautyLevel(level);
        }
    }


    @Override
    public void setPipTopLeftX(float x) {
        if (mRecorder != null) {
            mRecorder.setSmoothLevel(x);
        }
    }

    @Override
    public void setPipTopLeftY(float x) {
        if (mRecorder != null) {
            mRecorder.setWhitenLevel(x);
        }
    }

    @Override
    public void setPipWidth(float x) {
        if (mRecorder != null) {
            mRecorder.setRuddyLevel(x);
        }
    }

    @Override
    public void setPipHeight(float x) {
        if (mRecorder != null) {
            mRecorder.setSharpenLevel(x);
        }
    }

    @Override
    public void showPipBitmap(Bitmap bitmap, float x, float y, float width, float height) {
        if (mRecorder != null) {
            mRecorder.enableWatermarkFilter(bitmap, x, y, width, height);
        }
    }

    @Override
    public void hidePipBitmap() {
        if (mRecorder != null) {
            mRecorder.reset();
        }
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
        if (mRecorder != null) {
            mRecorder.setWatermark(bitmap);
        }
    }

    @Override
    public void hideBitmap() {
        if (mRecorder != null) {
            mRecorder.onPause();
        }
    }

    @Override
    public void setConfig(KSYStreamerConfig config) {
        mConfig = config;
        // Each call builds a new StreamerCore. The sample rate is always forced to 44100 Hz,
        // whatever the config held. If the constructor throws IOException, it is logged and
        // rethrown as an IllegalStateException.
        mDefaultFront = config.getDefaultFront() ? true : false;
        try {
            mConfig.setSampleAudioRateInHz(44100);
            mRecorder = new StreamerCore(mConfig);
            // The recorder holds this streamer only through a weak reference, so that reference
            // alone does not keep the streamer reachable.
            mRecorder.setMuxerSource(new WeakReference<Streamer>(KSYHardwareStreamer.this));
            // May pass null if setOnStatusListener has not been called yet; setOnStatusListener
            // pushes the listener to whatever recorder exists when it is called.
            mRecorder.setStatusListener(mOnErrorListener);
            mRecorder.setAudioVolume(mVoiceVolume);

            // The shared front-camera flag starts from the config, and isFrontCamera reads it
            // back.
            CameraSharedData.isFrontCamera = mConfig.getDefaultFront();
        } catch (IOException e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            throw new IllegalStateException("Failed to create recorder", e);
        }


    }

    @Override
    public void setDisplayPreview(GLSurfaceView camera) {
        mCameraPreview = camera;
        // Needs setConfig first.
        mRecorder.setPreviewView(mCameraPreview);
    }


    @Override
    public void setOnStatusListener(OnStatusListener l) {
        mOnErrorListener = l;
        if (mRecorder != null) {
            mRecorder.setStatusListener(mOnErrorListener);
        }
    }

    @Override
    public OnStatusListener getOnStatusListener() {
        return mOnErrorListener;
    }

    @Override
    public void setMuteAudio(boolean mute) {
        mMuteAudio = mute;
        // The stored flag is also reapplied in startStream, so a mute set before setConfig still
        // takes effect once streaming starts.
        if (mRecorder != null) mRecorder.setAudioPaused(mute);
    }

    @Override
    public void setVoiceVolume(float volume) {
        mVoiceVolume = volume;
        // The volume reaches a recorder that exists at call time, and setConfig passes the stored
        // value to a recorder it creates later.
        if (mRecorder != null) mRecorder.setAudioVolume(mVoiceVolume);
    }

    @Override
    public void setEnableEarMirror(boolean isEnable) {
        mEnableEarMirror = isEnable;
        if (mRecorder != null) mRecorder.setAudioMonitor(mEnableEarMirror);
    }

    public void adjustVideoBitrate(int videoKBitrate) {
        // Passes the value to the recorder's setVideoFps.
        mRecorder.setVideoFps(videoKBitrate);
    }

    @Override
    public void setLogInterval(int logInterval) {
        // Passes the value to the recorder's setMuxerParam.
        mRecorder.setMuxerParam(logInterval);
    }

    @Override
    public void setInitDoneCallbackEnable(boolean enable) {
        if (mRecorder != null) {
            // Forwards the flag to the recorder's setTorch.
            mRecorder.setTorch(enable);
        }
    }

    @Override
    public void setIsSlightBeauty(boolean flag) {

    }

    @Override
    public void setEnableCameraMirror(boolean isEnable) {

    }


    @Override
    public void setOnAudioRawDataListener(OnAudioRawDataListener listener) {
        // Only stored here; startStream gives it to the recorder.
        mNsListener = listener;
    }

    @Override
    public void setPipPlayer(KSYMediaPlayer player) {
        mKsyMediaPlayer = player;
        // mOnPreparedListener is a field initializer, so it is already built by the time this
        // runs; a null player throws here.
        mKsyMediaPlayer.setOnPreparedListener(mOnPreparedListener);
    }

    @Override
    public KSYStreamerConfig getConfig() {
        return mConfig;
    }

    public void onStreamerConnected(boolean b) {
        // Forwards the flag to the recorder's setMuted.
        mRecorder.setMuted(b);
    }

    @Override
    public void startPlayer(String url) {
        // Does nothing until setPipPlayer has supplied a player.
        if (mKsyMediaPlayer != null) {
            try {
                mKsyMediaPlayer.setDataSource(url);
                if (mRecorder != null) {
                    // The player's raw video goes to the recorder only if a recorder exists at
                    // this moment; otherwise it is not connected.
                    mKsyMediaPlayer.setVideoRawDataListener(mRecorder);
                }
                // player option category, RV32 overlay format
                mKsyMediaPlayer.setOption(4, "overlay-format", 842225234L);
                // Any exception from the data source or prepare is logged, and the player stays
                // unprepared.
                mKsyMediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void stopPlayer() {
        // Disables the recorder's filter and does not touch the player.
        mRecorder.disableFilter();
    }

    @Override
    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        if (mRecorder != null) {
            mRecorder.setPreviewFrameListener(listener);
        }
    }

    @Override
    public void setOnBgmMixerListener(OnBgmMixerListener listener) {
        mBgmMixerListener = listener;
        if (mRecorder != null) {
            mRecorder.setBgmMixerListener(mBgmMixerListener);
        }
    }

    @Override
    public void setOnPipMixerListener(OnPipMixerListener listener) {
        mPipMixerListener = listener;
        if (mRecorder != null) {
            mRecorder.setPipMixerListener(mPipMixerListener);
        }
    }

    @Override
    public void setReverbLevel(int reverbLevel) {
        if (mRecorder != null) mRecorder.setReverbLevel(reverbLevel);
    }

    @Override
    public void setEnableReverb(boolean isEnable) {
        if (mRecorder != null) mRecorder.setReverbEnabled(isEnable);
    }

    @Override
    public CameraProxy getCameraProxy() {
        return mRecorder.getCameraEncoder();
    }

    /**
     * Built during construction and bound to this streamer; setPipPlayer registers it on the
     * player.
     */
    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new PreparedListener(this);

    public void setSurfaceTextureListener(EncoderControl listener) {
        // Ignored when no recorder exists, so it must be called after setConfig to have any
        // effect.
        if (mRecorder != null) {
            mRecorder.setCameraListener(listener);
        }
    }

    public Bitmap loadBitmap(Context context, String filePath) {
        InputStream is = null;
        Bitmap bitmap = null;

        try {
            // The path is first tried as a file on disk, and the app's assets are the fallback.
            bitmap = BitmapFactory.decodeFile(filePath);

            if (null != bitmap) {
                return bitmap;
            }

            // With no context the assets cannot be reached, so a missing file yields null.
            if (null == context) {
                return null;
            }

            // fall back to the app's assets
            is = context.getAssets().open(filePath);
            bitmap = BitmapFactory.decodeStream(is);
            return bitmap;
        } catch (Exception e) {
            // Any failure, including an asset that is not found, yields null rather than an
            // exception.
            return null;
        } finally {
            // Closes the asset stream on every path once it has been opened.
            if (null != is) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onVideoTextureAvailable(IMediaPlayer mp, SurfaceTexture surfaceTexture, int tex_id) {
        // Hands the player's texture and its current video size to the recorder, which must
        // already exist.
        mRecorder.setPreviewTexture(surfaceTexture, tex_id,
                mp.getVideoWidth(), mp.getVideoHeight());
    }
}
