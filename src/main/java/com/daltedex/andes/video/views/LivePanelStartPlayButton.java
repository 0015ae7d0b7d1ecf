/*
 * Shows the live panel's play button and animates it out when a stream starts and back in when it
 * pauses. Each animate call first measures the button unconstrained and stores that size. It then
 * builds a four-part set: a move toward the panel's lower-left with shrink, collapse and fade, or
 * the reverse of that. The offsets come from the AnimationConfig panel size. The start animation
 * also hides the view when it finishes. resetButtonLayoutParams reapplies the stored size and does
 * nothing until an animate call has run.
 */
package com.daltedex.andes.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.AnimationUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;

public class LivePanelStartPlayButton extends FrameLayout {

    private static final String TAG = "LivePanelStartPlayButton";

    /**
     * Together with the height field below, this holds the size from the latest animate call's
     * measure; it stays zero until one has run.
     */
    private int mMeasuredButtonWidth;

    private int mMeasureButtonHeight;

    public LivePanelStartPlayButton(Context context) {
        super(context);
        setupContentView();
    }

    public LivePanelStartPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupContentView();
    }

    public LivePanelStartPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupContentView();
    }

    /**
     * The play icon is drawn as text in the ICON2 icon typeface, so the string picks a glyph in
     * that font.
     */
    private void setupContentView() {
        inflate(getContext(), R.layout.live_panel_start_play_button, this);

        TextView playIcon = findViewById(R.id.play_icon);
        playIcon.setTypeface(TouchPalTypeface.ICON2);
        playIcon.setText("4");
    }

    /**
     * 开启直播的时候，播放按钮消失
     * 效果为：向左下方移动, 同时缩小并淡出
     */
    public void animateWhenLiveStart(AnimationConfig animationConfig, final IAnimationListener animationListener) {
        // UNSPECIFIED in both directions makes the button report its natural content size,
        // whatever size its parent gave it.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        mMeasuredButtonWidth = getMeasuredWidth();
        mMeasureButtonHeight = getMeasuredHeight();

        int livePanelWidth = animationConfig.livePanelWidth;
        int livePanelHeight = animationConfig.livePanelHeight;

        // For example, a 1080 by 600 panel with a padding of 16 gives distX = 540 - 48 = 492 and
        // distY = 300 - 48 = 252, and odd sizes round down when halved.
        int distX = livePanelWidth / 2 - DimentionUtil.getDimen(R.dimen.normal_padding) * 3;
        int distY = livePanelHeight / 2 - DimentionUtil.getDimen(R.dimen.normal_padding) * 3;
        // Offsets are relative to the laid-out position, so the view ends distX to the left and
        // distY lower down.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, -distX, 0, distY);

        //缩小效果
        Animation shrunkAnimation = AnimationUtil.createShrunkAnimation(
                this,
                DimentionUtil.getDimen(R.dimen.normal_padding) * 2,
                1000
        );
        //变成点的效果
        Animation collapseAnimation = AnimationUtil.createCollapseAnimation(
                this,
                DimentionUtil.getDimen(R.dimen.normal_padding) * 2,
                1000
        );
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

        //组合效果
        AnimationSet animationSet = new AnimationSet(false);
        // An AnimationSet pushes its duration down to each child, so all four parts run together
        // over 500 ms.
        animationSet.setDuration(500);
        // Keeps the final moved, shrunk and faded state after the set ends instead of snapping
        // back to the original look before the view is hidden.
        animationSet.setFillAfter(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(shrunkAnimation);
        animationSet.addAnimation(collapseAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);

                if (animationListener != null) {
                    animationListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The caller is told first, and only then is the view set to INVISIBLE.
                super.onAnimationEnd(animation);

                if (animationListener != null) {
                    animationListener.onAnimationEnd();
                }

                //播放按钮消失隐藏
                setVisibility(View.INVISIBLE);
            }
        });

        startAnimation(animationSet);
    }

    /**
     * 这个动画就是开始播放的反向状态
     */
    public void animateWhenLivePause(AnimationConfig animationConfig, final IAnimationListener animationListener) {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        mMeasuredButtonWidth = getMeasuredWidth();
        mMeasureButtonHeight = getMeasuredHeight();

        int livePanelWidth = animationConfig.livePanelWidth;
        int livePanelHeight = animationConfig.livePanelHeight;

        int distX = livePanelWidth / 2 - DimentionUtil.getDimen(R.dimen.normal_padding) * 3;
        int distY = livePanelHeight / 2 - DimentionUtil.getDimen(R.dimen.normal_padding) * 3;

        TLog.d(TAG, "distanceX = " + distX + ", distanceY = " + distY);

        // Starts at the offset where animateWhenLiveStart ended and returns to the laid-out
        // position; the two animations meet only if both get the same panel size.
        TranslateAnimation translateAnimation = new TranslateAnimation(-distX, 0, distY, 0);

        //拉长效果
        Animation elongationAnimation = AnimationUtil.createElongationAnimation(
                this,
                DimentionUtil.getDimen(R.dimen.normal_padding) * 2,
                1000
        );
        //展开效果
        Animation expandAnimation = AnimationUtil.createExpandAnimation(
                this,
                DimentionUtil.getDimen(R.dimen.normal_padding) * 2,
                1000
        );
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

        //组合效果
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setDuration(500);
        animationSet.setFillAfter(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(elongationAnimation);
        animationSet.addAnimation(expandAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);

                if (animationListener != null) {
                    animationListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Unlike the start animation, this end callback changes no visibility, so the view
                // must already be visible for this animation to show.
                super.onAnimationEnd(animation);

                if (animationListener != null) {
                    animationListener.onAnimationEnd();
                }
            }
        });

        startAnimation(animationSet);
    }

    /**
     * Pins width and height to the stored measured size. getLayoutParams must return params here,
     * so the view needs a parent or params set beforehand.
     */
    public void resetButtonLayoutParams() {
        if (mMeasureButtonHeight != 0 && mMeasuredButtonWidth != 0) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = mMeasuredButtonWidth;
            layoutParams.height = mMeasureButtonHeight;
            setLayoutParams(layoutParams);
        }
    }

    /**
     * Panel size used to compute the move offsets, in the same units as the padding dimension it
     * is combined with.
     */
    public static class AnimationConfig {
        public int livePanelWidth;
        public int livePanelHeight;

        public AnimationConfig(int livePanelWidth, int livePanelHeight) {
            this.livePanelWidth = livePanelWidth;
            this.livePanelHeight = livePanelHeight;
        }
    }

    /**
     * Receives the start and end of either animation set, and every call site checks for a null
     * listener first.
     */
    public interface IAnimationListener {
        void onAnimationStart();
        void onAnimationEnd();
    }
}
