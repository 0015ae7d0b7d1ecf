// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the sketch effect over the crop rectangle. The effect's shader is the library's and is not rebuilt:
// the frame is drawn unchanged.
package com.ralviria.recordlib.service.hardware.ksyfilter;

public class SketchFilter extends KSYImageFilter {
    final float mCropX;
    final float mCropY;
    final float mCropWidth;
    final float mCropHeight;

    public SketchFilter(float cropX, float cropY, float cropWidth, float cropHeight) {
        mCropX = cropX;
        mCropY = cropY;
        mCropWidth = cropWidth;
        mCropHeight = cropHeight;
    }
}
