/*
 * Test screen that starts an echo seek from a button and spins a loading icon until the seek
 * reports back. The click builds an EchoSeeker with this activity as its result listener,
 * registers it with StateEngine and starts it, then shows the spinner. Both onEchoSeekSuccess and
 * onEchoSeekFailed only log and hide the spinner, so the spinner stops on either result.
 */
package com.daltedex.andes.ui.activity.echoseeking;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.echoseeking.EchoSeeker;
import com.daltedex.andes.echoseeking.IEchoSeekResultListener;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

public class FakedEchoSeekingActivity extends Activity implements IEchoSeekResultListener {

    private static final String TAG = "FakedEchoSeekingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fake_echo_seeking);
        Button echSeekButton = (Button) findViewById(R.id.echo_seeking_button);

        if (echSeekButton != null) {
            echSeekButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The seeker is registered with StateEngine before startSeekTask is called, so
                    // it is already registered when the task starts. The second argument is 20 *
                    // 1000 = 20000.
                    EchoSeeker echoSeeker = new EchoSeeker("1", 20*1000, FakedEchoSeekingActivity.this);
                    StateEngine.getInst().setEchoSeeker(echoSeeker);
                    echoSeeker.startSeekTask();

                    startLoadingAnimation();
                }
            });
        }

        // The spinner starts hidden and becomes visible only when startLoadingAnimation runs.
        ImageView loadingView = (ImageView) findViewById(R.id.loading_view);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * One full turn around the view's centre (0.5 of its own width and height) every 1000 ms at
     * constant speed, repeated until stopLoadingAnimation clears it.
     */
    private void startLoadingAnimation() {
        ImageView loadingView = (ImageView) findViewById(R.id.loading_view);

        RotateAnimation rt = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rt.setInterpolator(new LinearInterpolator()); // 设置匀速旋转
        rt.setRepeatMode(Animation.RESTART); // 重复方式
        rt.setRepeatCount(Animation.INFINITE); // 重复次数为无穷次
        rt.setDuration(1000); // 设置动画持续时间

        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation(rt); //开始动画

    }

    /**
     * clearAnimation is needed before hiding, because the infinite repeat would otherwise keep the
     * animation attached to the view.
     */
    private void stopLoadingAnimation() {
        ImageView loadingView = (ImageView) findViewById(R.id.loading_view);
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onEchoSeekSuccess(String candidateId) {
        TLog.d(TAG, "onEchoSeekSuccess: candidateId = " + candidateId);
        stopLoadingAnimation();
    }

    @Override
    public void onEchoSeekFailed(EchoSeekFailedReason echoSeekFailedReason) {
        TLog.d(TAG, "onEchoSeekFailed");
        stopLoadingAnimation();
    }
}
