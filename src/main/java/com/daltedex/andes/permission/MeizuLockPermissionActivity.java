/*
 * Shows a three-page swipeable guide whose layouts depend on a boolean extra under KEY_MX5, read
 * in onCreate before the pages are inflated. A private adapter hands the pre-built views to a
 * ViewPager, which moves itself to page 1 after three seconds and to page 2 three seconds later.
 * Each page selection runs startAmination, which resets a shared counter and animates the page's
 * view with id amination: one long upward move on page 0, a looping slide on page 1, a looping
 * fade on page 2. The last page's button opens the home screen and closes the guide.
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
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public class MeizuLockPermissionActivity extends TPBaseActivity {

    private ViewPager mPager;
    /**
     * Intent extra key: true selects the mx5 layouts and a vertical animation on page 1, while a
     * missing extra or false selects the mx4 ones.
     */
    public static final String KEY_MX5 = "mx5";
    /**
     * Milliseconds per animation leg; the page 0 move uses four times this, 2000 ms.
     */
    private final int amination_time = 500;
    private final int page_wait_time = 3 * 1000;

    /**
     * Cycles begun since the last startAmination; the looping methods restart only while it is
     * below MAX_COUNT.
     */
    private int mAminationCount = 0;
    /**
     * Three cycles of 1000 ms each give about 3000 ms of looping, the same as page_wait_time.
     */
    private int MAX_COUNT = 3;
    /**
     * meizuViews and startAmination both branch on this flag, so it must be read before the pages
     * are built.
     */
    private boolean isMx5 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBooleanExtra returns false when the extra is missing, so the mx4 variant is the
        // default.
        isMx5 = getIntent().getBooleanExtra(KEY_MX5, false);
        mPager = new ViewPager(this);

        ArrayList<View> tmp = meizuViews();
        mPagerAdapter = new MyTabPagerAdapter(tmp);
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(mPageChangeListener);

        // Advance through the guide pages automatically.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPager.setCurrentItem(1, true);
                // Scheduled only once the first advance has run, so page 2 appears about six
                // seconds after creation.
                mPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPager.setCurrentItem(2, true);
                    }
                }, page_wait_time);
            }
        }, page_wait_time);

        setContentView(mPager);
        // Selecting the already current page 0 does not fire onPageSelected, so page 0's animation
        // is started directly on the next line.
        mPager.setCurrentItem(0, true);
        startAmination(0);
    }


    MyTabPagerAdapter mPagerAdapter;

    /**
     * Both branches build three pages with a home button on the last one and differ only in which
     * layouts they inflate.
     */
    private ArrayList<View> meizuViews() {
        ArrayList<View> tmp = new ArrayList<View>();
        if (!isMx5) {
            tmp.add(getLayoutInflater().inflate(R.layout.meizu_mx4_page_1, null));
            tmp.add(getLayoutInflater().inflate(R.layout.meizu_mx4_page_2, null));
            View page3 = getLayoutInflater().inflate(R.layout.meizu_mx4_page_3, null);
            tmp.add(page3);

            // The last page's button opens the launcher through ACTION_MAIN with CATEGORY_HOME in
            // a new task, then finishes the guide so it leaves the back stack.
            page3.findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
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
            tmp.add(getLayoutInflater().inflate(R.layout.meizu_mx5_page_1, null));
            tmp.add(getLayoutInflater().inflate(R.layout.meizu_mx5_page_2, null));
            View page3 = getLayoutInflater().inflate(R.layout.meizu_mx5_page_3, null);
            tmp.add(page3);

            // Same handler as in the mx4 branch, attached to the last mx5 page.
            page3.findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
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
     * Serves the pre-built page views: instantiateItem attaches the stored view and returns it as
     * the page key, and destroyItem detaches that same view, so pages keep their state and
     * listeners when scrolled out and back.
     */
    private class MyTabPagerAdapter extends PagerAdapter {
        public MyTabPagerAdapter(ArrayList<View> listViews) {
            super();
            mListViews = listViews;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Returns the stored page whether or not the pager has attached it; an index outside the
         * list throws IndexOutOfBoundsException.
         */
        public View getPostion(int i) {
            return mListViews.get(i);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view itself as the
            // key.
            return view == object;
        }

        public ArrayList<View> mListViews;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pViewPager = ((ViewPager) container);
            // The list still holds the removed view, so instantiateItem can attach the same object
            // again.
            pViewPager.removeView(mListViews.get(position));
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View layout = mListViews.get(position);
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.addView(layout, 0);
            return layout;
        }
    }

    /**
     * Fades the view in and out, 500 ms each way, and starts again while the counter is below
     * MAX_COUNT. From a reset the counter reads 1, 2 and 3 at the starts of the cycles, so the
     * check fails after the third cycle; startAmination uses this for page 2.
     */
    private void animationAlpha(final View view) {
        mAminationCount = mAminationCount + 1;
        AlphaAnimation alphaShow = new AlphaAnimation(0.0f, 1.0f);
        alphaShow.setDuration(amination_time);
        alphaShow.setRepeatMode(Animation.REVERSE);
        alphaShow.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation alphahidden = new AlphaAnimation(1.0f, 0.0f);
                alphahidden.setDuration(amination_time);
                alphahidden.setRepeatMode(Animation.REVERSE);
                alphahidden.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The counter is shared, so this reads whatever value the latest
                        // startAmination reset and later cycles left.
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
     * Slides the view right by half its own width and back, 500 ms each way, looping like
     * animationAlpha; page 1 on mx4 layouts uses it.
     */
    private void animationMoveX(final View view) {
        mAminationCount = mAminationCount + 1;
        // RELATIVE_TO_SELF values are fractions of the view's size: X moves from 0 to 0.5 of its
        // width and Y stays at 0.
        TranslateAnimation translateAnimationRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimationRight.setDuration(amination_time);
        translateAnimationRight.setRepeatMode(Animation.REVERSE);
        translateAnimationRight.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation translateAnimationLeft = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0f);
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
     * Moves the view up by half its own height over 2000 ms, once: the end listener is empty, so
     * no further cycle follows, and setFillAfter keeps the view at its raised position after the
     * animation ends.
     */
    private void animationMoveY(final View view) {
        mAminationCount = mAminationCount + 1;
        // A Y end value of -0.5 of the view's own height points upward, since positive Y is
        // downward on Android.
        TranslateAnimation translateAnimationTop = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.5f);
        translateAnimationTop.setDuration(amination_time * 4);
        translateAnimationTop.setRepeatMode(Animation.REVERSE);
        translateAnimationTop.setFillAfter(true);
        translateAnimationTop.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(translateAnimationTop);
    }

    /**
     * Moves the view down by half its height and back, 500 ms each way, repeating while the
     * counter is below MAX_COUNT; page 1 on mx5 layouts uses it.
     */
    private void animationMx5MoveY(final View view) {
        mAminationCount = mAminationCount + 1;
        TranslateAnimation translateAnimationTop = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
        translateAnimationTop.setDuration(amination_time);
        translateAnimationTop.setRepeatMode(Animation.REVERSE);
        translateAnimationTop.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation translateAnimationbottom = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
                translateAnimationbottom.setDuration(amination_time);
                translateAnimationbottom.setRepeatMode(Animation.REVERSE);
                translateAnimationbottom.setAnimationListener(new AnimationUtil.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // As in the other loops, this restart is what lets the count reach three
                        // cycles.
                        if (mAminationCount < MAX_COUNT) {
                            animationMx5MoveY(view);
                        }
                    }
                });
                view.startAnimation(translateAnimationbottom);
            }
        });
        view.startAnimation(translateAnimationTop);
    }

    /**
     * Maps page position to animation: 0 gets the single upward move, 1 a slide that depends on
     * isMx5, and 2 the fade. Positions beyond the three pages throw in getPostion before the
     * switch.
     */
    private void startAmination(int index) {
        mAminationCount = 0;
        // Every page layout in both variants must contain a view with id amination, or
        // startAnimation is called on null.
        View view = mPagerAdapter.getPostion(index).findViewById(R.id.amination);
        switch (index) {
            case 0:
                animationMoveY(view);
                break;
            case 1:
                // On page 1 the mx4 layouts slide sideways and the mx5 layouts slide vertically.
                if (!isMx5) {
                    animationMoveX(view);
                } else {
                    animationMx5MoveY(view);
                }
                break;
            case 2:
                animationAlpha(view);
                break;
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {


        @Override
        public void onPageSelected(int position) {
            // Fires for swipes and for the timed setCurrentItem calls, but not when the current
            // page is selected again.
            startAmination(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
