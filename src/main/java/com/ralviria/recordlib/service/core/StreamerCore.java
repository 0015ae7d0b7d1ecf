/*
 * Drives a camera preview and live stream: opens and configures the camera, renders the preview
 * through a GL view and filter chain, and feeds frames to a RecordStreamer rebuilt on every start.
 * Work spans three threads: CameraHandler on camera_setup_thread opens and switches cameras, a
 * single-thread executor runs start, stop, pause, destroy and setup tasks, and MessageHandler
 * reports results on the thread that built the object. Camera facts reach each streamer through a
 * shared CameraSharedData. setConfig must precede setDisplayPreview, and camera setup waits until
 * the preview surface exists.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.ralviria.recordlib.service.hardware.orientation.CameraOrientation;
import com.ralviria.recordlib.service.hardware.ksyfilter.FilterChain;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.streamer.EncoderControl;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.RecordStreamer;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.camera.CameraCallback;
import com.ralviria.recordlib.service.streamer.camera.CameraDisabledException;
import com.ralviria.recordlib.service.streamer.camera.CameraHardwareException;
import com.ralviria.recordlib.service.streamer.camera.CameraIdFinder;
import com.ralviria.recordlib.service.streamer.camera.CameraManager;
import com.ralviria.recordlib.service.streamer.camera.CameraParams;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.camera.wrapper.CameraWrapper;
import com.ralviria.recordlib.service.streamer.preview.PreviewRenderer;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ksyun.media.player.KSYMediaPlayer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the SurfaceHolder callback for the GL preview view and as the camera's preview-frame
 * callback, so surface lifecycle events and raw frames both arrive here.
 */
public class StreamerCore implements SurfaceHolder.Callback, Streamer, Camera.PreviewCallback {
    private static final String TAG = "QYRecordClient";

    /**
     * The state gates stopPreview: camera.stopPreview is called only when the state is not
     * STATE_INIT, and stopPreview always returns the state to STATE_INIT.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_PREVIEW = 1;

    /**
     * MSG_SWITCH_CAMERA and MSG_SETUP_PREVIEW_START are dispatched by CameraHandler on the camera
     * thread; the other codes are posted to the main-thread MessageHandler.
     */
    static final int MSG_START_PREVIEW = 1;
    static final int MSG_PLAY_CAMERA_SHUTTER = 2;
    static final int MSG_ORIENTATION_CHANGED = 4;
    static final int MSG_SWITCH_CAMERA = 5;
    static final int MSG_CAMERA_OPEN_DONE = 6;
    static final int MSG_SETUP_PARAMETERS_DONE = 7;
    static final int MSG_SETUP_PREVIEW_DONE = 8;
    static final int MSG_SETUP_PREVIEW_FAILED = 9;
    static final int MSG_SETUP_PREVIEW_NO_PERMISSION = 10;
    static final int MSG_INIT_DONE = 11;
    static final int MSG_SETUP_PREVIEW_START = 100;

    // Flags for applyPreviewSettings
    private static final int APPLY_UPDATE_FLASH = 0;
    /**
     * Bit flags tested with &: FOCUS is bit 0 and FPS is bit 1, ALL (-1) has every bit set, and
     * FLASH is 0, so it passes neither test and only resends the parameters.
     */
    private static final int APPLY_UPDATE_FOCUS = 1;
    private static final int APPLY_UPDATE_FPS = 2;
    private static final int APPLY_UPDATE_ALL = -1;

    public OnStatusListener statusListener;
    /**
     * Replaced with a new instance on every startStream and null before the first start, so the
     * forwarding methods check it before use.
     */
    RecordStreamer streamer;
    EncoderControl encoderControl;
    /**
     * Built in the constructor; setDisplayPreview adds the preview renderer to it as a target, and
     * the beauty-filter setters change its filters.
     */
    FilterChain filterChain;
    PreviewRenderer previewRenderer;
    GLSurfaceView previewView;
    CameraWrapper camera;

    private int displayRotation;
    private int displayOrientation;
    /**
     * -1 until openCamera resolves it from preferFrontCamera; doSwitchCamera later flips it
     * between the back and front ids.
     */
    private int cameraId;
    /**
     * When true, the next preview frame posts MSG_INIT_DONE once and clears this flag.
     */
    private boolean initDoneCallbackEnabled;
    /**
     * Set by pauseCamera and cleared by openCamera; doSwitchCamera does nothing while it is set.
     */
    private boolean paused;
    /**
     * Failure flags set by the main handler and never cleared here; once either is set, openCamera
     * stops scheduling camera setup.
     */
    private boolean cameraDisabled;
    private boolean cameraHardwareError;
    private boolean preferFrontCamera;
    /**
     * These settings are cached so startStream can replay them onto each new RecordStreamer.
     */
    private boolean beautyEnabled;
    private boolean muteAudio;
    private boolean earMirrorEnabled;
    /**
     * Last torch state toggleTorch applied successfully; applyTorch restores it after each preview
     * setup.
     */
    private boolean torchOn ;

