// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// matrix helpers for the GL renderer.
package com.ralviria.recordlib.service.hardware;

public class MatrixUtils {

    /** A copy of the 4x4 matrix, flipped vertically (GL textures have their origin at the bottom). */
    public static float[] convert(float[] matrix) {
        float[] out = matrix.clone();
        for (int i = 4; i < 8; i++) {
            out[i] = -matrix[i];
        }
        for (int i = 0; i < 4; i++) {
            out[12 + i] = matrix[12 + i] + matrix[4 + i];
        }
        return out;
    }
}
