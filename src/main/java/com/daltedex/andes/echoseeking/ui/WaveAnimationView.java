package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.WaveView;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

/**
 * This view shows a set of WaveView elements like a sound wave, simulating saying status in Echo Seeking.
 * The wave height of each element is indicated by caller. Caller need know how many WaveView in this object.
 * Caller can use setupWaveView to set WaveView count, startWaveAnimation() to set the crest heights,
 * and stopWaveAnimation() to reset them to the default crest height.
 */
public class WaveAnimationView extends FrameLayout {
    private static final String TAG = "WaveAnimationView";

    private ArrayList<WaveView> mWaveViewList;
    private int mDefaultCrestHeight = 0;

    /******************************************************************/
    // Constructor
    /******************************************************************/

    public WaveAnimationView(Context context) {
        super(context);
        mWaveViewList = new ArrayList<>();
    }

    public WaveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWaveViewList = new ArrayList<>();
    }

    public WaveAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mWaveViewList = new ArrayList<>();
    }

    /******************************************************************/
    // WaveView Management, include setup and destroy
    /******************************************************************/

    public void setupWaveView(int elementCount, int defaultCrestHeight) {

        stopWaveAnimation();

        removeAllViews();

        mWaveViewList = new ArrayList<>();
        for (int index = 0; index < elementCount; index++) {

            WaveView waveView = inflateWaveViewFromXml();

            mWaveViewList.add(waveView);
            this.addView(waveView);
        }
        mDefaultCrestHeight = defaultCrestHeight;
    }

    private WaveView inflateWaveViewFromXml() {

        return (WaveView) SkinManager.getInst().inflate(getContext(), R.layout.wave_animation_view_element);
    }

    public int getWaveElementCount() {
        return mWaveViewList.size();
    }

    /******************************************************************/
    // Wave Animation Management
    /******************************************************************/

    /**
     * Start Wave Animation, but do not start animation repeating.
     * Caller have to stop it when finish
     *
     * @param crestHeightArr styling argument for each element
     */
    public void startWaveAnimation(ArrayList<Integer> crestHeightArr) {

        if (crestHeightArr == null || crestHeightArr.size() != mWaveViewList.size()) {

            TLog.w(TAG, "startWaveAnimation: invalid crestHeightArr");
            return;
        }

        stopWaveAnimation();

        for (int index = 0; index < crestHeightArr.size(); index++) {

            final WaveView waveView = mWaveViewList.get(index);
            final int height = crestHeightArr.get(index);

            waveView.setProgress(height);
        }
    }

    public void stopWaveAnimation() {

        // Reset every element to the default crest height
        for (int index = 0; index < mWaveViewList.size(); index++) {
            if(mWaveViewList.get(index) != null){
                mWaveViewList.get(index).setProgress(mDefaultCrestHeight);
            }
        }
    }
}
