/*
 * Shows one emoji group's panel from a list of EmojiData: a custom group with fewer than two items
 * gets a single tappable image that opens CustomEmojiActivty, and every other group gets a
 * ViewPager of EmojiIconLayout pages above a row of CircleView dots, one dot per page. setEmojis
 * clears all children and rebuilds through initView, which reads the group id, so setGroupId has
 * to be called first for it to count. initView works out how many emojis fit on a page,
 * getDataListView slices the list into pages of that size, and getPageIconView builds the matching
 * dots. The page listener and slideEnter keep mPageIndex and the highlighted dot in step with the
 * pager.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.CircleView;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class EmojiRootViewLayout extends LinearLayout {

    /**
     * Only the value "custom" changes the layout, and only when paired with fewer than two emojis.
     */
    private String mCurrentGroupId;
    private ViewPager mPager;
    /**
     * Despite the name, this is the number of emojis per page, not the number of pages.
     */
    private int mPageCount;
    /**
     * Current page, reset to 0 on every setEmojis and updated by the page listener and slideEnter.
     */
    private int mPageIndex;
    /**
     * Upper limit for mPageCount, so no page holds more than this many emojis.
     */
    public static int MAX_PAGE_COUNT = 8;   //每页最多表情数
    private List<EmojiData> mEmojis;
    /**
     * One dot per page, in page order, filled only when there is more than one page; it stays
     * empty for a single page.
     */
    private List<CircleView> mIconView = new ArrayList<>();
    private boolean mContentViewInitialized = false;
    /**
     * Handed to every EmojiIconLayout page built in getDataListView.
     */
    AbsEmojiView.EmojiViewInterface mCallback;
    public EmojiRootViewLayout(Context context) {
        super(context);
    }

    public EmojiRootViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiRootViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Requires mEmojis to be non-null, because both branches call size() on it.
     */
    private void initView(){
        // Comparing against the literal first means a null group id falls through to the pager
        // branch instead of throwing.
        if("custom".equals(mCurrentGroupId) && mEmojis.size() < 2){
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setPadding(0, DimentionUtil.getDimen(R.dimen.normal_padding), 0, DimentionUtil.getDimen(R.dimen.normal_padding));
            view.setBackgroundColor(SkinManager.getInst().getColor(R.color.andes_highlight));
            view.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.chat_panel_emoji_custom_bg));
            // A click on the lone image opens the custom emoji screen.
            view.setOnClickListener(new OnClickListener(){
                @Override
                @Instrumented
                public void onClick(View v) {
                    // Reports the click to the GrowingIO agent before handling it.
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent(getContext(), CustomEmojiActivty.class);
                    // NEW_TASK is required when startActivity is called from a context that is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });
            addView(view, LayoutParaUtil.fullPara());
        }else{
        // Children stack top to bottom: pager, spacer of emoji_layout_padding, dot row.
        setOrientation(VERTICAL);
        mPager = new ViewPager(TPApplication.getAppContext());
        mPager.setOnPageChangeListener(mPageChangeListener);
        int emojiBodyHeight = getEmojiBodyHeight();
        addView(mPager, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, emojiBodyHeight));
        View blankView = new View(TPApplication.getAppContext());
        addView(blankView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.emoji_layout_padding)));
        // Integer division gives the cell rows that fit, and each row holds two emojis: a 600px
        // body with 200px cells gives 3 rows and 6 per page, while a 1000px body gives 5 rows, 10,
        // capped to 8. The body must be at least one cell tall, or mPageCount becomes 0 and the
        // modulo in getDataListView divides by zero.
        int col = emojiBodyHeight / DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_height);
        mPageCount = 2 * col; //计算表情view的数量
        if (mPageCount > MAX_PAGE_COUNT) {
            mPageCount = MAX_PAGE_COUNT;
        }
        // Pages are built only after mPageCount is known, because getDataListView slices by it.
        List<View> viewList = getDataListView();
        mPager.setAdapter(new MyPagerAdapter(viewList));
        mPager.setCurrentItem(mPageIndex);
        // Dots are built after the pages and added to mIconView, which setIconViewSelected reads
        // next.
        LinearLayout iconView = getPageIconView();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.emoji_layout_icon_size));
        params.setMargins(0, DimentionUtil.getDimen(R.dimen.emoji_cirecle_margin_top), 0, 0);
        addView(iconView, params);
        // Highlights the dot for mPageIndex, which is 0 here; with a single page there are no dots
        // and this does nothing.
        setIconViewSelected(mPageIndex);
        }
    }

    /**
     * Must be set before setEmojis for the custom-group check to see it.
     */
    public void setGroupId(String groupId){
        mCurrentGroupId = groupId;
    }

    /**
     * mIconView is cleared because getPageIconView only appends, so the old dots would otherwise
     * pile up ahead of the new ones.
     */
    public void setEmojis(List<EmojiData> emoji, AbsEmojiView.EmojiViewInterface callback){
        mCallback = callback;
        mEmojis = emoji;
        mPageIndex = 0;
        removeAllViews();
        mIconView.clear();
        initView();
    }

    /**
     * Jumps without animation to the last page (isRight) or the first. The last index comes from
     * the dot count, so with one page mIconView is empty and mPageIndex becomes -1. Does nothing
     * before the pager branch of initView has run.
     */
    public void slideEnter(boolean isRight){
        if(mPager != null){
            if(isRight){
                mPageIndex = mIconView.size()-1;
            }else{
                mPageIndex = 0;
            }
            mPager.setCurrentItem(mPageIndex, false);
        }
    }

    /**
     * 表情页切换时，底部页卡标记跟随改变
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Clearing all dots before highlighting the new one leaves exactly one highlighted
            // dot.
            TLog.d("CHAT", "onPageSelected="+position);
            clearAllIconViewSelected();
            setIconViewSelected(position);
            mPageIndex = position;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            TLog.d("CHAT", "onPageScrollStateChanged="+state);

        }
    };

    /**
     * Serves the prebuilt page views: instantiateItem adds the stored view and returns that same
     * view as the key, which is why isViewFromObject compares by identity. destroyItem only
     * detaches the view and keeps it in the list, so it can be re-added later.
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

    /**
     * Cuts mEmojis into consecutive chunks of mPageCount and builds an EmojiIconLayout for each.
     * With 10 emojis and 8 per page, i=7 closes the first page with 8 and i=9, the last index,
     * closes a second page with 2. An empty list yields no pages.
     */
    private List<View> getDataListView() {
        List<View> pageViews = new ArrayList<>();
        List<EmojiData> rows = new ArrayList<>();
        int size = mEmojis.size();
        for (int i = 0; i < size; i++) {
            rows.add(mEmojis.get(i));
            // The i == size - 1 check flushes a final partial page, which the modulo test alone
            // would never close.
            if (i == size - 1 || i % mPageCount == mPageCount - 1) {//翻页
                TLog.d("CHAT", "ROOT="+i);
                EmojiIconLayout view = new EmojiIconLayout(TPApplication.getAppContext(), getEmojiBodyHeight(), mPageCount, rows, mCallback);
                pageViews.add(view);
                rows = new ArrayList<>();
            }
        }
        return pageViews;
    }


    /**
     * 获得页卡底部标记图标容器
     */
    private LinearLayout getPageIconView(){
        LinearLayout pageIconLayout = new LinearLayout(TPApplication.getAppContext());
        // Rounds up to match getDataListView's page count: 10 emojis at 8 per page gives
        // ceil(1.25) = 2. An empty list gives 0.
        int count = (int) Math.ceil(mEmojis.size() * 1.0 / mPageCount);
        TLog.d("CHAT", "tab count="+count);
        // Leading space that centres the dots: (screen width - gaps between dots - dot widths) /
        // 2. For 1080px width, 20px padding, 30px dots and 2 pages: (1080 - 20 - 60) / 2 = 500.
        int offstep = (ScreenSizeUtil.getScreenSize().widthPixels - DimentionUtil.getDimen(R.dimen.emoji_icon_padding)*(count-1)-DimentionUtil.getDimen(R.dimen.emoji_layout_icon_size)*count) / 2;
        View blankView = new View(TPApplication.getAppContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(offstep, LayoutParams.MATCH_PARENT);
        pageIconLayout.addView(blankView, params);
        // A single page gets only the leading spacer and no dots.
        if(count > 1){
            for(int i=0; i<count;i++){
                CircleView icon = new CircleView(TPApplication.getAppContext());
                icon.setColor(SkinManager.getInst().getColor(R.color.black_transparency_50));
                ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.emoji_layout_icon_size), LayoutParams.MATCH_PARENT);
                pageIconLayout.addView(icon, params2);
                View blank = new View(TPApplication.getAppContext());
                ViewGroup.LayoutParams params3 = new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.emoji_icon_padding), LayoutParams.MATCH_PARENT);
                pageIconLayout.addView(blank, params3);
                // Index i of mIconView matches page i of the pager.
                mIconView.add(icon);
            }
        }
        return pageIconLayout;
    }

    /**
     * Resets every dot to the unselected colour.
     */
    private void clearAllIconViewSelected(){
        for(CircleView view : mIconView)
            view.setColor(SkinManager.getInst().getColor(R.color.black_transparency_50));
    }

    /**
     * Returns without change when no dot exists at that index, as on a single page or for an index
     * past the end.
     */
    private void setIconViewSelected(int i){
        if(mIconView ==null || mIconView.size()<=i){
            return;
        }
        CircleView view = mIconView.get(i);
        view.setColor(SkinManager.getInst().getColor(R.color.black_transparency_700));
    }

    /**
     * Height left for the pager: chat panel height minus top padding, the spacer, the dot row
     * height and the dot bottom margin. Both initView and each page in getDataListView use it, so
     * they agree on page height.
     */
    private int getEmojiBodyHeight(){
        return ScreenSizeUtil.getChatPanelHeight() - DimentionUtil.getDimen(R.dimen.emoji_body_top_padding) - DimentionUtil.getDimen(R.dimen.emoji_layout_padding) - DimentionUtil.getDimen(R.dimen.emoji_layout_icon_size) - DimentionUtil.getDimen(R.dimen.emoji_cirecle_margin_bottom);
    }
}
