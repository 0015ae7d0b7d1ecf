// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// turns the display rotation into the camera's display orientation and the stream frames' rotation.
package com.ralviria.recordlib.service.hardware.orientation;

import android.hardware.Camera;

public class CameraOrientation {

    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + displayRotation) % 360) % 360;
        }
        return (info.orientation - displayRotation + 360) % 360;
    }

    /** The front camera's preview is shown mirrored, so its frames turn the other way. */
    public static int getPreviewDegrees(int displayOrientation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - displayOrientation) % 360;
        }
        return displayOrientation;
    }
}
