// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the open camera, as the streamer uses it; preview frames come in the buffers it is given.
package com.ralviria.recordlib.service.streamer.camera.wrapper;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ralviria.recordlib.service.util.CameraProxy;

import java.io.IOException;

/**
 * Forwards each call to the wrapped android Camera; trySetParameters turns a RuntimeException into
 * a logged false, setPreviewDisplay only logs an IOException, and setPreviewCallback uses
 * setPreviewCallbackWithBuffer, so frames arrive only in addCallbackBuffer buffers.
 */
public class CameraWrapper implements CameraProxy {
    private static final String TAG = "CameraWrapper";
    private final Camera mCamera;

    public CameraWrapper(Camera camera) {
        mCamera = camera;
    }

    public Camera.Parameters getParameters() {
        return mCamera.getParameters();
    }

    public void setParameters(Camera.Parameters params) {
        mCamera.setParameters(params);
    }

    public boolean trySetParameters(Camera.Parameters params) {
        try {
            mCamera.setParameters(params);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "camera refused the parameters", e);
            return false;
        }
    }

    public void setDisplayOrientation(int degrees) {
        mCamera.setDisplayOrientation(degrees);
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay failed", e);
        }
    }

    public void attachPreviewDisplay(SurfaceHolder holder) {
        setPreviewDisplay(holder);
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        mCamera.setPreviewCallbackWithBuffer(callback);
    }

    public void addCallbackBuffer(byte[] buffer) {
        mCamera.addCallbackBuffer(buffer);
    }

    public void setErrorCallback(Camera.ErrorCallback callback) {
        mCamera.setErrorCallback(callback);
    }

    public void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
        mCamera.setZoomChangeListener(listener);
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        mCamera.autoFocus(callback);
    }

    public void cancelAutoFocus() {
        mCamera.cancelAutoFocus();
    }

    public void startPreview() {
        mCamera.startPreview();
    }

    public void stopPreview() {
        mCamera.stopPreview();
    }
}
