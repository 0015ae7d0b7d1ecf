/*
 * Holds a fixed set of three pages (comments, vote, audiences), built once in setup and served by
 * a simple adapter over a list of views. The PAGE_INDEX constants tie together the order the pages
 * are added in, getPage, and the adapter's titles, so these must stay in step. getPage returns
 * each page as an ILivePage, which the sliding tab view and updateLiveRoomId use to notify pages.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class BiBiLiveSlidingViewPager extends ViewPager {


    private static final String TAG = "LiveViewPager";

    public static final int PAGE_INDEX_COMMENTS  = 0;
    public static final int PAGE_INDEX_VOTE   = 1;
    public static final int PAGE_INDEX_AUDIENCES   = 2;
    /**
     * Must equal the number of pages added in setup; updateLiveRoomId loops up to it.
     */
    public static final int PAGE_COUNT   = 3;

    private PageComments mPageComments;
    private PageVote mPageVote;
    private PageAudiences mPageAudiences;

    public BiBiLiveSlidingViewPager(Context context) {
        super(context);
        setup();
    }

    public BiBiLiveSlidingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Each page fills the pager; the order of the add calls decides each page's position and must
     * match the PAGE_INDEX constants.
     */
    private void setup() {
        ArrayList<View> pageList = new ArrayList<>();

        mPageComments = new PageComments(getContext());
        mPageVote = new PageVote(getContext());
        mPageAudiences = new PageAudiences(getContext());
        mPageComments.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPageVote.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPageAudiences.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pageList.add(mPageComments);
        pageList.add(mPageVote);
        pageList.add(mPageAudiences);

        setAdapter(new LiveViewPagerAdapter(pageList));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * Passes the same room id to every page, for indexes 0 up to PAGE_COUNT minus 1.
     */
    public void updateLiveRoomId(String liveRoomId) {
        for (int pageIndex = 0; pageIndex < PAGE_COUNT; pageIndex++) {
            ILivePage livePage = getPage(pageIndex);
            if (null != livePage) {
                livePage.updateLiveId(liveRoomId);
            }
        }
    }

    /**
     * Only the comments page receives onDestroy.
     */
    public void onDestroy() {
        mPageComments.onDestroy();
    }

    /**
     * Maps an index to its page; any other value, such as 3 or -1, yields null.
     */
    public ILivePage getPage(int pageIndex) {
        ILivePage livePage = null;
        switch (pageIndex) {
            case PAGE_INDEX_COMMENTS:
                livePage = mPageComments;
                break;
            case PAGE_INDEX_VOTE:
                livePage = mPageVote;
                break;
            case PAGE_INDEX_AUDIENCES:
                livePage = mPageAudiences;
                break;
            default:
                break;
        }
        return livePage;
    }

    /**
     * Works over a fixed list of views; the view object itself is the key for each position.
     */
    private class LiveViewPagerAdapter extends PagerAdapter {

        private ArrayList<View> mViewList;

        public LiveViewPagerAdapter(ArrayList<View> list) {
            mViewList = list;
        }

        /**
         * The view itself is returned as the key, which is why isViewFromObject compares by
         * identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //将要显示的视图加入ViewPager
            ((ViewPager) container).addView(mViewList.get(position), 0);
            //返回页面和对应位置参数
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(mViewList.get(position));
        }

        @Override
        public int getCount() {
            // Three for the list built in setup.
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An index with no matching case gets an empty title.
            String pageTitle = "";
            Resources resources = getContext().getResources();

            switch (position) {
                case PAGE_INDEX_COMMENTS:
                    pageTitle = resources.getString(R.string.bibi_live_comment);
                    break;
                case PAGE_INDEX_VOTE:
                    pageTitle = resources.getString(R.string.bibi_live_vote);
                    break;
                case PAGE_INDEX_AUDIENCES:
                    pageTitle = resources.getString(R.string.bibi_live_audience);
                    break;
                default:
                    break;
            }
            return pageTitle;
        }
    }
}