    private int reserved;
    private int state;
    private int displayWidth;
    private int displayHeight;
    /**
     * Defaults to 9999 and is replayed onto each new streamer.
     */
    private int logInterval;

    /**
     * Wall-clock millis of the last accepted start or stop; toggles within 1000 ms of it are
     * rejected.
     */
    private long lastToggleTime;
    
    /**
     * Watermark settings from setWaterMarkLogo, kept so startStream can reload the bitmap and
     * apply it to each new streamer.
     */
    private float waterMarkX;
    private float waterMarkY;
    private float waterMarkHeight;
    private float waterMarkWidth;
    private float waterMarkAlpha;
    private float voiceVolume;
    
    private String waterMarkPath;
    
    private volatile SurfaceHolder surfaceHolder = null;
    /**
     * Opened by surfaceCreated; setupCamera blocks on it on the camera thread. Nothing in this
     * class closes it, so once it is open, later setups pass straight through.
     */
    ConditionVariable surfaceReady;
    /**
     * Camera facts (id, facing, preview size and degrees, display size) shared with each
     * RecordStreamer built in startStream.
     */
    private CameraSharedData sharedData;
    /**
     * Working copy of the open camera's parameters, edited in place and pushed with setParameters;
     * null until a camera has been opened.
     */
    private Camera.Parameters cameraParameters;

    private OnBgmMixerListener bgmMixerListener;
    private OnAudioRawDataListener audioRawDataListener;
    private OnPipMixerListener pipMixerListener;
    private OnPreviewFrameListener previewFrameListener;
    /**
     * Registered as the camera's error callback in configurePreview and removed again in
     * releaseCamera.
     */
    private final CameraCallback cameraCallback;

    /**
     * cameraThread runs camera opening and switching through cameraHandler; the executor runs its
     * tasks one at a time; handler carries results back to the thread that constructed this
     * object.
     */
    HandlerThread cameraThread;
    Handler cameraHandler;
    ExecutorService executor;
    private final Handler handler;
    
    private Context context;
    private KSYStreamerConfig config;

