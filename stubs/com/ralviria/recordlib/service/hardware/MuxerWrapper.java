// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the hardware path's RTMP muxer. Sending to the RTMP server is not rebuilt: it keeps the settings and
// answers its statistics from them (nothing sent, nothing dropped).
package com.ralviria.recordlib.service.hardware;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;

public class MuxerWrapper {
    private KSYStreamerConfig mConfig;
    private Muxer.FORMAT mFormat;
    private Object mDataSource;
    private int mParam;
    private int mVideoFps;
    private long mStartTime;

    public MuxerWrapper(KSYStreamerConfig config, Muxer.FORMAT format) {
        reset(config, format);
    }

    public void reset(KSYStreamerConfig config, Muxer.FORMAT format) {
        mConfig = config;
        mFormat = format;
        mStartTime = System.currentTimeMillis();
    }

    public void setDataSource(Object source) {
        mDataSource = source;
    }

    public void setParam(int param) {
        mParam = param;
    }

    public void setVideoFps(int fps) {
        mVideoFps = fps;
    }

    public String getStreamUrl() {
        return mConfig.getUrl();
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - mStartTime;
    }

    public int getSentFrames() {
        return 0;
    }

    public int getDroppedFrames() {
        return 0;
    }

    public int getAudioFrames() {
        return 0;
    }

    public int getVideoFrames() {
        return 0;
    }

    public float getBufferLevel() {
        return 0;
    }

    public int getNetworkDelay() {
        return 0;
    }

    public int getCacheSize() {
        return 0;
    }

    public void release() {
        mDataSource = null;
    }
}
