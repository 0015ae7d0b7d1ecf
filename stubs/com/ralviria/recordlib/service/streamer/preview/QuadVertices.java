// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the full-screen quad (a triangle strip) and its texture coordinates.
package com.ralviria.recordlib.service.streamer.preview;

import java.nio.FloatBuffer;

public class QuadVertices {
    private static final int COORDS_PER_VERTEX = 2;

    public static final float[] vertexCoords = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    });

    public static int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    public static int getVertexCount() {
        return vertexCoords.length / COORDS_PER_VERTEX;
    }

    public static int getVertexStride() {
        return COORDS_PER_VERTEX * 4;
    }
}
