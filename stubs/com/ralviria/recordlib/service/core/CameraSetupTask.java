// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// runs on the setup executor once the camera is open and marks it active.
package com.ralviria.recordlib.service.core;

class CameraSetupTask implements Runnable {

    final StreamerCore owner;

    CameraSetupTask(StreamerCore core) {
        this.owner = core;
    }

    @Override
    public void run() {
        this.owner.cameraActive = true;
    }
}
