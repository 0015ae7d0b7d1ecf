// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// finds the front and back camera ids and holds the camera that is open, so it can be released.
package com.ralviria.recordlib.service.streamer.camera;

import android.hardware.Camera;

public class CameraIdFinder {
    private static final CameraIdFinder sInstance = new CameraIdFinder();
    private Camera mOpenCamera;

    public static CameraIdFinder getInstance() {
        return sInstance;
    }

    public int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    synchronized void setOpenCamera(Camera camera) {
        mOpenCamera = camera;
    }

    public synchronized void releaseCamera() {
        if (mOpenCamera != null) {
            mOpenCamera.release();
            mOpenCamera = null;
        }
    }
}