    /**
     * Written by the start and stop tasks on the executor thread and read by callers on other
     * threads, hence volatile.
     */
    volatile boolean streaming;
    volatile boolean cameraActive;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs StreamerCore; camera-thread results are marshalled here before listeners and
     * views are touched.
     */
    private class MessageHandler extends Handler {
        private MessageHandler() {
        }

        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                // Preview is running: record the state, size the preview view to the screen, and
                // restore the torch if it was on before.
                case MSG_SETUP_PREVIEW_DONE:
                    setState(STATE_PREVIEW);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                            && camera != null && surfaceHolder != null) {
                        camera.attachPreviewDisplay(surfaceHolder);
                    }
                    updateDisplaySize();
                    applyTorch();
                    break;
                case MSG_SETUP_PREVIEW_FAILED:
                    cameraHardwareError = true;
                    if (statusListener != null) {
                        statusListener.onStatus(RecorderConstants.KSYVIDEO_OPEN_CAMERA_FAIL, 0, 0, null);
                    }
                    break;
                case MSG_SETUP_PREVIEW_NO_PERMISSION:
                    cameraDisabled = true;
                    if (statusListener != null) {
                        statusListener.onStatus(RecorderConstants.KSYVIDEO_CAMERA_DISABLED, 0, 0, null);
                    }
                    break;
                case MSG_START_PREVIEW:
                    startPreview();
                    break;
                case MSG_ORIENTATION_CHANGED:
                    // Skips the recompute when the display rotation has not actually changed.
                    if (CameraManager.getDisplayRotation(context) != displayRotation) {
                        updateOrientation();
                    }
                    break;
                case MSG_INIT_DONE:
                    if (statusListener != null) {
                        statusListener.onStatus(RecorderConstants.KSYVIDEO_INIT_DONE, 0, 0, null);
                    }
                    break;
            }
        }
    }
    @Override
    public boolean isFrontCamera() {
        return streamer != null && streamer.isFrontCamera();
    }

    // Decodes the image from a file path, falling back to the app's assets.
    public Bitmap loadBitmap(Context context, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Returns null when the file does not decode and either the context is null, the asset
        // cannot be opened or it does not decode.
        if(bitmap == null){
            if(context == null)
                return null;
            InputStream is = null;
            try {
                is = context.getAssets().open(path);
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                return null;
            } finally {
                // Close failures are swallowed so they cannot turn a decoded bitmap into a
                // failure.
                try {
                    if(is!= null){
                        is.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Non-forced stop, so it is still subject to the 1000 ms debounce and the streaming check in
     * stopStream.
     */
    public boolean requestStop() {
        return stopStream(false);
    }

    /**
     * Must run on a thread with a Looper, because the main-thread handler is created here; the
     * camera thread starts immediately, so cameraHandler is usable before any other call.
     */
    public StreamerCore(Context c) {
        this.surfaceReady = new ConditionVariable();
        this.sharedData = new CameraSharedData();
        this.state = STATE_INIT;
        this.torchOn = false;
        this.cameraId = -1;
        this.preferFrontCamera = false;
        this.initDoneCallbackEnabled = true;
        this.previewFrameListener = null;
        this.cameraCallback = new CameraCallback();
        this.handler = new MessageHandler();
        this.reserved = 0;
        this.displayWidth = 0;
        this.displayHeight = 0;
        this.lastToggleTime = 0;
        this.streaming = false;
        this.cameraActive = false;
        
        this.beautyEnabled= false;
        logInterval = 9999;
        this.muteAudio= false;
        this.voiceVolume = 1.0f;
        earMirrorEnabled = false;

        this.context = c;
        // Single thread, so start, stop, pause, destroy and setup tasks run in submission order
        // and never overlap.
        this.executor = Executors.newSingleThreadExecutor();
        this.filterChain = new FilterChain();
        this.cameraThread = new HandlerThread("camera_setup_thread", 5);
        this.cameraThread.start();
        this.cameraHandler = new CameraHandler(this, cameraThread.getLooper());
    }

    /**
     * Runs the parameter groups selected by the flags, then, if a camera is open, recomputes the
     * best preview size, records it in CameraSharedData and pushes the parameters. Example: with
     * APPLY_UPDATE_ALL (-1), -1 & 1 and -1 & 2 are both nonzero, so both steps run; with
     * APPLY_UPDATE_FLASH (0) both are skipped and only the flash mode already set on
     * cameraParameters is sent.
     */
    private void applyPreviewSettings(int applyFlags) {
        if ((applyFlags & APPLY_UPDATE_FOCUS) != 0) {
            CameraManager.applyDefaultParameters(cameraParameters);
        }
        if ((applyFlags & APPLY_UPDATE_FPS) != 0) {
            applyFpsRange();
        }
        if (camera != null) {
            Camera.Size previewSize = CameraManager.getBestPreviewSize(config, cameraParameters);
            CameraSharedData.previewHeight = previewSize.height;
            CameraSharedData.previewWidth = previewSize.width;
            CameraParams.updateFocusMode(this.cameraParameters);
            CameraParams.updateAntibanding(this.cameraParameters);
            CameraParams.updateWhiteBalance(this.cameraParameters);
            this.camera.setParameters(this.cameraParameters);
        }
    }

    private void setState(int state) {
        this.state = state;
        switch (this.state) {
        }
    }

    /**
     * Resolves the camera id once (front if preferred and present, otherwise back) and hands the
     * actual open to the camera thread; does nothing after a permission or hardware failure.
     */
    private void openCamera() {
        this.paused = false;
        this.cameraActive = false;
        if (!cameraHardwareError && !cameraDisabled) {
            if (cameraId < 0) {
                if (preferFrontCamera) {
                    cameraId = CameraIdFinder.getInstance().getFrontCameraId();
                    if (cameraId < 0) {
                        cameraId = CameraIdFinder.getInstance().getBackCameraId();
                        // No front camera: fall back to the back one and drop the preference so
                        // later opens do not retry front.
                        preferFrontCamera = false;
                    }
                } else {
                    cameraId = CameraIdFinder.getInstance().getBackCameraId();
                }
            }
            sharedData.cameraId = cameraId;
            if (cameraHandler != null) {
                // Drops any queued setup first so repeated resumes collapse into a single
                // setupCamera run.
                cameraHandler.removeMessages(MSG_SETUP_PREVIEW_START);
                cameraHandler.sendEmptyMessage(MSG_SETUP_PREVIEW_START);
            }
        }
    }

    /**
     * Runs on the executor through PauseTask, and also marks the core paused so camera switches
     * are ignored.
     */
    final void pauseCamera() {
        this.paused = true;
        // Queued camera-thread work is removed before the camera is released. cancelSetup also
        // sets STATE_PREVIEW, so when a camera exists the following cancelAutoFocus and
        // stopPreview calls reach it.
        cancelSetup();
        if (camera != null && state != STATE_INIT) {
            camera.cancelAutoFocus();
        }
        stopPreview();
        releaseCamera();
        // Purges pending main-thread results so no stale preview-done or failure message acts on
        // the released camera.
        this.handler.removeMessages(MSG_START_PREVIEW);
        this.handler.removeMessages(MSG_PLAY_CAMERA_SHUTTER);
        this.handler.removeMessages(MSG_ORIENTATION_CHANGED);
        this.handler.removeMessages(MSG_SWITCH_CAMERA);
        this.handler.removeMessages(MSG_CAMERA_OPEN_DONE);
        this.handler.removeMessages(MSG_SETUP_PARAMETERS_DONE);
        this.handler.removeMessages(MSG_SETUP_PREVIEW_DONE);
        this.handler.removeMessages(MSG_SETUP_PREVIEW_FAILED);
        this.handler.removeMessages(MSG_SETUP_PREVIEW_NO_PERMISSION);
    }

    /**
     * A null token makes removeCallbacksAndMessages clear every pending message and runnable on
     * the camera thread.
     */
    private void cancelSetup() {
        if (cameraHandler != null) {
            cameraHandler.removeCallbacksAndMessages(null);
            setState(STATE_PREVIEW);
        }
    }

    /**
     * Runs on the camera thread. If the current id is the back id, the front id is chosen,
     * otherwise the back id; with a target of -1, such as on a device without a front camera,
     * nothing changes.
     */
    final void doSwitchCamera() {
        if (!paused) {
            int newId;
            if (cameraId == CameraIdFinder.getInstance().getBackCameraId()) {
                newId = CameraIdFinder.getInstance().getFrontCameraId();
            } else {
                newId = CameraIdFinder.getInstance().getBackCameraId();
            }
            if (newId == -1)
                return;
            cameraId = newId;
            // Updates the shared facing and id before reopening so sharedData describes the new
            // camera when preview restarts.
            sharedData.isFrontCamera = cameraId == CameraIdFinder.getInstance().getFrontCameraId();
            sharedData.cameraId = cameraId;
            stopPreview();
            try {
                camera = CameraManager.openCamera(context, cameraId);
                setupCameraAsync();
                cameraParameters = camera.getParameters();
                if (cameraParameters == null) {
                    // A null parameter set is reported the same way as a permission denial.
                    throw new CameraDisabledException();
                }
            } catch (CameraHardwareException e) {
                handler.sendEmptyMessage(MSG_SETUP_PREVIEW_FAILED);
                return;
            } catch (CameraDisabledException e) {
                Log.e(TAG, "[doSwitchCamera]-------no camera permission");
                handler.sendEmptyMessage(MSG_SETUP_PREVIEW_NO_PERMISSION);
                return;
            } catch (Exception e){
                handler.sendEmptyMessage(MSG_SETUP_PREVIEW_FAILED);
                return;
            }
            // startPreview reconfigures orientation, parameters and frame buffer for the new
            // camera before starting it.
            startPreview();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                handler.sendEmptyMessage(MSG_CAMERA_OPEN_DONE);
            }
            // Tells an existing streamer the new facing.
            if(streamer != null){
                streamer.setCameraFacing(sharedData.isFrontCamera);
            }
        }
    }

    /**
     * Acts only when the torch was on, re-enabling it through toggleTorch on the current
     * parameters.
     */
    private void applyTorch() {
        if(torchOn)
            toggleTorch(torchOn);
    }

    /**
     * Starts one autofocus cycle only when CameraParams settled on the "auto" focus mode and a
     * camera is open.
     */
    private void setAutoFocus() {
        if (!TextUtils.isEmpty(CameraParams.focusMode) && CameraParams.focusMode.equals("auto") && camera != null) {
            camera.autoFocus(new FocusCallback(this));
        }
    }

    private void startPreview() {
        configurePreview();
        setState(STATE_PREVIEW);
    }

    /**
     * Brings up preview on the current camera in order: error callback, orientation, parameters,
     * display surface, frame callback, one frame buffer, then startPreview; if the buffer cannot
     * be allocated it returns before starting preview.
     */
    private void configurePreview() {
        if (camera == null) {
            return;
        }
        camera.setErrorCallback(this.cameraCallback);
        // A running preview is stopped first so the new parameters and preview size can be
        // applied.
        if (state != STATE_INIT) {
            stopPreview();
        }
        updateOrientation();
        applyPreviewSettings(APPLY_UPDATE_ALL);
        this.camera.setDisplayOrientation(displayOrientation);
        if (surfaceHolder != null) {
            camera.setPreviewDisplay(surfaceHolder);
        }
        camera.setPreviewCallback(this);
        if (this.cameraParameters != null) {
            Camera.Size previewSize = cameraParameters.getPreviewSize();
            // Example: a 1280x720 preview needs 1280 * 720 * 3 / 2 = 1,382,400 bytes.
            try {
                // NV21 frame: width * height * 3 / 2 bytes
                this.camera.addCallbackBuffer(new byte[((previewSize.height * previewSize.width) * 3) / 2]);
            } catch (Exception e) {
                return;
            } catch (OutOfMemoryError e2) {
                return;
            }
        }
        camera.startPreview();
        // Autofocus is only triggered for the back camera.
        if (cameraId == CameraIdFinder.getInstance().getBackCameraId())
            setAutoFocus();
    }

    /**
     * Always leaves the state at STATE_INIT, even when no camera is open.
     */
    private void stopPreview() {
        if (camera != null && state != STATE_INIT) {
            camera.stopPreview();
        }
        setState(STATE_INIT);
    }

    /**
     * Detaches every callback before handing the camera back through CameraIdFinder, so no frame,
     * zoom or error callback reaches this object after release.
     */
    private void releaseCamera() {
        if (camera != null) {
            this.camera.setPreviewCallback((Camera.PreviewCallback) null);
            camera.setZoomChangeListener((Camera.OnZoomChangeListener) null);
            camera.setErrorCallback((Camera.ErrorCallback) null);
            CameraIdFinder.getInstance().releaseCamera();
            this.camera = null;
            setState(STATE_INIT);
            this.cameraActive = false;
        }
    }

    /**
     * Derives the display orientation from the current screen rotation and camera id, then the
     * preview degrees from that orientation, and publishes both in sharedData.
     */
    private void updateOrientation() {
        this.displayRotation = CameraManager.getDisplayRotation(this.context);
        this.displayOrientation = CameraOrientation.getDisplayOrientation(this.displayRotation, this.cameraId);
        this.sharedData.previewDegrees = CameraOrientation.getPreviewDegrees(this.displayOrientation, this.cameraId);
        this.sharedData.displayOrientationForCamera = this.displayOrientation;
    }

    private void applyFpsRange() {
        if (cameraParameters != null) {
            List<int[]> ranges = null;
            try {
                ranges = cameraParameters.getSupportedPreviewFpsRange();
            } catch (Exception e) {
            }
            int[] supportedFps = CameraManager.getBestFpsRange(ranges);
            // Camera fps ranges are scaled by 1000, so a 15 fps config becomes 15000.
            int targetFps = this.config.getFrameRate() * 1000;
            if (supportedFps != null) {
                // Example: a best range of [24000, 30000] does not contain 15000, so the camera is
                // pinned at 30000; a best range of [15000, 30000] contains it, so it is pinned at
                // 15000.
                if (supportedFps[1] < targetFps || supportedFps[0] > targetFps) {
                    cameraParameters.setPreviewFpsRange(supportedFps[1], supportedFps[1]);
                } else {
                    cameraParameters.setPreviewFpsRange(targetFps, targetFps);
                }
            }
            Camera.Size previewSize = CameraManager.getBestPreviewSize(config, cameraParameters);
            try {
                this.sharedData.previewWidth = previewSize.width;
                this.sharedData.previewHeight = previewSize.height;
                CameraParams.updateFocusMode(cameraParameters);
                CameraParams.updateAntibanding(cameraParameters);
                CameraParams.updateWhiteBalance(cameraParameters);
            } catch (Exception e2) {
            }
            // Fall back to the full supported range if the camera rejects the chosen one
            if (!this.camera.trySetParameters(cameraParameters)) {
                cameraParameters.setPreviewFpsRange(supportedFps[0], supportedFps[1]);
                this.camera.trySetParameters(cameraParameters);
            }
            // Re-read so the cached parameters reflect what the camera actually accepted.
            this.cameraParameters = this.camera.getParameters();
        }
    }

    /**
     * Needs setDisplayPreview to have run. It sizes the GL view to the full screen in pixels;
     * sharedData takes getWidth/getHeight, which report the view's last completed layout.
     */
    private void updateDisplaySize() {
        if (cameraParameters == null || cameraParameters.getPreviewSize() == null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
        previewView.setLayoutParams(lp);
        previewView.invalidate();
        sharedData.displayWidth = previewView.getWidth();
        sharedData.displayHeight = previewView.getHeight();
    }

    /**
     * Queues a CameraSetupTask on the executor; each caller opens the camera itself before calling
     * this.
     */
    private void setupCameraAsync() {
        submitSetup();
    }

    /**
     * Runs on the camera thread through MSG_SETUP_PREVIEW_START. It opens the camera, waits for
     * the preview surface, applies parameters and starts preview, then posts done and an
     * orientation check to the main thread. A CameraDisabledException posts
     * MSG_SETUP_PREVIEW_NO_PERMISSION and any other failure posts MSG_SETUP_PREVIEW_FAILED, which
     * the main handler turns into a flag and a status callback.
     */
    void setupCamera() {
        try {
            camera = CameraManager.openCamera(context, cameraId);
            setupCameraAsync();
            cameraParameters = camera.getParameters();
            // Blocks the camera thread, not the caller, until surfaceCreated opens the condition.
            surfaceReady.block();
            applyPreviewSettings(APPLY_UPDATE_ALL);
            this.handler.sendEmptyMessage(MSG_SETUP_PARAMETERS_DONE);
            configurePreview();
            this.handler.sendEmptyMessage(MSG_SETUP_PREVIEW_DONE);
            this.handler.sendEmptyMessage(MSG_ORIENTATION_CHANGED);
        } catch (CameraHardwareException e) {
            this.handler.sendEmptyMessage(MSG_SETUP_PREVIEW_FAILED);
        } catch (CameraDisabledException e2) {
            Log.e(TAG, "[setupCamera]-------no camera permission");
            this.handler.sendEmptyMessage(MSG_SETUP_PREVIEW_NO_PERMISSION);
        } catch (Exception exp) {
            this.handler.sendEmptyMessage(MSG_SETUP_PREVIEW_FAILED);
        }
    }

    public void submitSetup() {
        this.executor.submit(new CameraSetupTask(this));
    }

    @Override
    public void enableDebugLog(boolean enable) {
        if(streamer != null)
        streamer.setNativeLogEnabled(enable);
    }

    /**
     * Stream metrics come from the current RecordStreamer and read as 0 or null before the first
     * startStream.
     */
    @Override
    public int getActualHeight() {
        return streamer != null ? streamer.getActualHeight() : 0;
    }

    @Override
    public int getActualWidth() {
        return streamer != null ? streamer.getActualWidth() : 0;
    }

    @Override
    public CameraProxy getCameraProxy() {
        // Null while no camera is open, for example after pauseCamera released it.
        return this.camera;
    }

    @Override
    public KSYStreamerConfig getConfig() {
        return this.config;
    }

    @Override
    public int getConnectTime() {
        return streamer != null ? streamer.getConnectTime() : 0;
    }

    @Override
    public float getCurrentBitrate() {
        return streamer != null ? streamer.getCurrentBitrate() : 0f;
    }

    @Override
    public int getDnsParseTime() {
        return streamer != null ? streamer.getDnsParseTime() : 0;
    }

    @Override
    public int getDroppedFrameCount() {
        return streamer != null ? streamer.getDroppedFrameCount() : 0;
    }

    @Override
    public long getEncodedFrames() {
        return streamer != null ? streamer.getEncodedFrames() : 0;
    }

    @Override
    public OnStatusListener getOnStatusListener() {
        return statusListener;
    }

    @Override
    public String getRtmpHostIP() {
        return streamer != null ? streamer.getRtmpHostIP() : null;
    }

    @Override
    public int getUploadedKBytes() {
        return streamer != null ? streamer.getUploadedKBytes() : 0;
    }

    @Override
    public void hideBitmap() {
    }

    @Override
    public void hidePipBitmap() {
    }

    /**
     * True only when the cached parameters list "torch" among their flash modes; false before any
     * camera has been opened.
     */
    @Override
    public boolean isTorchSupported() {
        if (cameraParameters == null)
            return false;
        List<String> list = cameraParameters.getSupportedFlashModes();
        if (list == null || list.size() == 0 || !list.contains("torch")) {
            return false;
        }
        return true;
    }

    /**
     * DestroyTask queues behind any pending executor work; quitting the camera thread discards its
     * queued messages, so setups that have not started never run.
     */
    @Override
    public void onDestroy() {
        try {
            this.executor.submit(new DestroyTask(this));
            if (cameraThread != null) {
                cameraThread.quit();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }

    }

    /**
     * Pausing runs on the executor, so it cannot overlap a start or stop task.
     */
    @Override
    public void onPause() {
        try {
            this.executor.submit(new PauseTask(this));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Forwards each camera frame to the current streamer, if there is one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(streamer != null){
            streamer.onPreviewFrame(data, camera);
        }
        if (this.camera != null) {
            // Returning the buffer lets the camera reuse it for a later frame.
            this.camera.addCallbackBuffer(data);
        }
        if (this.initDoneCallbackEnabled) {
            // Fires at most once per enable, because the flag is cleared right after posting.
            this.handler.obtainMessage(MSG_INIT_DONE).sendToTarget();
            this.initDoneCallbackEnabled = false;
        }
    }

    /**
     * Camera opening is asynchronous, so updateDisplaySize here uses whatever parameters are
     * already cached and returns early if there are none.
     */
    @Override
    public void onResume() {
        openCamera();
        if (streamer != null) {
            streamer.startAudioCapture();
        }
        updateDisplaySize();
    }

    /**
     * Only FILTER_BEAUTY_DENOISE enables beauty; any other value sets the chain's beauty mode to 0
     * and disables it on the streamer.
     */
    @Override
    public void setBeautyFilter(int beautyFilterType) {
        beautyEnabled = beautyFilterType == RecorderConstants.FILTER_BEAUTY_DENOISE;
        if(beautyEnabled)
            filterChain.setBeautyMode(beautyFilterType);
        else
            filterChain.setBeautyMode(0);

        if(streamer !=null)
        streamer.setBeautyEnabled(beautyEnabled);
    }

    @Override
    public void setBeautyFilter(KSYImageFilter f) {
        filterChain.setFilter(f);
    }

    @Override
    public void setBeautyFilter(KSYImageFilter filter, int position) {
        filterChain.setFilterWithMode(filter, position);
    }

    /**
     * Must be called before setDisplayPreview; the default-front flag seeds both the open
     * preference and the shared facing.
     */
    @Override
    public void setConfig(KSYStreamerConfig cfg) {
        this.config = cfg;
        if(config.getDefaultFront())
            preferFrontCamera= true;
        else
            preferFrontCamera = false;
        sharedData.isFrontCamera = config.getDefaultFront();
    }

    /**
     * The renderer joins the filter chain and draws with OpenGL ES 2 only when requested;
     * registering this object for surface callbacks is what releases setupCamera's wait.
     */
    @Override
    public void setDisplayPreview(GLSurfaceView gLPreview) {
        if(this.config==null)
            throw new IllegalStateException("should invoke setConfig() first");
        previewView = gLPreview;
        previewRenderer = new PreviewRenderer(this);
        previewRenderer.setGLSurfaceView(previewView);
        previewRenderer.setEncoderControl(encoderControl);
        filterChain.addTarget(previewRenderer, 0);
        previewView.setEGLContextClientVersion(2);
        previewView.setRenderer(previewRenderer);
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        previewView.getHolder().addCallback(this);
    }

    /**
     * Has no effect before setConfig.
     */
    @Override
    public void setEnableCameraMirror(boolean enable) {
          if(config!=null){
              config.setFrontCameraMirror(enable);
          }
    }

    /**
     * Stored so startStream can reapply it; it maps to setPlayAudio on the streamer.
     */
    @Override
    public void setEnableEarMirror(boolean earMirror) {
        earMirrorEnabled = earMirror;
        if(streamer != null){
            streamer.setPlayAudio(earMirror);
        }
    }

    @Override
    public void setEnableReverb(boolean enable) {
        if(streamer != null)
        streamer.setReverbEnabled(enable);
    }

    /**
     * Enabling it again makes the next preview frame report KSYVIDEO_INIT_DONE once more.
     */
    @Override
    public void setInitDoneCallbackEnable(boolean enable) {
        this.initDoneCallbackEnabled = enable;
    }

    @Override
    public void setIsSlightBeauty(boolean slightBeauty) {
        if(streamer != null)
        streamer.setSlightBeauty(slightBeauty);
    }

    @Override
    public void setLogInterval(int logIntervalInMillis) {
        this.logInterval = logIntervalInMillis;
        if(streamer != null)
        streamer.setLogInterval(logIntervalInMillis);
    }

    @Override
    public void setMuteAudio(boolean bMuteAudio) {
        this.muteAudio=  bMuteAudio;
        if(streamer != null)
        streamer.setAudioMuted(bMuteAudio);
    }

    @Override
    public void setOnAudioRawDataListener(OnAudioRawDataListener audioRawDataListener) {
        this.audioRawDataListener = audioRawDataListener;
    }

    @Override
    public void setOnBgmMixerListener(OnBgmMixerListener bgmMixerListener) {
        this.bgmMixerListener = bgmMixerListener;
        if(streamer != null)
            streamer.setBgmMixerListener(this.bgmMixerListener);
    }

    @Override
    public void setOnPipMixerListener(OnPipMixerListener pipMixerListener) {
        this.pipMixerListener = pipMixerListener;
        if(streamer != null)
            streamer.setPipMixerListener(this.pipMixerListener);
    }

    @Override
    public void setOnPreviewFrameListener(OnPreviewFrameListener previewFrameListener) {
        this.previewFrameListener = previewFrameListener;
        if(streamer != null)
            streamer.setPreviewFrameListener(previewFrameListener);
    }

    @Override
    public void setOnStatusListener(OnStatusListener statusListener) {
        this.statusListener = statusListener;
        if(streamer != null){
            streamer.setStatusListener(statusListener);
        }
    }

    @Override
    public void setPipHeight(float pipHeight) {
    }

    @Override
    public void setPipPlayer(KSYMediaPlayer player) {

    }

    @Override
    public void setPipTopLeftX(float pipTopLeftX) {
    }

    @Override
    public void setPipTopLeftY(float pipTopLeftY) {
    }

    @Override
    public void setPipWidth(float pipWidth) {
    }

    @Override
    public void setReverbLevel(int reverbLevel) {
        if(streamer != null)
        streamer.setReverbLevel(reverbLevel);
    }

    @Override
    public void setVoiceVolume(float voiceVolume) {
        this.voiceVolume = voiceVolume;
        if(streamer != null)
        this.streamer.setAudioVolume(voiceVolume);
    }

    /**
     * Needs setDisplayPreview first, because previewRenderer is dereferenced. The same bitmap,
     * which is null if loading fails, goes to both the stream and the on-screen preview.
     */
    @Override
    public void setWaterMarkLogo(String path, float x, float y, float w, float h, float alpha) {
        waterMarkPath = path;
        waterMarkX = x;
        waterMarkY = y;
        waterMarkHeight = h;
        waterMarkWidth = w;
        waterMarkAlpha = alpha;
        Bitmap bitmap = loadBitmap(context, path);
        if(streamer != null)
        streamer.setWatermarkLogo(bitmap, x, y, w, h, alpha);
        if(previewRenderer.getWatermarkDrawer()!=null){
            previewRenderer.getWatermarkDrawer().setWatermarkLogo(bitmap, x, y, w, h, alpha);
        }
    }

    /**
     * These arguments are not stored, so a stream built later gets the time watermark only if this
     * is called again; previewRenderer must exist.
     */
    @Override
    public void setWaterMarkTime(Bitmap bmp, float x, float y, float w, float h) {
        if(streamer != null)
        streamer.setTimeWatermark(bmp, x, y, w, h);
        if (previewRenderer.getWatermarkDrawer() != null) {
            previewRenderer.getWatermarkDrawer().setTimeWatermark(bmp, x, y, w, h);
        }
    }

    @Override
    public void showBitmap(Bitmap bmp) {
    }

    @Override
    public void showPipBitmap(Bitmap bmp, float left, float right, float top, float bottom) {
    }

    @Override
    public void startPlayer(String str) {

    }

    /**
     * Toggles: while streaming it requests a stop and returns false. Otherwise it builds a fresh
     * RecordStreamer from sharedData and config, replays every cached listener and setting, and
     * queues StartStreamTask. Example: a call 600 ms after the last accepted toggle returns false
     * and does nothing.
     */
    @Override
    public boolean startStream() {
        long time = System.currentTimeMillis();
        if (time - lastToggleTime < 1000) {
            return false;
        }
        // This branch leaves lastToggleTime to stopStream, which applies its own debounce.
        if (streaming) {
            requestStop();
            return false;
        } else {
            lastToggleTime = time;
            this.streamer = new RecordStreamer(sharedData, config);
            // displayWidth stays 0 until updateDisplaySize has run with camera parameters.
            if (displayWidth > 0) {
                this.streamer.setCameraSize(displayWidth, displayHeight);
            }
            this.streamer.setPreviewFrameListener(previewFrameListener);
            this.streamer.setAudioRawDataListener(audioRawDataListener);
            this.streamer.setBgmMixerListener(bgmMixerListener);
            this.streamer.setPipMixerListener(pipMixerListener);
            this.streamer.setStatusListener(statusListener);
            // A weak reference, so the streamer does not keep this core reachable.
            this.streamer.setCallbackTarget( new WeakReference<Streamer>(this));
            this.streamer.setBeautyEnabled(beautyEnabled);
            this.streamer.setAudioMuted(muteAudio);
            this.streamer.setPlayAudio(earMirrorEnabled);
            this.streamer.setAudioVolume(voiceVolume);
            this.streamer.setLogInterval(logInterval);

            if(!TextUtils.isEmpty(waterMarkPath))
            {
                Bitmap watermark = loadBitmap(context, waterMarkPath);
                this.streamer.setWatermarkLogo(watermark,waterMarkX,waterMarkY,waterMarkWidth,waterMarkHeight, waterMarkAlpha);
            }
            if(streamer != null){
                streamer.setFrontCamera(sharedData.isFrontCamera);
            }
            try {
                this.executor.submit(new StartStreamTask(this));
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    @Override
    public void stopPlayer() {

    }

    /**
     * forceStop skips both the 1000 ms debounce and the streaming check, so it always queues a
     * StopStreamTask.
     */
    @Override
    public boolean stopStream(boolean forceStop) {
        long time = System.currentTimeMillis();
        if (time - lastToggleTime < 1000 && !forceStop) {
            return false;
        }
        if (!streaming && !forceStop) {
            return false;
        }
        lastToggleTime = time;
        try {
            this.executor.submit(new StopStreamTask(this));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Releases setupCamera, which may be blocked on the camera thread waiting for this surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady.open();
    }

    /**
     * Stops preview but keeps the camera open; the state returns to STATE_INIT.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    /**
     * Posted to the camera thread, so the switch runs after any setup already queued there.
     */
    @Override
    public void switchCamera() {
        if (cameraHandler != null) {
            cameraHandler.obtainMessage(MSG_SWITCH_CAMERA).sendToTarget();
        }
    }

    /**
     * torchOn is cleared first so any failed attempt leaves it false. Turning on needs "torch"
     * among the supported modes, and turning off needs FLASH_MODE_OFF. Example: needOn=true with
     * modes [off, auto] returns false; needOn=false with [off, torch] sets off and returns true.
     */
    @Override
    public boolean toggleTorch(boolean needOn) {
        torchOn = false;
        if (cameraParameters == null)
            return false;
        List<String> list = cameraParameters.getSupportedFlashModes();
        if (list == null || list.size() == 0) {
            return false;
        }
        if (needOn && list.contains("torch")) {
            cameraParameters.setFlashMode("torch");
        } else if (needOn || !list.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        } else {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        // The FLASH flag is 0, so only the edited parameters are pushed, and only when a camera is
        // open.
        applyPreviewSettings(APPLY_UPDATE_FLASH);
        torchOn = needOn;
        return true;
    }

    /**
     * Needs setConfig first; only the config changes, and the next startStream hands this config
     * to its new RecordStreamer.
     */
    @Override
    public void updateUrl(String url) {
        config.setUrl( url);
    }
}
