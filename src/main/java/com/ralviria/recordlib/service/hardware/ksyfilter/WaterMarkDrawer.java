/*
 * Draws up to two bitmap overlays, primary and secondary, as quads over the current frame. Each
 * texel's alpha is multiplied by that overlay's alpha uniform. The setters copy the bitmap and
 * compute its quad. drawWaterMark later uploads any pending copy to a texture, recycles the copy,
 * then draws the secondary overlay and then the primary on top. Positions are fractions of the
 * display, with y measured from the top. Fields are volatile so values set on one thread are seen
 * by the drawing thread. The primary texture id is static and shared by all instances.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.ralviria.recordlib.service.hardware.filter.OpenGlUtils;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.preview.GlUtil;
import com.ralviria.recordlib.service.streamer.preview.QuadVertices;

import java.nio.FloatBuffer;

/**
 * The Class WaterMarkDrawer.
 */
public class WaterMarkDrawer extends KSYImageFilter {
    /**
     * Static, so every instance reads and writes the same primary texture id.
     */
    private static volatile int bitmapTextureId = -1;
    private volatile int alphaLocation;
    private volatile float primaryAlpha;
    private volatile int secondaryTextureId;
    public static boolean logErrors = true;

    private volatile float secondaryAlpha;
    private volatile FloatBuffer secondaryVertices;
    private volatile FloatBuffer primaryVertices;

    private volatile Bitmap primaryBitmap;
    private volatile Bitmap secondaryBitmap;

    public WaterMarkDrawer() {
        super("attribute vec4 aPosition;\n"
                + "attribute vec4 aTextureCoord;\n"
                + "varying vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "    gl_Position =  aPosition;\n"
                + "    vTextureCoord = aTextureCoord.xy;\n"
                + "}\n",
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 vTextureCoord;\n"
                        + "uniform  float alpha;\n"
                        + "uniform sampler2D sTexture;\n"
                        + "void main() {\n"
                        + " vec4 tc = texture2D(sTexture, vTextureCoord); tc.a = tc.a * alpha;"
                        +"    gl_FragColor =  tc;\n"
                        + "}\n");
        alphaLocation = -1;
        secondaryTextureId = -1;
        secondaryAlpha = 1f;
        primaryAlpha = 1f;
    }

    private static FloatBuffer buildVertexBuffer(
            float cropX, float cropY, float cropWidth, float cropHeight) {
        // Example: x 0.1, y 0.1, w 0.2, h 0.1 gives left -0.8, top 0.8, width 0.4, height 0.2. The
        // quad covers x -0.8..-0.4 and y 0.6..0.8. Vertices go top-left, top-right, bottom-left,
        // bottom-right for the triangle strip.
        float left = 2 * cropX - 1;
        float top = -2 * cropY + 1;
        float width = 2 * cropWidth;
        float height = 2 * cropHeight;
        return GlUtil.createFloatBuffer(new float[]{
                left, top,
                left + width, top,
                left, top - height,
                left + width, top - height,
        });
    }

