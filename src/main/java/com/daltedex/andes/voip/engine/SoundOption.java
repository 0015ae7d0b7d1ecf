/*
 * Holds one set of audio processing settings: echo-cancellation and noise-suppression option
 * codes, an AGC threshold and gain, and receive and transmit levels. Fields a constructor does not
 * set keep their defaults, 0 for the ints and 1.0f for the two levels. No setters exist, and
 * copy() rebuilds the object through the full constructor.
 */
package com.daltedex.andes.voip.engine;

import java.util.Locale;

public class SoundOption {
    private int mAecOption = 0;
    private int mNsOption = 0;
    private int mAgcThreshold = 0;
    private int mAgcGain = 0;
    private float mRxLevel = 1.0f;
    private float mTxLevel = 1.0f;

    public SoundOption(int mAecOption, int mNsOption) {
        this.mAecOption = mAecOption;
        this.mNsOption = mNsOption;
    }

    /**
     * Overload choice matters here. new SoundOption(1, 2, 3, 4) picks the int constructor below
     * and sets the AGC fields, so the levels are set only when float arguments such as 0.5f are
     * passed.
     */
    public SoundOption(int mAecOption, int mNsOption, float mRxLevel, float mTxLevel) {
        this.mAecOption = mAecOption;
        this.mNsOption = mNsOption;
        this.mRxLevel = mRxLevel;
        this.mTxLevel = mTxLevel;
    }

    public SoundOption(int aecOption, int nsOption, int agcThreshold, int agcGain) {
        mAecOption = aecOption;
        mNsOption = nsOption;
        mAgcGain = agcGain;
        mAgcThreshold = agcThreshold;
    }

    public SoundOption(int aecOption, int nsOption, int agcThreshold, int agcGain,
                       float rxLevel, float txLevel) {
        mAecOption = aecOption;
        mNsOption = nsOption;
        mAgcGain = agcGain;
        mAgcThreshold = agcThreshold;
        mRxLevel = rxLevel;
        mTxLevel = txLevel;
    }

    public int getAecOption() {
        return mAecOption;
    }

    public int getNsOption() {
        return mNsOption;
    }

    public float getRxLevel() {
        return mRxLevel;
    }

    public float getTxLevel() {
        return mTxLevel;
    }

    public int getAgcThreshold() {
        return mAgcThreshold;
    }

    public int getAgcGain() {
        return mAgcGain;
    }

    public SoundOption copy() {
        return new SoundOption(
                mAecOption,
                mNsOption,
                mAgcThreshold,
                mAgcGain,
                mRxLevel,
                mTxLevel
        );
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj != null && obj instanceof SoundOption) {
            SoundOption option = (SoundOption) obj;
            // All six fields must match. The float levels are compared with ==, so 1.0f and
            // 1.00001f count as different.
            ret = (mAecOption == option.getAecOption()
                    && mNsOption == option.getNsOption()
                    && mAgcGain == option.getAgcGain()
                    && mAgcThreshold == option.getAgcThreshold()
                    && mRxLevel == option.getRxLevel()
                    && mTxLevel == option.getTxLevel());
        }
        return ret;
    }

    @Override
    public String toString() {
        // With the defaults this gives "[1, 2, 0, 0, 1.000000, 1.000000]" for AEC 1 and NS 2.
        // Locale.US keeps the decimal point the same on every device.
        return String.format(
                Locale.US,
                "[%d, %d, %d, %d, %f, %f]",
                mAecOption,
                mNsOption,
                mAgcThreshold,
                mAgcGain,
                mRxLevel,
                mTxLevel
        );
    }
}
