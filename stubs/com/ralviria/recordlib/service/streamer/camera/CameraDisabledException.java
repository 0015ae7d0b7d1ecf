// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the camera may not be used (device policy or no permission).
package com.ralviria.recordlib.service.streamer.camera;

public class CameraDisabledException extends Exception {
}
