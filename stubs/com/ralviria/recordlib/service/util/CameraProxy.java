// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// what a streamer hands out as its camera.
package com.ralviria.recordlib.service.util;

public interface CameraProxy {
}
