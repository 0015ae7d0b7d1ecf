// Stand-in for the streaming library's stream settings (com.ralviria.recordlib is served by no
// registry): the values the tree's streamer files read, set through the Builder or the setters.
package com.ralviria.recordlib.service.core;

public class KSYStreamerConfig {

    public enum ENCODE_METHOD {
        SOFTWARE, HARDWARE
    }

    private String mUrl;
    private int mVideoResolution;
    private int mInitAverageVideoBitrate;
    private int mMaxAverageVideoBitrate;
    private int mMinAverageVideoBitrate;
    private int mSampleAudioRateInHz = 44100;
    private boolean mFrontCameraMirror;

    private KSYStreamerConfig(Builder builder) {
        mVideoResolution = builder.mVideoResolution;
        mInitAverageVideoBitrate = builder.mInitAverageVideoBitrate;
        mMaxAverageVideoBitrate = builder.mMaxAverageVideoBitrate;
        mMinAverageVideoBitrate = builder.mMinAverageVideoBitrate;
    }

    public ENCODE_METHOD getEncodeMethod() {
        return ENCODE_METHOD.SOFTWARE;
    }

    /** kbit/s */
    public int getAudioBitrate() {
        return 48;
    }

    public int getAudioChannels() {
        return 1;
    }

    public boolean getDefaultFront() {
        return false;
    }

    public boolean getDefaultLandscape() {
        return false;
    }

    public int getFrameRate() {
        return 15;
    }

    /** milliseconds */
    public int getIFrameInterval() {
        return 3000;
    }

    public int getInitAverageVideoBitrate() {
        return mInitAverageVideoBitrate;
    }

    public int getMaxAverageVideoBitrate() {
        return mMaxAverageVideoBitrate;
    }

    public int getMinAverageVideoBitrate() {
        return mMinAverageVideoBitrate;
    }

    public int getSampleAudioRateInHz() {
        return mSampleAudioRateInHz;
    }

    public void setSampleAudioRateInHz(int rate) {
        mSampleAudioRateInHz = rate;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getVideoResolution() {
        return mVideoResolution;
    }

    public boolean isAutoAdjustBitrate() {
        return mMinAverageVideoBitrate < mMaxAverageVideoBitrate;
    }

    public boolean isEnableStreamStatModule() {
        return true;
    }

    public boolean isEncodeWith265() {
        return false;
    }

    public boolean isFrontCameraMirror() {
        return mFrontCameraMirror;
    }

    public void setFrontCameraMirror(boolean mirror) {
        mFrontCameraMirror = mirror;
    }

    public boolean isSlightBeauty() {
        return false;
    }

    public static class Builder {
        private int mVideoResolution;
        private boolean mManualFocus;
        private int mInitAverageVideoBitrate;
        private int mMaxAverageVideoBitrate;
        private int mMinAverageVideoBitrate;

        public Builder setVideoResolution(int resolution) {
            mVideoResolution = resolution;
            return this;
        }

        public Builder setManualFocus(boolean manual) {
            mManualFocus = manual;
            return this;
        }

        public Builder setInitAverageVideoBitrate(int kbps) {
            mInitAverageVideoBitrate = kbps;
            return this;
        }

        public Builder setMaxAverageVideoBitrate(int kbps) {
            mMaxAverageVideoBitrate = kbps;
            return this;
        }

        public Builder setMinAverageVideoBitrate(int kbps) {
            mMinAverageVideoBitrate = kbps;
            return this;
        }

        public int getInitAverageVideoBitrate() {
            return mInitAverageVideoBitrate;
        }

        public int getMaxAverageVideoBitrate() {
            return mMaxAverageVideoBitrate;
        }

        public int getMinAverageVideoBitrate() {
            return mMinAverageVideoBitrate;
        }

        public KSYStreamerConfig build() {
            return new KSYStreamerConfig(this);
        }
    }
}
