/*
 * Shows an opened camera's live preview on a SurfaceView by registering itself as the surface
 * callback. When the surface appears it attaches the camera and starts the preview. When the
 * surface's size or format changes it stops, reattaches and restarts the preview. Failures in
 * either step are logged rather than thrown.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.daltedex.andes.tools.debug.TLog;

import java.io.IOException;

/**
 * Shows the preview of an opened camera; the owner opens and releases the camera.
 */
public class TPCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "TPCameraPreview";

    private final Camera mCamera;

    public TPCameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            TLog.w(TAG, "start preview failed: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a surface there is nothing to attach the preview to, so the restart is skipped.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // The running preview is stopped first so it restarts against the changed surface.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            TLog.w(TAG, "restart preview failed: " + e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
