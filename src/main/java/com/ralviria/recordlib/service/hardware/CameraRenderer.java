/*
 * Draws each preview frame on the GL thread and, while the camera encoder is recording, layers
 * extra content over the base renderer's output. Each frame runs the base draw, then the overlay
 * and watermark bitmaps, then the background fill update, then the camera or raw texture with the
 * surface texture's transform, then an optional post drawer, and finally latches the next camera
 * image. The first recording frame raises an init-done status once. Surface callbacks pass the GL
 * texture id and size changes to the encoder, and this renderer uses the same render source as
 * that encoder.
 */
package com.ralviria.recordlib.service.hardware;

import android.graphics.Bitmap;

import com.ralviria.recordlib.service.hardware.ksyfilter.BackgroundFillFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.BitmapFilter;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.preview.HardwarePreviewRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CameraRenderer extends HardwarePreviewRenderer {
    private CameraEncoder cameraEncoder;
    private OnStatusListener statusListener;
    /**
     * Starts true so the init-done status fires on the first recording frame; it is then cleared,
     * and setReadyNotified(true) arms it again.
     */
    private boolean readyNotified = true;

    public CameraRenderer(CameraEncoder encoder) {
        super();
        this.cameraEncoder = encoder;
        setSource(cameraEncoder.getSource());
    }

    /**
     * Only the overlay is released here; the watermark and background filters are released inside
     * onDrawFrame once their enabled flags go false.
     */
    public void releaseFilters() {
        if (overlayFilter != null) {
            overlayFilter.release();
            overlayFilter = null;
        }
    }

    public void initSizeFilter(int width, int height) {
        backgroundFilter = new BackgroundFillFilter();
        backgroundFilter.setFrameSize(width, height);
    }

    public void setWatermark(Bitmap bitmap) {
        watermarkFilter = new BitmapFilter(bitmap);
    }

    public void setStatusListener(OnStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setReadyNotified(boolean readyNotified) {
        this.readyNotified = readyNotified;
    }

    public void setOverlay(Bitmap overlay) {
        overlayFilter = new BitmapFilter(overlay, true);
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        // A failure in the base draw is reported as a render exception, but the recording steps
        // below still run for this frame.
        try {
            super.onDrawFrame(glUnused);
        } catch (Exception e) {
            e.printStackTrace();
            if (statusListener != null) {
                statusListener.onStatus(RecorderConstants.KSY_RENDER_EXCEPTION, 0, 0, null);
            }
        }
        // While not recording, none of the steps below run, including updateTexImage.
        if (cameraEncoder.isRecording()) {
            if (readyNotified && statusListener != null) {
                statusListener.onStatus(RecorderConstants.KSYVIDEO_INIT_DONE, 0, 0, null);
                readyNotified = false;
            }
            try {
                if (overlayFilter != null) {
                    overlayFilter.draw();
                }
                if (watermarkEnabled && watermarkFilter != null) {
                    watermarkFilter.draw();
                } else if (!watermarkEnabled && watermarkFilter != null) {
                    watermarkFilter.release();
                    watermarkFilter = null;
                }
                if (backgroundEnabled && backgroundFilter != null) {
                    // A failing background update drops that filter without a status callback,
                    // unlike the other filter errors, which report the PIP exception below.
                    try {
                        backgroundFilter.updateFrame();
                    } catch (Exception e) {
                        backgroundFilter.release();
                        backgroundFilter = null;
                    }
                } else if (!backgroundEnabled && backgroundFilter != null) {
                    backgroundFilter.release();
                    backgroundFilter = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (statusListener != null) {
                    statusListener.onStatus(RecorderConstants.KSY_PIP_EXCEPTION, 0, 0, null);
                }
            }

            cameraEncoder.getSurfaceTexture().getTransformMatrix(transformMatrix);
            if (isRawVideoMode()) {
                textureDrawer.draw(rawTextureId, MatrixUtils.convert(transformMatrix));
            } else {
                textureDrawer.draw(cameraTextureId, MatrixUtils.convert(transformMatrix));
            }
            try {
                if (postDrawer != null) {
                    postDrawer.draw();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The image is latched after drawing, so each frame draws the image latched on the
                // previous recording frame.
                cameraEncoder.getSurfaceTexture().updateTexImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        super.onSurfaceChanged(unused, width, height);
        if (cameraEncoder != null) {
            cameraEncoder.onPreviewSizeChanged();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        super.onSurfaceCreated(unused, config);
        // Runs after the base setup so the encoder gets the value that setup leaves in
        // cameraTextureId.
        cameraEncoder.setTextureId(cameraTextureId);
    }
}
