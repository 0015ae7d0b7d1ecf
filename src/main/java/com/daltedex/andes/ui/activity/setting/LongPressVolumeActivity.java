/*
 * Settings page for the "volumn_mode" preference, which counts as true when unset, with a two-page
 * image guide below the switch. The switch flips the stored value, updates its image, records a
 * usage event and sends the "com.daltedex.andes_volumn_mode_change" broadcast through the
 * application context. The guide pager shows image views built by getDataListView. A row of
 * CircleView dots tracks the selected page: mIconView holds one dot per page in page order, and
 * the page-change listener recolours them.
 */
package com.daltedex.andes.ui.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.uitools.CircleView;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class LongPressVolumeActivity extends TPBaseActivity {
    /**
     * Holds one dot per guide page, in the same order as the pager pages; initPager fills it.
     */
    private List<CircleView> mIconView = new ArrayList<>();
    private ViewPager mPager;

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.switch_button:
                    boolean isFloat = PrefUtil.getKeyBoolean("volumn_mode", true);
                    isFloat = !isFloat;
                    PrefUtil.setKey("volumn_mode", isFloat);
                    findViewById(R.id.switch_image).setSelected(isFloat);
                    UsageUtils.record("/UI/PAGE_ME/", "CHECKBOX_VOLUME_KEY_SPEAK", isFloat ? "ENABLE" : "CANCEL");
                    // The intent carries no extras, so the new value can only be read from the
                    // stored preference.
                    Intent intent = new Intent("com.daltedex.andes_volumn_mode_change");
                    TPApplication.getAppContext().sendBroadcast(intent);
                    break;

                case R.id.back:
                    finish();
                    break;
            }

        }
    };
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {


        }

        @Override
        public void onPageSelected(int position) {
            clearAllIconViewSelected();
            setIconViewSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            TLog.d("CHAT", "onPageScrollStateChanged=" + state);
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SkinManager.getInst().inflate(this, R.layout.activity_long_press_volume));
        ScreenSizeUtil.initStatusBarBackground(this);
        initView();
        // initPager runs after initView and creates the page dots.
        initPager();
    }

    private void initView() {
        AndesNormalHeadBar headbar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headbar.setBackClickListener(mClickListener);

        headbar.setTitle(getString(R.string.switch_volumn_maintext));


        findViewById(R.id.switch_button).setOnClickListener(mClickListener);
        boolean isFloat = PrefUtil.getKeyBoolean("volumn_mode", true);
        findViewById(R.id.switch_image).setSelected(isFloat);
    }


    private void initPager() {
        mPager = (ViewPager) findViewById(R.id.pager);
        // The first dot is highlighted directly at the end of this method instead of relying on
        // this listener when page 0 is set.
        mPager.setOnPageChangeListener(mPageChangeListener);
        List<View> listView = getDataListView();
        mPager.setAdapter(new MyPagerAdapter(listView));
        mPager.setCurrentItem(0);
        LinearLayout tabView = (LinearLayout) findViewById(R.id.select);
        // Each dot is a square as wide as the icon-size dimension, with that same value as its
        // left and right margin. Neighbouring dots are therefore three widths apart centre to
        // centre: with a width of 10 px, the centres sit at 15 px and 45 px.
        int width = DimentionUtil.getDimen(R.dimen.setting_layout_icon_size);
        LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(width, width);
        layoutparam.setMargins(width, 0, width, 0);
        int i = 0;
        // The dot count follows the page list, so adding a page in getDataListView adds a dot with
        // no other change.
        for (i = 0; i < listView.size(); i++) {
            CircleView circleView = new CircleView(this);
            circleView.setColor(SkinManager.getInst().getColor(R.color.black_transparency_500));
            tabView.addView(circleView, layoutparam);
            mIconView.add(circleView);
        }
        setIconViewSelected(0);
    }

    /**
     * Builds the guide pages in display order: two padded image views whose images are centred and
     * not scaled.
     */
    private List<View> getDataListView() {
        int padding = DimentionUtil.getDimen(R.dimen.setting_item_guide_margin);
        List<View> list = new ArrayList<View>();

        ImageView tab = new ImageView(this);
        tab.setImageResource(R.drawable.setting_volume_talk_guide1);
        tab.setScaleType(ImageView.ScaleType.CENTER);
        tab.setLayoutParams(LayoutParaUtil.wrapPara());
        tab.setPadding(padding, padding, padding, padding);
        list.add(tab);

        ImageView tab1 = new ImageView(this);
        tab1.setScaleType(ImageView.ScaleType.CENTER);
        tab1.setLayoutParams(LayoutParaUtil.wrapPara());
        tab1.setPadding(padding, padding, padding, padding);
        tab1.setImageResource(R.drawable.setting_volume_talk_guide2);
        list.add(tab1);


        return list;
    }

    /**
     * Each page is a prebuilt view. instantiateItem attaches the view and returns it as the page
     * key, which is why isViewFromObject compares by identity. destroyItem detaches that same view
     * so it can be attached again later.
     */
    private class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {

            this.mListViews = mListViews;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }
    }

    private void clearAllIconViewSelected() {
        for (CircleView view : mIconView) {
            view.setColor(SkinManager.getInst().getColor(R.color.black_transparency_500));
        }
    }

    /**
     * An index past the last dot changes nothing; the index is expected to be non-negative.
     */
    private void setIconViewSelected(int index) {
        if (mIconView != null && mIconView.size() > index) {
            mIconView.get(index).setColor(SkinManager.getInst().getColor(R.color.common_bar_backgroundcolor));
        }
    }
}
