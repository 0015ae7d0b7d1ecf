// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the camera preview's GL renderer. Drawing camera frames is the library's renderer and is not
// rebuilt: it clears the view and draws the watermarks with the tree's WaterMarkDrawer.
package com.ralviria.recordlib.service.streamer.preview;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralviria.recordlib.service.core.StreamerCore;
import com.ralviria.recordlib.service.hardware.ksyfilter.WaterMarkDrawer;
import com.ralviria.recordlib.service.streamer.EncoderControl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewRenderer implements GLSurfaceView.Renderer {

    /** Shows the logo and the time over the preview. */
    public static class WatermarkDrawer {
        final WaterMarkDrawer mDrawer = new WaterMarkDrawer();

        public void setWatermarkLogo(Bitmap bitmap, float x, float y, float w, float h, float alpha) {
            mDrawer.setPrimaryBitmap(bitmap, x, y, w, alpha);
        }

        public void setTimeWatermark(Bitmap bitmap, float x, float y, float size, float alpha) {
            float h = bitmap == null ? 0 : size * bitmap.getHeight() / bitmap.getWidth();
            mDrawer.setSecondaryBitmap(bitmap, x, y, size, h, alpha);
        }
    }

    private final StreamerCore mCore;
    private final WatermarkDrawer mWatermarkDrawer = new WatermarkDrawer();
    private GLSurfaceView mView;
    private EncoderControl mEncoderControl;

    public PreviewRenderer(StreamerCore core) {
        mCore = core;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        mView = view;
    }

    public void setEncoderControl(EncoderControl control) {
        mEncoderControl = control;
    }

    public WatermarkDrawer getWatermarkDrawer() {
        return mWatermarkDrawer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mWatermarkDrawer.mDrawer.drawWaterMark();
    }
}