    private void releaseTextures(int which) {
        // 1 frees both textures, 2 only the secondary, 3 only the primary. Each freed id is set
        // back to -1.
        switch (which) {
            case 1:
                if (WaterMarkDrawer.bitmapTextureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{WaterMarkDrawer.bitmapTextureId}, 0);
                }
                if (secondaryTextureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{secondaryTextureId}, 0);
                }
                bitmapTextureId = -1;
                secondaryTextureId = -1;
                break;
            case 2:
                if (secondaryTextureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{secondaryTextureId}, 0);
                }
                secondaryTextureId = -1;
                break;
            case 3:
                if (bitmapTextureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{WaterMarkDrawer.bitmapTextureId}, 0);
                }
                WaterMarkDrawer.bitmapTextureId = -1;
                break;
            default:
                break;
        }
    }

    private boolean uploadBitmaps() {
        boolean needUpdate = false;
        // With both bitmaps cleared, both textures are freed, and the result is false.
        if (secondaryBitmap == null && primaryBitmap == null) {
            releaseTextures(1);
        } else {
            // A null primary means it was cleared through the setter, so its texture is dropped. A
            // recycled copy has already been uploaded and is skipped, which keeps the existing
            // texture.
            if (WaterMarkDrawer.bitmapTextureId != -1 && primaryBitmap == null) {
                releaseTextures(3);
            } else if (primaryBitmap != null && !primaryBitmap.isRecycled()) {
                WaterMarkDrawer.bitmapTextureId = OpenGlUtils.loadTexture(this.primaryBitmap, WaterMarkDrawer.bitmapTextureId, false);
                // The copy is recycled right after upload, so later calls see isRecycled and do
                // not upload it again.
                primaryBitmap.recycle();
            }
            if (secondaryTextureId != -1 && secondaryBitmap == null) {
                releaseTextures(2);
            } else if (secondaryBitmap != null && !secondaryBitmap.isRecycled()) {
                releaseTextures(2);
                secondaryTextureId = OpenGlUtils.loadTexture(secondaryBitmap, secondaryTextureId, false);
                secondaryBitmap.recycle();
            }
            // True whenever either bitmap reference is non-null, even if nothing new was uploaded.
            needUpdate = true;
        }
        return needUpdate;
    }

    public void drawTexture(int textID, FloatBuffer pVertexArray, float alpha) {
        if (textID != -1 && pVertexArray != null) {
            GlUtil.checkGlError("draw start");
            GLES20.glUseProgram(mGLProgId);
            GlUtil.checkGlError("glUseProgram");
            runPendingOnDrawTasks();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textID);
            GLES20.glEnableVertexAttribArray(mPositionLocation);
            GlUtil.checkGlError("glEnableVertexAttribArray");
            GLES20.glVertexAttribPointer(mPositionLocation, QuadVertices.getCoordsPerVertex(), GLES20.GL_FLOAT, false,
                    QuadVertices.getVertexStride(), pVertexArray);
            GlUtil.checkGlError("glVertexAttribPointer");
            GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
            GlUtil.checkGlError("glEnableVertexAttribArray");
            GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, QuadVertices.texCoordBuffer);
            GlUtil.checkGlError("glVertexAttribPointer");
            // The alpha uniform is set after glUseProgram, so it lands on this program. The vertex
            // shader applies no matrix, so the quad's clip-space positions are used directly.
            GLES20.glUniform1f(this.alphaLocation, alpha);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, mFirstVertex, QuadVertices.getVertexCount());
            GlUtil.checkGlError("glDrawArrays");
            GLES20.glDisableVertexAttribArray(mPositionLocation);
            GLES20.glDisableVertexAttribArray(mTextureCoordLocation);
        } else {
            if (WaterMarkDrawer.logErrors) {
                Log.e("WaterMarkDrawer", "drawTexture textID or pVertexArray==null ,abandon");
            }
        }
    }

    public void setPrimaryBitmap(Bitmap bitmap, float x, float y, float w, float alpha) {
        // Until the display width is known, the whole call is ignored, including clearing with a
        // null bitmap.
        if (CameraSharedData.displayWidth > 0) {
            if (bitmap != null && !bitmap.isRecycled()) {
                float aspectRatio = (float) CameraSharedData.displayWidth / CameraSharedData.displayHeight;
                // The copy is the one uploadBitmaps uploads and then recycles, so the caller's
                // bitmap is never recycled here.
                primaryBitmap = bitmap.copy(bitmap.getConfig(), true);
                // w is a fraction of the display width and h a fraction of its height, hence the
                // aspect factor. Example: display 1080x1920, bitmap 200x100, w 0.2 gives h = 0.1 *
                // 0.5625 = 0.05625. That is 108 px out of 1920, matching the 216x108 px the
                // overlay takes on screen.
                float h = (w / bitmap.getWidth()) * bitmap.getHeight();
                h *= aspectRatio;
                primaryVertices = buildVertexBuffer(x, y, w, h);
                primaryAlpha = alpha;
            } else {
                primaryBitmap = null;
            }
        }
    }

    /**
     * h is used exactly as passed, with no aspect correction. The next upload releases the old
     * secondary texture and passes -1 as the existing texture.
     */
    public void setSecondaryBitmap(Bitmap bitmap, float x, float y, float w, float h, float alpha) {
        if (bitmap != null && !bitmap.isRecycled()) {
            secondaryBitmap = bitmap.copy(bitmap.getConfig(), true);
            secondaryVertices = buildVertexBuffer(x, y, w, h);
            secondaryAlpha = alpha;
        } else {
            secondaryBitmap = null;
        }
    }

    public void drawWaterMark() {
        // Before init the call only initializes, so overlays appear from the next call on.
        if (mIsInitialized) {
            uploadBitmaps();
            // The secondary overlay is drawn first, so the primary ends up on top.
            if (secondaryTextureId != -1) {
                drawTexture(secondaryTextureId, secondaryVertices, secondaryAlpha);
            }
            if (bitmapTextureId != -1) {
                drawTexture(bitmapTextureId, primaryVertices, primaryAlpha);
            }
        } else {
            init();
        }
    }

    @Override
    public void onDestroy() {
        releaseTextures(1);
    }

    @Override
    public void onInitialized() {
        // Cached once after the program is linked; drawTexture reads it on every draw.
        alphaLocation = getUniformLocation("alpha");
        // Because the field is static, this resets the primary id for every instance.
        bitmapTextureId = -1;
    }

}
