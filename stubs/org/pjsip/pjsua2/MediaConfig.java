/* Stand-in for the pjsua2 fork class MediaConfig: media (audio processing/FEC) configuration, kept as given. */
package org.pjsip.pjsua2;

/**
 * Setters only store values in package fields and nothing reads them back through this class,
 * whereas pjsua2's MediaConfig writes each value into a native struct and has getters such as
 * getEcTailLen.
 */
public class MediaConfig {
    int mAecOption;
    int mNsOption;
    int mAgcGain;
    int mAgcThreshold;
    int mFecEnabled;
    int mGrpPkts;
    int mSrcPkts;
    int mEcTailLen;
    int mSndPlayLatency;
    int mSndRecLatency;
    boolean mNoVad;
    String mFecRatio;
    String mWifiFecRatio;
    int mStreamType;

    public void setAec_option(int v) {
        mAecOption = v;
    }

    public void setNs_option(int v) {
        mNsOption = v;
    }

    public void setAgc_gain(int v) {
        mAgcGain = v;
    }

    public void setAgc_threshold(int v) {
        mAgcThreshold = v;
    }

    public void setFec_enabled(int v) {
        mFecEnabled = v;
    }

    public void setGrp_pkts(int v) {
        mGrpPkts = v;
    }

    public void setSrc_pkts(int v) {
        mSrcPkts = v;
    }

    public void setEcTailLen(int v) {
        mEcTailLen = v;
    }

    public void setSndPlayLatency(int v) {
        mSndPlayLatency = v;
    }

    public void setSndRecLatency(int v) {
        mSndRecLatency = v;
    }

    public void setNoVad(boolean v) {
        mNoVad = v;
    }

    public void setFec_ratio(String v) {
        mFecRatio = v;
    }

    public void setWifi_fec_ratio(String v) {
        mWifiFecRatio = v;
    }

    public void setStream_type(int v) {
        mStreamType = v;
    }
}
