// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the hardware path's camera and video encoder. The camera device and the GL/MediaCodec video encoder
// are not rebuilt: it keeps the settings and state the streamer sets and reads, and hands its preview
// view the renderer.
package com.ralviria.recordlib.service.hardware;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.streamer.EncoderControl;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.util.CameraProxy;

public class CameraEncoder implements CameraProxy {
    private KSYStreamerConfig mConfig;
    private final MuxerWrapper mMuxer;
    private final RenderSource mSource = new RenderSource();
    private final CameraRenderer mRenderer;
    private SurfaceTexture mSurfaceTexture;
    private KSYImageFilter mOutputFilter;
    private OnPreviewFrameListener mPreviewFrameListener;
    private EncoderControl mCameraListener;
    private boolean mRecording;
    private boolean mPaused;
    private boolean mMuted;
    private boolean mRawVideoEnabled;
    private boolean mTorch;
    private int mVideoFps;
    private int mVideoWidth;
    private int mVideoHeight;

    public CameraEncoder(KSYStreamerConfig config, MuxerWrapper muxer) {
        mConfig = config;
        mMuxer = muxer;
        mVideoFps = config.getFrameRate();
        mRenderer = new CameraRenderer(this);
    }

    public RenderSource getSource() {
        return mSource;
    }

    public CameraRenderer getRenderer() {
        return mRenderer;
    }

    public void setTextureId(int textureId) {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = new SurfaceTexture(textureId);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void setPreviewTexture(SurfaceTexture texture, int textureId) {
        mSurfaceTexture = texture;
    }

    public void setPreviewView(GLSurfaceView view) {
        view.setEGLContextClientVersion(2);
        view.setRenderer(mRenderer);
    }

    public void setStatusListener(OnStatusListener listener) {
        mRenderer.setStatusListener(listener);
    }

    public void setPreviewFrameListener(OnPreviewFrameListener listener) {
        mPreviewFrameListener = listener;
    }

    public void setCameraListener(EncoderControl listener) {
        mCameraListener = listener;
    }

    public boolean isCameraOpened() {
        return false;
    }

    public boolean switchCamera(boolean front) {
        return false;
    }

    public void setTorch(boolean on) {
        mTorch = on;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void startStreaming() {
        mRecording = true;
        mRenderer.setReadyNotified(true);
    }

    public void stopStreaming() {
        mRecording = false;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void onPause() {
        mPaused = true;
    }

    public void stopPreview() {
        mPaused = true;
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
    }

    public void setVideoFps(int fps) {
        mVideoFps = fps;
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void resetConfig(KSYStreamerConfig config) {
        mConfig = config;
        mRecording = false;
    }

    public void reset() {
        mRawVideoEnabled = false;
        mOutputFilter = null;
    }

    public void onPreviewSizeChanged() {
    }

    public void setOutputFilter(KSYImageFilter filter) {
        mOutputFilter = filter;
    }

    public void removeOutputFilter(KSYImageFilter filter) {
        if (mOutputFilter == filter) {
            mOutputFilter = null;
        }
    }

    public void setRawVideoEnabled(boolean enabled) {
        mRawVideoEnabled = enabled;
    }

    public void stopRawVideo() {
        mRawVideoEnabled = false;
        mRenderer.setRawVideoMode(false);
    }

    public void feedRawFrame(byte[] data, int size) {
    }

    public void setOverlay(Bitmap bitmap) {
    }

    public void setOverlayRect(Bitmap bitmap, float x, float y, float w, float h) {
    }

    public void setOverlayRectAndAlpha(Bitmap bitmap, float x, float y, float w, float h, float alpha) {
    }

    public void setWatermark(Bitmap bitmap) {
    }

    public void release() {
        mRecording = false;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }
}
