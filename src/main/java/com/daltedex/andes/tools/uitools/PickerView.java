/*
 * Draws a vertical picker of text labels around a fractional position: the nearest labels are
 * scaled and faded by their distance from it, and smoothScrollToPosition animates that position to
 * a whole number. setSelection jumps instead. Normally only indexes 0 to count minus 1 are drawn.
 * Cycle mode wraps out-of-range slots onto labels with floorMod, and infinite mode also lets
 * positions grow past the count, with getPosition mapping a label index to the nearest matching
 * position.
 */
package com.daltedex.andes.tools.uitools;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text labels: the label at the current position is drawn large in the
 * middle, its neighbours smaller and fainter above and below. Positions past the ends wrap
 * around to the other end when cycling is enabled.
 */
public class PickerView extends View {

    private static final long SCROLL_DURATION = 300;
    private static final int VISIBLE_NEIGHBOURS = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> mLabels = new ArrayList<>();
    /**
     * Fractional while a scroll runs; in infinite mode it may exceed the label count or go
     * negative.
     */
    private float mPosition;
    private boolean mCycleEnable;
    private boolean mInfinite;
    private float mTextSize;
    private ValueAnimator mScroller;

    public PickerView(Context context) {
        super(context);
        init(context);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.DKGRAY);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                context.getResources().getDisplayMetrics());
    }

    public void setLabels(List<String> labels) {
        // Keeps the caller's list itself, so later changes to it appear on the next draw.
        mLabels = labels == null ? new ArrayList<String>() : labels;
        invalidate();
    }

    public void setSelection(int index) {
        // Cancelling first stops a running scroll from overwriting the new position on its next
        // frame.
        if (mScroller != null) {
            mScroller.cancel();
        }
        mPosition = index;
        invalidate();
    }

    public void setCycleEnable(boolean enable) {
        mCycleEnable = enable;
        invalidate();
    }

    /** Lets positions grow without bound, so scrolling past the last label goes on forward. */
    public void infiniteScroll(Context context) {
        mInfinite = true;
        invalidate();
    }

    public int getCount() {
        return mLabels.size();
    }

    /** The position showing the label at index: the nearest one ahead of the current position when infinite. */
    public int getPosition(int index) {
        int count = getCount();
        if (!mInfinite || count == 0) {
            return index;
        }
        // Example with 5 labels, position 12, index 1: floorMod(1 - 12, 5) is 4, giving 16, which
        // shows label 16 mod 5, that is 1.
        int current = Math.round(mPosition);
        int offset = Math.floorMod(index - current, count);
        return current + offset;
    }

    public void smoothScrollToPosition(int position) {
        if (mScroller != null) {
            mScroller.cancel();
        }
        // Starting from the current, possibly fractional, position makes an interrupted scroll
        // continue smoothly instead of jumping.
        mScroller = ValueAnimator.ofFloat(mPosition, position);
        mScroller.setDuration(SCROLL_DURATION);
        mScroller.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPosition = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mScroller.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        // The height is split into five rows: the centre row plus two neighbours on each side.
        float itemHeight = getHeight() / (2f * VISIBLE_NEIGHBOURS + 1);
        int center = (int) Math.floor(mPosition);
        // One slot more than the visible neighbours below the centre, since a fractional position
        // such as 3.6 puts label 6 only 2.4 rows away.
        for (int p = center - VISIBLE_NEIGHBOURS; p <= center + VISIBLE_NEIGHBOURS + 1; p++) {
            int index = p;
            if (index < 0 || index >= count) {
                if (!mCycleEnable && !mInfinite) {
                    continue;
                }
                // Example with 5 labels: slot -1 draws label 4 and slot 5 draws label 0.
                index = Math.floorMod(p, count);
            }
            float distance = Math.abs(p - mPosition);
            if (distance > VISIBLE_NEIGHBOURS + 0.5f) {
                continue;
            }
            // Distance 0 gives scale 1, distance 1 gives 0.8 and 2 or more gives 0.6; alpha uses
            // the square, so 255, 163 and 91.
            float scale = 1f - 0.4f * Math.min(distance / VISIBLE_NEIGHBOURS, 1f);
            mPaint.setTextSize(mTextSize * scale);
            mPaint.setAlpha((int) (255 * scale * scale));
            float y = getHeight() / 2f + (p - mPosition) * itemHeight;
            // Shifting by half of ascent plus descent centres the glyphs vertically on y instead
            // of sitting them on it.
            float baseline = y - (mPaint.descent() + mPaint.ascent()) / 2f;
            canvas.drawText(mLabels.get(index), getWidth() / 2f, baseline, mPaint);
        }
    }
}
