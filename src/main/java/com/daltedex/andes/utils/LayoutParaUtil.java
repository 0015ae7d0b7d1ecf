package com.daltedex.andes.utils;

import android.view.ViewGroup.LayoutParams;

/**
 * Layout params for views added in code.
 */
public class LayoutParaUtil {

    public static LayoutParams fullPara() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public static LayoutParams wrapPara() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /** Full width, own height. */
    public static LayoutParams wrapVertical() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Own width, full height. */
    public static LayoutParams wrapHorizontal() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }
}
