package com.daltedex.andes.utils;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public class ColorUtil {

    /** The colour with the given opacity (0..1). */
    public static int getARGB(double alpha, int color) {
        return Color.argb((int) Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
