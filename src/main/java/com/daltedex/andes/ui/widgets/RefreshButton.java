/*
 * A FrameLayout that shows one centered TextView as its icon and forwards clicks to a single
 * listener. setIcon draws the icon as text in a given typeface and pixel size. startAnimate spins
 * the icon endlessly and stops touch clicks; stopAnimate cancels the spin and restores them, so
 * callers pair the two around a refresh.
 */
package com.daltedex.andes.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class RefreshButton extends FrameLayout {
    private TextView mIcon = null;
    private IOnRefreshStartListener mOnRefreshStartListener = null;

    public RefreshButton(Context context) {
        super(context);

        init();
    }

    public RefreshButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RefreshButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mIcon = new TextView(getContext());
        mIcon.setGravity(Gravity.CENTER);

        addView(mIcon, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The click is reported to the GrowingIO VdsAgent before being turned into a refresh
        // request.
        setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                click();
            }
        });
    }

    public void setOnRefreshStartListener(IOnRefreshStartListener listener) {
        mOnRefreshStartListener = listener;
    }

    /**
     * Public so code can start a refresh directly; setClickable(false) does not block this call.
     * With no listener set, nothing happens.
     */
    public void click() {
        if (mOnRefreshStartListener != null) {
            mOnRefreshStartListener.onRereshStart();
        }
    }

    public void startAnimate() {
        setClickable(false);

        // Pivots on the icon's center and turns 0 to 360 degrees every 500 ms; linear
        // interpolation with infinite restart gives constant speed.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        mIcon.startAnimation(rotateAnimation);
    }

    public void stopAnimate() {
        // getAnimation is null when no animation was started, so stopping without starting only
        // re-enables clicks.
        Animation animation = mIcon.getAnimation();
        if (animation != null) {
            animation.cancel();
        }

        setClickable(true);
    }

    /**
     * The size is in pixels, not scaled pixels.
     */
    public void setIcon(Typeface typeface, String c, float size) {
        mIcon.setTypeface(typeface);
        mIcon.setText(c);
        mIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setIconColor(int color) {
        mIcon.setTextColor(color);
    }

    public interface IOnRefreshStartListener {
        void onRereshStart();
    }
}
