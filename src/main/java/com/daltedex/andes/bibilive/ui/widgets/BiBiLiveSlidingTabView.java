/*
 * Joins a tab header strip and the three-page live pager into one view. The header is bound to the
 * pager with a BiBiLiveTabHeaderBuilder, which builds each tab's icon and title. A page-change
 * listener records the selected index and calls onShown on that page, and the host's onResume
 * repeats that call for the current page. Room id updates and onDestroy are passed on to the
 * pager.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

public class BiBiLiveSlidingTabView extends FrameLayout {

    private static final String TAG = "BiBiLiveSlidingTabView";


    private BiBiLiveSlidingViewPager mSlidingViewPager;

    private SlidingTabLayout mSlidingTabHeader;
    /**
     * Starts at 0 to match the pager's first page, so onResume can notify that page before any
     * swipe has happened.
     */
    private int mCurrentPageIndex = 0;

    public BiBiLiveSlidingTabView(Context context) {
        super(context);
        setupContentView();
    }

    public BiBiLiveSlidingTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContentView();
    }

    public BiBiLiveSlidingTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupContentView();
    }

    /**
     * The header needs the pager and its adapter in place before setViewPager, so both are looked
     * up from the inflated layout first.
     */
    private void setupContentView() {
        inflate(getContext(), R.layout.bibi_live_sliding_tab_view, this);
        mSlidingTabHeader = findViewById(R.id.sliding_tab_header);
        mSlidingViewPager = findViewById(R.id.sliding_view_pager);

        BiBiLiveTabHeaderBuilder bibiLiveTabHeaderBuilder = new BiBiLiveTabHeaderBuilder(getContext());
        mSlidingTabHeader.setViewPager(mSlidingViewPager, bibiLiveTabHeaderBuilder);
        mSlidingTabHeader.setSelectedIndicatorColors(getResources().getColor(R.color.bibi_live_tab_header_selected));
        mSlidingTabHeader.setDividerColors(getResources().getColor(R.color.transparent));

        mSlidingViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                TLog.d(TAG, "onPageSelected: position=[%d]", position);

                mCurrentPageIndex = position;
                // getPage returns null for an index outside 0 to 2, hence the check.
                ILivePage livePage = mSlidingViewPager.getPage(position);
                if (null != livePage) {
                    livePage.onShown();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void updateLiveRoomId(String liveRoomId) {
        mSlidingViewPager.updateLiveRoomId(liveRoomId);
    }

    /**
     * Adds the caller's listener alongside the one set up here; a null listener is ignored.
     */
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        if (onPageChangeListener != null) {
            mSlidingViewPager.addOnPageChangeListener(onPageChangeListener);
        }
    }

    /**
     * To be called from the host's onResume, so the visible page is told it is shown again after
     * the screen comes back.
     */
    public void onResume() {
        ILivePage livePage = mSlidingViewPager.getPage(mCurrentPageIndex);
        if (null != livePage) {
            livePage.onShown();
        }
    }

    public void onDestroy() {
        mSlidingViewPager.onDestroy();
    }

}
