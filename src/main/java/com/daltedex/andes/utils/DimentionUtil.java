package com.daltedex.andes.utils;

import android.content.Context;

import com.daltedex.andes.TPApplication;

/**
 * Dimensions in pixels: dimen resources and dp values.
 */
public class DimentionUtil {

    public static int dip2px(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A dimen resource in whole pixels. */
    public static int getDimen(int resId) {
        return TPApplication.getAppContext().getResources().getDimensionPixelSize(resId);
    }

    /** A dimen resource in pixels, rounded down. */
    public static int getDimenPixel(int resId) {
        return TPApplication.getAppContext().getResources().getDimensionPixelOffset(resId);
    }

    /** A text size dimen resource in pixels (for setTextSize(COMPLEX_UNIT_PX, ...)). */
    public static int getTextSize(int resId) {
        return TPApplication.getAppContext().getResources().getDimensionPixelSize(resId);
    }
}
