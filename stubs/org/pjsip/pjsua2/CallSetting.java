/* Stand-in for the pjsua2 fork class CallSetting: media counts of a call. */
package org.pjsip.pjsua2;

public class CallSetting {
    int mAudioCount = 1;
    int mVideoCount;

    public void setAudioCount(int n) {
        mAudioCount = n;
    }

    public void setVideoCount(int n) {
        mVideoCount = n;
    }
}
