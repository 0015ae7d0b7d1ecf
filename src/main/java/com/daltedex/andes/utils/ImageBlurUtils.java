/*
 * Blurs a bitmap by averaging each pixel with its neighbours within radius, first along rows and
 * then along columns, and runs both passes twice so the result comes closer to a Gaussian blur.
 * The result is a new ARGB_8888 bitmap; the input and the context are not used beyond reading
 * pixels.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box blur run twice over rows and columns.
 */
public class ImageBlurUtils {

    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            // Rows: neighbouring pixels are 1 apart and each row starts w further on.
            boxBlur(pixels, w, h, radius, 1, w);
            // Columns: neighbouring pixels are w apart and each column starts 1 further on.
            boxBlur(pixels, h, w, radius, w, 1);
        }
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /** Blurs each of {@code lines} lines of {@code length} pixels; step between pixels and between lines. */
    private static void boxBlur(int[] pixels, int length, int lines, int radius, int step, int lineStep) {
        // The line is copied first because results are written back in place, and later averages
        // must read unblurred values.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[base + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts only real pixels, so radius 2 at
                // i = 0 averages 3 pixels; radius 0 leaves the line unchanged.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = line[k];
                    // An unsigned shift keeps alpha in 0..255 instead of going negative.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                pixels[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
