/*
 * Holds one image for FFStreamer.sendImgNoException and hosts the native library loading that
 * FFStreamer's static initializer runs.
 */
package com.ralviria.recordlib.service.streamer;

import android.util.Log;

public class VideoFrame {
    private static final String TAG = "VideoFrame";

    public long timestamp;
    public byte[] mData;
    public int mOrientation;
    public int imgWidth;
    public int imgHeight;
    public int imgDegree;
    public int mType;

    /**
     * Loads the libraries in order; the first failure stops the rest and is only logged at debug
     * level, so later native calls fail with UnsatisfiedLinkError instead.
     */
    public static void loadLibrary() {
        try {
            System.loadLibrary("reverb");

            System.loadLibrary("Denoise_export");
            System.loadLibrary("ksyyuv");
            System.loadLibrary("ksystreamer");
        } catch (UnsatisfiedLinkError err) {
            Log.d(TAG, "load library failed");
        }
    }


    /**
     * Stores dst by reference rather than copying it, and writes degree to both imgDegree and
     * mOrientation.
     */
    public void copyImage(byte[] dst, long timestamp, int imgWidth, int imgHeight, int type, int degree) {
        this.timestamp = timestamp;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.imgDegree = degree;
        this.mType = type;
        this.mOrientation = degree;

        mData = dst;
    }

    public void releaseNativeAllocation() {
        mData = null;
    }
}
