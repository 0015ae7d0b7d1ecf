/*
 * Runs a three-page guide that advances on its own. The second and third page layouts depend on
 * whether a particular security package is installed. onCreate builds the pages through
 * nubiaViews, hands them to MyTabPagerAdapter and schedules page changes at about 3 s and 6 s.
 * Each selected page reaches startAmination through mPageChangeListener, which animates the view
 * with id amination on that page. The three animation methods share mAminationCount:
 * startAmination resets it to 0 and each cycle increments it, which bounds how many cycles run.
 * The last page's setup button opens the home screen and finishes the activity.
 */
package com.daltedex.andes.permission;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.utils.AnimationUtil;
import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public class NubiaBackgroundPermissGuide extends TPBaseActivity {
    /**
     * Duration in milliseconds of each half of an animation cycle, so one in-and-out or
     * out-and-back cycle lasts 1000 ms.
     */
    private final int amination_time = 500;
    /**
     * Delay in milliseconds before each automatic page advance; the chained posts reach page 1 at
     * about 3000 ms and page 2 at about 6000 ms after onCreate.
     */
    private final int page_wait_time = 3000;
    private ViewPager mPager;
    /**
     * Number of cycles started for the current page's animation; all three animation chains share
     * it, and startAmination resets it.
     */
    private int mAminationCount = 0;
    /**
     * Limit checked when a cycle ends: the count goes 1, 2, 3, so three cycles run when nothing
     * resets the count in between.
     */
    private int MAX_COUNT = 3;

    MyTabPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPager = new ViewPager(this);
        // The page list must exist before the adapter is built, and the startAmination(0) call at
        // the end of onCreate reads it through the adapter.
        ArrayList<View> listView = nubiaViews();
        mPagerAdapter = new MyTabPagerAdapter(listView);
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(mPageChangeListener);
        // The second post is queued only when the first one runs, so page 2 comes page_wait_time
        // after page 1. Nothing removes these posts, so both jumps happen even if the user has
        // already swiped, and each jump that changes the page triggers onPageSelected.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPager.setCurrentItem(1, true);
                mPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPager.setCurrentItem(2, true);
                    }
                }, page_wait_time);
            }
        }, page_wait_time);
        setContentView(mPager);

        // Page 0 is the starting page, so its animation is started by a direct call rather than by
        // waiting for the page listener.
        mPager.setCurrentItem(0, true);
        startAmination(0);
    }

    /**
     * Returns three pages in page order, and startAmination indexes the list by that position. The
     * first layout is the same in both branches; pages two and three come from one of two layout
     * sets, chosen by PackageUtil.isPackageInstalled.
     */
    private ArrayList<View> nubiaViews() {
        ArrayList<View> tmp = new ArrayList<View>();
        if (PackageUtil.isPackageInstalled("cn.nubia.security")) {
            tmp.add(getLayoutInflater()
                    .inflate(R.layout.nubia_z5_page_1, null));
            tmp.add(getLayoutInflater()
                    .inflate(R.layout.nubia_z5_page_2, null));
            View page = getLayoutInflater().inflate(R.layout.nubia_z5_page_3, null);
            tmp.add(page);
            // The setup button exists only on the third page; it starts the home screen as a new
            // task and then finishes this guide.
            page.findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);

                    finish();
                }
            });
        } else {
            tmp.add(getLayoutInflater()
                    .inflate(R.layout.nubia_z5_page_1, null));
            tmp.add(getLayoutInflater()
                    .inflate(R.layout.nubia_z7_page_2, null));
            View page = getLayoutInflater().inflate(R.layout.nubia_z7_page_3, null);
            tmp.add(page);
            // Same button behaviour as in the other branch, attached to the alternative third-page
            // layout.
            page.findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);

                    finish();
                }
            });
        }

        return tmp;
    }

    /**
     * One cycle fades the view in from transparent to opaque, then fades it back out when the
     * fade-in ends. The fade-out's end listener starts another cycle while mAminationCount is
     * below MAX_COUNT. Each step is created only after the previous one ends, so the steps never
     * overlap on the view.
     */
    private void animationAlpha(final View view) {
        // Counted when a cycle starts, so the check in the final listener includes the cycle that
        // just finished.
        mAminationCount++;
        AlphaAnimation alphaShow = new AlphaAnimation(0, 1);
        alphaShow.setDuration(amination_time);
        alphaShow.setRepeatMode(Animation.REVERSE);
        alphaShow.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation alphahidden = new AlphaAnimation(1, 0);
                alphahidden.setDuration(amination_time);
                alphahidden.setRepeatMode(Animation.REVERSE);
                alphahidden.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mAminationCount < MAX_COUNT) {
                            animationAlpha(view);
                        }
                    }
                });
                view.startAnimation(alphahidden);
            }
        });
        view.startAnimation(alphaShow);
    }

    /**
     * Same cycle structure as animationAlpha, but it slides the view right and back.
     * RELATIVE_TO_SELF values are fractions of the view's own size, so a 200 px wide view moves
     * 100 px.
     */
    private void animationMoveX(final View view) {
        mAminationCount++;
        TranslateAnimation translateAnimationRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimationRight.setDuration(amination_time);
        translateAnimationRight.setRepeatMode(Animation.REVERSE);
        translateAnimationRight.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation translateAnimationLeft = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                translateAnimationLeft.setDuration(amination_time);
                translateAnimationLeft.setRepeatMode(Animation.REVERSE);
                translateAnimationLeft.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mAminationCount < MAX_COUNT) {
                            animationMoveX(view);
                        }
                    }
                });
                view.startAnimation(translateAnimationLeft);
            }
        });
        view.startAnimation(translateAnimationRight);
    }

    /**
     * Same cycle structure, along y: the first step moves the view down by half its own height,
     * because positive y points downward, and the second step brings it back.
     */
    private void animationMoveY(final View view) {
        mAminationCount++;
        TranslateAnimation translateAnimationTop = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        translateAnimationTop.setDuration(amination_time);
        translateAnimationTop.setRepeatMode(Animation.REVERSE);
        translateAnimationTop.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation translateAnimationBottom = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                translateAnimationBottom.setDuration(amination_time);
                translateAnimationBottom.setRepeatMode(Animation.REVERSE);
                translateAnimationBottom.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mAminationCount < MAX_COUNT) {
                            animationMoveY(view);
                        }
                    }
                });
                view.startAnimation(translateAnimationBottom);
            }
        });
        view.startAnimation(translateAnimationTop);
    }

    /**
     * Resets the shared counter so the new page gets its full set of cycles, then picks the
     * animation by page index: 0 fades, 1 moves sideways, 2 moves vertically. Any other index
     * matches no case, but getPostion runs first and throws IndexOutOfBoundsException for an index
     * outside the list.
     */
    private void startAmination(int position) {
        mAminationCount = 0;
        View tmp = mPagerAdapter.getPostion(position).findViewById(R.id.amination);
        switch (position) {
            case 0:
                animationAlpha(tmp);
                break;
            case 1:
                animationMoveX(tmp);
                break;
            case 2:
                animationMoveY(tmp);
                break;
        }
    }

    /**
     * Only onPageSelected acts, and it responds both to the scheduled jumps and to user swipes by
     * restarting the animation for the new current page.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            startAmination(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Serves a fixed list of views built in advance. Each view is also its own key object, so
     * isViewFromObject is an identity check and the same instance is attached again when a page is
     * recreated.
     */
    private class MyTabPagerAdapter extends PagerAdapter {
        public ArrayList<View> mListViews;

        public MyTabPagerAdapter(ArrayList<View> listViews) {
            this.mListViews = listViews;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Gives startAmination a page's view by index without going through the pager.
         */
        public View getPostion(int postion) {
            return mListViews.get(postion);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Detaches the view from the pager but keeps it in mListViews, so instantiateItem can
         * attach that same view again later.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View layout = mListViews.get(position);
            ((ViewPager) container).addView(layout, 0);
            return layout;
        }
    }
}
