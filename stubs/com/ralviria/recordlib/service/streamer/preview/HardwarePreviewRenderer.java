// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the hardware path's GL renderer. Drawing camera and player frames is the library's renderer and
// is not rebuilt: it keeps the state its subclass reads, makes the camera texture and clears the view.
package com.ralviria.recordlib.service.streamer.preview;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralviria.recordlib.service.hardware.RenderSource;
import com.ralviria.recordlib.service.hardware.ksyfilter.BackgroundFillFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.BitmapFilter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HardwarePreviewRenderer implements GLSurfaceView.Renderer {

    /** Takes the player's raw frames while raw-video mode is on. */
    public class RawFrameReceiver {
        public void putFrame(byte[] data, int size) {
            if (backgroundFilter != null) {
                backgroundFilter.setFrameData(data, size);
            }
        }
    }

    /** Draws a texture with a transform. */
    public static class TextureDrawer {
        public void draw(int textureId, float[] matrix) {
        }
    }

    /** Draws on top of a finished frame. */
    public static class PostDrawer {
        public void draw() {
        }
    }

    protected RenderSource source;
    protected int cameraTextureId = -1;
    protected int rawTextureId = -1;
    protected float[] transformMatrix = new float[16];
    protected TextureDrawer textureDrawer = new TextureDrawer();
    protected PostDrawer postDrawer;
    protected BitmapFilter overlayFilter;
    protected BitmapFilter watermarkFilter;
    protected BackgroundFillFilter backgroundFilter;
    protected boolean watermarkEnabled = true;
    protected boolean backgroundEnabled;
    private final RawFrameReceiver mRawFrameReceiver = new RawFrameReceiver();
    private boolean mRawVideoMode;

    public void setSource(RenderSource source) {
        this.source = source;
    }

    public void setRawVideoMode(boolean rawVideoMode) {
        mRawVideoMode = rawVideoMode;
        backgroundEnabled = rawVideoMode;
    }

    public boolean isRawVideoMode() {
        return mRawVideoMode;
    }

    public RawFrameReceiver getRawFrameReceiver() {
        return mRawVideoMode ? mRawFrameReceiver : null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        cameraTextureId = textures[0];
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
