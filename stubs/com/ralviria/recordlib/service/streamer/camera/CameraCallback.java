// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// logs camera errors.
package com.ralviria.recordlib.service.streamer.camera;

import android.hardware.Camera;
import android.util.Log;

public class CameraCallback implements Camera.ErrorCallback {

    @Override
    public void onError(int error, Camera camera) {
        Log.e("CameraCallback", "camera error " + error);
    }
}
