// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the result of an auto-focus request.
package com.ralviria.recordlib.service.core;

import android.hardware.Camera;
import android.util.Log;

class FocusCallback implements Camera.AutoFocusCallback {

    final StreamerCore owner;

    FocusCallback(StreamerCore core) {
        this.owner = core;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d("FocusCallback", "auto focus " + (success ? "done" : "failed"));
    }
}
