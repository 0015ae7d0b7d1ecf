// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// a bitmap (overlay or watermark) laid over the frame. Drawing it is the library's renderer and is not
// rebuilt: it holds the bitmap.
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.graphics.Bitmap;

public class BitmapFilter extends KSYImageFilter {
    private Bitmap mBitmap;
    private final boolean mFullFrame;

    public BitmapFilter(Bitmap bitmap) {
        this(bitmap, false);
    }

    public BitmapFilter(Bitmap bitmap, boolean fullFrame) {
        mBitmap = bitmap;
        mFullFrame = fullFrame;
    }

    public void draw() {
    }

    @Override
    public void release() {
        super.release();
        mBitmap = null;
    }
}
