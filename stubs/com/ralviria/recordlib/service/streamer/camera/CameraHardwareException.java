// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the camera could not be opened.
package com.ralviria.recordlib.service.streamer.camera;

public class CameraHardwareException extends Exception {
    public CameraHardwareException(Throwable cause) {
        super(cause);
    }
}
