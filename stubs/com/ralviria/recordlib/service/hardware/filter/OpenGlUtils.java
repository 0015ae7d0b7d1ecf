// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// uploads bitmaps and RGBA frames into GL textures.
package com.ralviria.recordlib.service.hardware.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

public class OpenGlUtils {

    /** Uploads the bitmap into textureId (a new texture when it is -1); returns the texture. */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        int id = bind(textureId);
        if (textureId == -1) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        if (recycle) {
            bitmap.recycle();
        }
        return id;
    }

    /** Uploads an RGBA frame of width x height into textureId (a new texture when it is -1). */
    public static int loadTexture(byte[] data, int width, int height, int length, int textureId) {
        int id = bind(textureId);
        ByteBuffer pixels = ByteBuffer.wrap(data, 0, length);
        if (textureId == -1) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, pixels);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, pixels);
        }
        return id;
    }

    private static int bind(int textureId) {
        int id = textureId;
        if (id == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            id = textures[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        if (textureId == -1) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        return id;
    }
}
