/*
 * Animates one floating heart per addHeart call: a new TextView is added at the bottom centre,
 * then a ValueAnimator moves it along a random cubic Bezier curve to the top edge while fading it
 * out. Each heart owns its own animator and end points, so overlapping calls animate
 * independently. The view removes itself from the layout when its animation ends.
 */
package com.daltedex.andes.tools.uitools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * Floats hearts up from the bottom centre along a random curve, fading them out as they rise
 * (the upvote animation).
 */
public class PeriscopeLayout extends RelativeLayout {

    private static final int[] HEART_COLORS = {0xFFFF4F6E, 0xFFFFB300, 0xFF3FC1FF, 0xFF7ED321};
    private static final long DURATION = 3000;

    private final Random mRandom = new Random();

    public PeriscopeLayout(Context context) {
        super(context);
    }

    public PeriscopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs a laid-out parent, since the curve is built from getWidth and getHeight at call time.
     */
    public void addHeart() {
        final TextView heart = new TextView(getContext());
        heart.setText("\u2665");
        heart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        heart.setTextColor(HEART_COLORS[mRandom.nextInt(HEART_COLORS.length)]);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        addView(heart, lp);

        // Measuring here gives the heart's size at once, before the layout pass that would place
        // it.
        heart.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        final int width = getWidth();
        final int height = getHeight();
        // This point equals where the layout rules put the heart, so the translations below
        // measure offsets from its real position.
        final PointF start = new PointF((width - heart.getMeasuredWidth()) / 2f, height - heart.getMeasuredHeight());
        // Math.max keeps the bound at least 1 because Random.nextInt rejects zero; with a
        // zero-width view every random x is 0.
        final PointF end = new PointF(mRandom.nextInt(Math.max(width - heart.getMeasuredWidth(), 1)), 0);
        // The control points sit at three quarters and one quarter of the height, so the curve
        // rises steadily while swinging sideways at random.
        final PointF c1 = new PointF(mRandom.nextInt(Math.max(width, 1)), height * 3 / 4f);
        final PointF c2 = new PointF(mRandom.nextInt(Math.max(width, 1)), height / 4f);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                float u = 1 - t;
                // Cubic Bezier in Bernstein form: at t 0.5, with u 0.5, the weights are 0.125,
                // 0.375, 0.375, 0.125 for start, c1, c2, end.
                float x = u * u * u * start.x + 3 * u * u * t * c1.x + 3 * u * t * t * c2.x + t * t * t * end.x;
                float y = u * u * u * start.y + 3 * u * u * t * c1.y + 3 * u * t * t * c2.y + t * t * t * end.y;
                heart.setTranslationX(x - start.x);
                heart.setTranslationY(y - start.y);
                // The linear interpolator makes alpha fall evenly from 1 to 0 over the three
                // seconds.
                heart.setAlpha(u);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Without this removal every heart would stay in the layout, invisible, after its
                // animation.
                removeView(heart);
            }
        });
        animator.start();
    }
}
