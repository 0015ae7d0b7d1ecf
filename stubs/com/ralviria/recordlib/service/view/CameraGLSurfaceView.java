// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the GL view the camera preview is drawn into. The window system and the renderer are not here: once the
// view is on screen it tells its client (the streamer, a SurfaceHolder.Callback) that its surface exists.
package com.ralviria.recordlib.service.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.ralviria.recordlib.service.core.Streamer;

public class CameraGLSurfaceView extends GLSurfaceView {
    private Streamer mClient;

    public CameraGLSurfaceView(Context context) {
        super(context);
    }

    public void setClient(Streamer client) {
        mClient = client;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mClient instanceof SurfaceHolder.Callback) {
            ((SurfaceHolder.Callback) mClient).surfaceCreated(getHolder());
        }
    }
}
