// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the camera and display state the streamer's parts share.
package com.ralviria.recordlib.service.streamer.camera;

public class CameraSharedData {
    public static int cameraId = -1;
    public static boolean isFrontCamera;
    public static int activityOrientation;
    public static int displayOrientationForCamera;
    public static int previewDegrees;
    public static int previewWidth;
    public static int previewHeight;
    public static int targetWidth;
    public static int targetHeight;
    public static int displayWidth;
    public static int displayHeight;
}
