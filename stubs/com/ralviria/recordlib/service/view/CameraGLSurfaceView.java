// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the GL view the camera preview is drawn into.
package com.ralviria.recordlib.service.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ralviria.recordlib.service.core.Streamer;

public class CameraGLSurfaceView extends GLSurfaceView {
    private Streamer mClient;

    public CameraGLSurfaceView(Context context) {
        super(context);
    }

    public void setClient(Streamer client) {
        mClient = client;
    }
}
