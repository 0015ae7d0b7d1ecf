package com.daltedex.andes.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.daltedex.andes.TPApplication;
import com.daltedex.walkietalkie.R;

/**
 * Screen sizes in pixels and the status bar.
 */
public class ScreenSizeUtil {

    public static class ScreenSize {
        public int widthPixels;
        public int heightPixels;
        /** Diagonal in inches. */
        public double size;
    }

    public static ScreenSize getScreenSize() {
        DisplayMetrics metrics = getMetrics();
        ScreenSize screenSize = new ScreenSize();
        screenSize.widthPixels = metrics.widthPixels;
        screenSize.heightPixels = metrics.heightPixels;
        double w = metrics.widthPixels / (double) metrics.xdpi;
        double h = metrics.heightPixels / (double) metrics.ydpi;
        screenSize.size = Math.sqrt(w * w + h * h);
        return screenSize;
    }

    /** Screen height without the navigation bar. */
    public static int getNoNavbarScreenHeight() {
        return getMetrics().heightPixels;
    }

    /** Screen height left to a window below the status bar. */
    public static int getAvailScreenHeight() {
        return getNoNavbarScreenHeight() - getStatusBarHeight();
    }

    public static int getStatusBarHeight() {
        Resources res = TPApplication.getAppContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : DimentionUtil.dip2px(TPApplication.getAppContext(), 24);
    }

    /** The chat panel takes the lower three fifths of the screen. */
    public static int getChatPanelHeight() {
        return getNoNavbarScreenHeight() * 3 / 5;
    }

    /** Side of the speaker button over a landscape video: a quarter of the short screen side. */
    public static int getVideoSpeakerButtonLandscreenSize() {
        DisplayMetrics metrics = getMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) / 4;
    }

    /** Pixels for a value in dp. */
    public static int getDpValueFromPixel(Context context, int dp) {
        return DimentionUtil.dip2px(context, dp);
    }

    public static void initStatusBarBackground(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.status_bar_background));
        }
    }

    private static DisplayMetrics getMetrics() {
        return TPApplication.getAppContext().getResources().getDisplayMetrics();
    }
}
