/*
 * Stand-in for the device's camera (a device is not rebuilt): Robolectric's ShadowCamera on a phone with
 * a back camera (id 0) and a front one (id 1), which also delivers preview frames. While it previews it hands the preview callback a plain grey NV21 frame
 * about 15 times a second, each in a buffer the app gave it with addCallbackBuffer, on the main looper.
 * Register: shadows=com.ralviria.recordlib.service.streamer.camera.ShadowDeviceCamera
 */
package com.ralviria.recordlib.service.streamer.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;
import java.util.Arrays;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static final long FRAME_INTERVAL_MS = 66;

    private final ArrayDeque<byte[]> mBuffers = new ArrayDeque<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (!isPreviewing() || isReleased()) {
                return;
            }
            byte[] buffer;
            synchronized (mBuffers) {
                buffer = mBuffers.poll();
            }
            if (buffer != null) {
                Arrays.fill(buffer, (byte) 0x80);
                invokePreviewCallback(buffer);
            }
            mHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = cameraId == 0 ? 90 : 270;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        mHandler.removeCallbacks(mFrame);
        mHandler.postDelayed(mFrame, FRAME_INTERVAL_MS);
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        synchronized (mBuffers) {
            mBuffers.add(buffer);
        }
    }
}
