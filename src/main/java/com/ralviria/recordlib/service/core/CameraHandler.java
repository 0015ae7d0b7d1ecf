/*
 * Runs on the looper it is given and turns camera-thread messages into calls on the owning
 * StreamerCore: a preview-setup request calls setupCamera, a switch request calls doSwitchCamera,
 * and any other code is ignored.
 */
package com.ralviria.recordlib.service.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class CameraHandler extends Handler {

    final StreamerCore owner;

    CameraHandler(StreamerCore core, Looper looper) {
        super(looper);
        this.owner = core;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case StreamerCore.MSG_SETUP_PREVIEW_START:
                this.owner.setupCamera();
                break;
            case StreamerCore.MSG_SWITCH_CAMERA:
                this.owner.doSwitchCamera();
                break;
        }
    }
}
