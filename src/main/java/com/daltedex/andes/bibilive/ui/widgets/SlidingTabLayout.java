/*
 * Draws a row of equal-width tab headers bound to a ViewPager. setViewPager rebuilds the headers
 * from the pager's adapter and makes each header's click select its page. It also registers a
 * page-change listener that stores the current position and scroll offset. onDraw reads those two
 * fields to paint dividers between headers and an indicator bar that slides from the selected
 * header towards the next. Until setViewPager adds headers, onDraw paints nothing.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of tab headers for a ViewPager: tapping a header selects its page, and a coloured
 * indicator under the headers follows the pager as it scrolls. Dividers separate the headers.
 */
public class SlidingTabLayout extends LinearLayout {

    /** Builds the header view of the tab at a position. */
    public interface TabHeaderBuilder {
        View buildTabHeader(int position);
    }

    private final Paint mPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mDividerWidth;
    private int[] mIndicatorColors = {0xFF3FC1FF};
    private int[] mDividerColors = {0x1F000000};
    private ViewPager mViewPager;
    private int mSelectedPosition;
    private float mSelectionOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; clearing this flag is what lets the dividers and
        // indicator be painted at all.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are converted from dp to pixels: on a density-2 screen the indicator is 6 px tall
        // and dividers 2 px wide, and the max keeps dividers 1 px wide at density 0.75 where the
        // cast gives 0.
        mIndicatorHeight = (int) (3 * density);
        mDividerWidth = Math.max(1, (int) density);
    }

    /**
     * Colours are picked per tab as index modulo the array length, so with colours {A, B} tabs 0,
     * 1, 2 get A, B, A.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mIndicatorColors = colors;
        invalidate();
    }

    public void setDividerColors(int... colors) {
        mDividerColors = colors;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager, TabHeaderBuilder builder) {
        removeAllViews();
        mViewPager = viewPager;
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A final copy of the loop index is captured so each header's listener selects its own
            // page.
            final int position = i;
            View header = builder.buildTabHeader(i);
            header.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every header an equal share of the row's width.
            addView(header, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Seeds the indicator position so it sits under the current page before any scroll
        // callback arrives.
        mSelectedPosition = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The pager reports the left page of the pair in view and the fraction from 0 to 1
                // scrolled towards the next one; onDraw interpolates between them.
                mSelectedPosition = position;
                mSelectionOffset = positionOffset;
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();
        // Dividers go only between headers, so there are count - 1 of them, each at a header's
        // right edge and spanning the middle half of the height.
        for (int i = 0; i < count - 1; i++) {
            View child = getChildAt(i);
            mPaint.setColor(mDividerColors[i % mDividerColors.length]);
            canvas.drawRect(child.getRight(), height / 4f, child.getRight() + mDividerWidth, height * 3 / 4f, mPaint);
        }
        // The position is clamped in case the pager reports a page past the last header.
        View selected = getChildAt(Math.min(mSelectedPosition, count - 1));
        float left = selected.getLeft();
        float right = selected.getRight();
        // While scrolling from page p to p+1 both edges move linearly: with offset 0.25, header p
        // at 0..100 and p+1 at 100..200, the bar spans 25..125.
        if (mSelectionOffset > 0 && mSelectedPosition < count - 1) {
            View next = getChildAt(mSelectedPosition + 1);
            left += mSelectionOffset * (next.getLeft() - left);
            right += mSelectionOffset * (next.getRight() - right);
        }
        mPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
        // The bar sits flush with the bottom edge and is mIndicatorHeight tall.
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
    }
}
