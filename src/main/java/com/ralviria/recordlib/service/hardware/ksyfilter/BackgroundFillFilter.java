/*
 * Uploads a raw frame held in a byte array into a 2D texture and draws it fitted inside the
 * display, with transparent black filling the rest. The fragment shader keeps texels only inside
 * the rectangle from bgLeftTop to bgRightBtm. Inside it, the coordinate is shifted by bgLeftTop
 * and divided by bgScale. The expected order is setFrameSize, then setFrameData, then updateFrame
 * on each draw. The first updateFrame call only runs init, which reaches onInitialized to cache
 * the uniform locations and build the quad vertex buffer.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

import com.ralviria.recordlib.service.hardware.filter.OpenGlUtils;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.preview.GlUtil;
import com.ralviria.recordlib.service.streamer.preview.QuadVertices;

import java.nio.FloatBuffer;

public class BackgroundFillFilter extends KSYImageFilter {
    /**
     * Frame size in pixels, set by setFrameSize. It is used both to size the texture upload and as
     * a divisor in the fit calculation in updateFrame.
     */
    public int frameWidth, frameHeight;
    /**
     * Uniform handles from onInitialized for the shader's visible rectangle, in texture space
     * (0..1). updateFrame rewrites all three on every call.
     */
    public int bgScaleLocation;
    public int bgLeftTopLocation;
    public int bgRightBtmLocation;
    private byte[] frameData;
    private int frameLength;
    private FloatBuffer vertexBuffer;
    /**
     * -1 means no texture has been uploaded yet. onInitialized and onDestroy reset it to this
     * value.
     */
    public int textureId = -1;

    public BackgroundFillFilter() {
        this("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                " \n" +
                "varying vec2 vTextureCoord;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTextureCoord = aTextureCoord.xy;\n" +
                "}", "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "uniform highp vec2 bgScale;\n" +
                "uniform highp vec2 bgLeftTop;\n" +
                "uniform highp vec2 bgRightBtm;\n" +
                "\n" +
                "uniform sampler2D sTexture;\n" +
                "varying vec2 vTextureCoord;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "highp vec2 bgCoor = (vTextureCoord-bgLeftTop) / bgScale;\n" +
                "bvec2 bglt = greaterThan(vTextureCoord, bgLeftTop);\n" +
                "bvec2 bgrb = lessThan(vTextureCoord, bgRightBtm);\n" +
                "if(bglt.x && bglt.y && bgrb.x && bgrb.y) {\n" +
                "gl_FragColor = texture2D(sTexture, bgCoor);\n" +
                "}\n" +
                "else {\n" +
                "gl_FragColor =vec4(0.0, 0.0, 0.0,0.0 );\n" +
                "}\n" +
                "}");
    }

    public BackgroundFillFilter(String vertex, String fragment) {
        super(vertex, fragment);
    }

    /**
     * An id of -1 means no texture has been uploaded yet, so nothing is drawn. A stride of 8 bytes
     * is two floats per texture coordinate.
     */
    public void drawTexture(int textID) {
        if (textID != -1) {
            GlUtil.checkGlError("draw start");
            GLES20.glUseProgram(mGLProgId);
            GlUtil.checkGlError("glUseProgram");
            // Pending tasks run only after this program is current, so anything they set applies
            // to this program.
            runPendingOnDrawTasks();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textID);
            GLES20.glUniformMatrix4fv(mMvpMatrixLocation, 1, false, mMvpMatrix, 0);
            GlUtil.checkGlError("glUniformMatrix4fv");
            GLES20.glEnableVertexAttribArray(mPositionLocation);
            GlUtil.checkGlError("glEnableVertexAttribArray");
            GLES20.glVertexAttribPointer(mPositionLocation, QuadVertices.getCoordsPerVertex(), GLES20.GL_FLOAT, false,
                    QuadVertices.getVertexStride(), vertexBuffer);
            GlUtil.checkGlError("glVertexAttribPointer");
            GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
            GlUtil.checkGlError("glEnableVertexAttribArray");
            GLES20.glVertexAttribPointer(mTextureCoordLocation, 2,
                    GLES20.GL_FLOAT, false, 8, QuadVertices.texCoordBuffer);
            GlUtil.checkGlError("glVertexAttribPointer");
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, mFirstVertex, QuadVertices.getVertexCount());
            GlUtil.checkGlError("glDrawArrays");
            GLES20.glDisableVertexAttribArray(mPositionLocation);
            GLES20.glDisableVertexAttribArray(mTextureCoordLocation);
            // Unbinding texture unit 0 afterwards keeps this frame's texture from leaking into
            // later draws on the same unit.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    public void setFrameData(byte[] frameData, int frameLength) {
        // Before init the call is ignored, so data passed too early never reaches updateFrame.
        if (mIsInitialized) {
            // Only the reference is kept. Later writes into the same array show up at the next
            // upload.
            this.frameData = frameData;
            this.frameLength = frameLength;
        }
    }

    public void updateFrame() {
        if (mIsInitialized) {
            if (frameData != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // The frame is re-uploaded on every call while frameData is set. The current id is
                // passed in and the returned id is kept for drawing.
                textureId = OpenGlUtils.loadTexture(frameData, frameWidth, frameHeight, frameLength, textureId);
            }
            float bgWidth, bgHeight;
            bgWidth = CameraSharedData.displayWidth;
            bgHeight = CameraSharedData.displayHeight;
            // Height the frame takes when stretched to the full display width. Example: display
            // 1080x1920, frame 1280x720 gives 1080/1280*720 = 607.5, left = (1920-607.5)/2 =
            // 656.25 > 0. That yields scale (1, 0.3164), leftTop (0, 0.3418) and rightBtm (1,
            // 0.6582): a horizontal band in the middle.
            float bheight = (bgWidth * 1.0f / frameWidth) * frameHeight;
            float left = (bgHeight - bheight) / 2.0f;
            if (left > 0) {
                left = left / bgHeight;
                float s = bheight / bgHeight;
                float[] scale = new float[]{1.0f, s};
                setFloatVec2(bgScaleLocation, scale);
                float[] lt = new float[]{0.0f, left};
                setFloatVec2(bgLeftTopLocation, lt);
                float[] rb = new float[]{1.0f, s + left};
                setFloatVec2(bgRightBtmLocation, rb);
            } else {
                float bWidth = (bgHeight * 1.0f / frameHeight) * frameWidth;
                left = (bgWidth - bWidth) / 2.0f;
                float s = bWidth / bgWidth;
                float[] scale = new float[]{s, 1.0f};
                setFloatVec2(bgScaleLocation, scale);
                float[] lt = new float[]{left / bgWidth, 0.0f};
                setFloatVec2(bgLeftTopLocation, lt);
                float[] rb = new float[]{s + left / bgWidth, 1.0f};
                setFloatVec2(bgRightBtmLocation, rb);
            }

            if (textureId != -1) {
                drawTexture(textureId);
            }
        } else {
            // This call only initializes and draws nothing; the frame appears from the next call
            // on.
            init();
        }
    }

    public void setFrameSize(int w, int h) {
        frameWidth = w;
        frameHeight = h;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        // Resetting the id means any later upload is not handed the deleted texture id.
        textureId = -1;
    }

    @Override
    public void onInitialized() {
        bgScaleLocation = GLES20.glGetUniformLocation(this.mGLProgId, "bgScale");
        bgLeftTopLocation = GLES20.glGetUniformLocation(this.mGLProgId, "bgLeftTop");
        bgRightBtmLocation = GLES20.glGetUniformLocation(this.mGLProgId, "bgRightBtm");
        textureId = -1;
        // The quad's vertex buffer is created here, once, after the program exists. drawTexture
        // uses it as the position attribute.
        vertexBuffer = GlUtil.createFloatBuffer(QuadVertices.vertexCoords);
    }


}
