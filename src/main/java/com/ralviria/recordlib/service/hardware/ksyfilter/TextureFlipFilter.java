/*
 * Draws an external OES texture, transformed by uTexMatrix, onto a quad positioned by a crop
 * rectangle and optionally mirrored left to right. The constructor only stores the crop and flip
 * values. getVertexBuffer builds a new buffer from the current values on every call, so setFlipped
 * takes effect on the next draw without any rebuild step.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import com.ralviria.recordlib.service.streamer.preview.GlUtil;

import java.nio.FloatBuffer;

/**
 * 普通纹理绘制,主要翻转用
 */
public class TextureFlipFilter extends KSYImageFilter {
    private float cropX;
    private float cropY;
    private float cropWidth;
    private float cropHeight;
    private boolean flipped;

    /**
     * Private: instances come only from the public constructor, which fixes both shaders.
     */
    private TextureFlipFilter(String vertex, String frag) {
        super(vertex, frag);
    }

    private TextureFlipFilter(String frag) {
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
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}", frag);
    }

    public TextureFlipFilter(boolean flipped, float cropX, float cropY, float cropWidth, float cropHeight) {
        this(("#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "varying vec2 vTextureCoord;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                " gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                " }"));
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.flipped = flipped;
    }

    private static FloatBuffer buildVertexBuffer(boolean flipped, float cropX, float cropY, float cropWidth, float cropHeight) {
        // Maps 0..1 coordinates to clip space. Example through getVertexBuffer: cropX 0.25, cropY
        // 0.25, size 0.5 are passed as 0.75, 0.75. That gives left -0.5, top 0.5, width 1, height
        // 1, so x runs -0.5..0.5 and y runs -0.5..0.5.
        float left = -2 * cropX + 1;
        float top = 2 * cropY - 1;
        float width = 2 * cropWidth;
        float height = 2 * cropHeight;
        if (flipped) {
            // The x values of each vertex pair are swapped compared with the unflipped order,
            // which mirrors the image horizontally. With full crop this gives (1,-1), (-1,-1),
            // (1,1), (-1,1).
            return GlUtil.createFloatBuffer(new float[]{
                    width + left, top - height,
                    left, top - height,
                    width + left, top,
                    left, top,
            });
        } else {
            return GlUtil.createFloatBuffer(new float[]{
                    left, top - height,
                    left + width, top - height,
                    left, top,
                    left + width, top,
            });

        }
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    protected FloatBuffer getVertexBuffer() {
        // After the 1 - value inversion, left works out to 2*cropX-1 and top to 1-2*cropY. So
        // cropX and cropY are measured from the left and top edges.
        return buildVertexBuffer(flipped, 1.0f - cropX, 1.0f - cropY, cropWidth, cropHeight);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
