// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the filters between the camera and its two targets (step 0: the preview, step 1: the encoder).
// Running the filters is the library's renderer and is not rebuilt: it keeps the filters and settings.
package com.ralviria.recordlib.service.hardware.ksyfilter;

public class FilterChain {
    private final KSYImageFilter[] mStepFilters = new KSYImageFilter[2];
    private final Object[] mTargets = new Object[2];
    private KSYImageFilter mFilter;
    private int mFilterMode;
    private int mBeautyMode;
    private int mBeautyLevel;
    private boolean mRawVideoEnabled;

    public void setFilter(KSYImageFilter filter) {
        mFilter = filter;
    }

    public void setFilterWithMode(KSYImageFilter filter, int mode) {
        mFilter = filter;
        mFilterMode = mode;
    }

    /** The filter to switch to: the one set on the chain, else one that draws the frame unchanged. */
    public KSYImageFilter getFilter(int filterId) {
        return mFilter != null ? mFilter : new KSYImageFilter();
    }

    public void addFilter(KSYImageFilter filter, int step) {
        mStepFilters[step] = filter;
    }

    public void setTarget(Object target, int step) {
        mTargets[step] = target;
    }

    public void addTarget(Object target, int step) {
        mTargets[step] = target;
    }

    public void setBeautyMode(int mode) {
        mBeautyMode = mode;
    }

    public void setBeautyLevel(int level) {
        mBeautyLevel = level;
    }

    public void setRawVideoEnabled(boolean enabled) {
        mRawVideoEnabled = enabled;
    }

    public void release() {
        mStepFilters[0] = null;
        mStepFilters[1] = null;
        mTargets[0] = null;
        mTargets[1] = null;
        mFilter = null;
    }
}
