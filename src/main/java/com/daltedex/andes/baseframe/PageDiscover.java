/*
 * Builds the Discover tab, which reports page index 2. It hands the header, body and search-box
 * layout ids to the search-capable base page and sets the header title. It then fills three rows
 * (echo seeking, sound wall and live hall) with glyph icons, text and sizing, all wired to one
 * click listener that starts an activity per row. The echo row's title and flag icon depend on two
 * preferences. They are set when the body is inflated and set again on every resume, so a click
 * that marks the echo guide as shown appears the next time the page resumes.
 */
package com.daltedex.andes.baseframe;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.bibilive.ui.LiveHallActivity;
import com.daltedex.andes.echoseeking.ui.EchoSeekingActivity;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.ui.widgets.SettingItemCell;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.web.WebActivity;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class PageDiscover extends SearchSupportedPage {

    /**
     * Kept as a field because onPageResume rewrites its title and flag, so inflateBodyView must
     * have run before the first resume.
     */
    SettingItemCell mEchoView;

    /**
     * Scroll container toggled by setContentViewVisibility; stays null until the body has been
     * inflated.
     */
    View mScrollView;

    public PageDiscover(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutIdPageHead() {
        return R.layout.page_three_head;
    }

    @Override
    protected int getLayoutIdPageBody() {
        return R.layout.page_three_body;
    }

    @Override
    protected int getSearchEditTextLayoutId() {
        return R.id.info_search;
    }

    @Override
    protected View inflateHeadView() {
        View v = super.inflateHeadView();
        TextView mainTitle = (TextView)v.findViewById(R.id.icon_title);
        mainTitle.setText(mActivity.getString(R.string.tab_three));
        return v;
    }

    @Override
    protected int getPageIndex(){
        return 2;
    }

    @Override
    protected View inflateBodyView(){
        View v = super.inflateBodyView();
        mScrollView = v.findViewById(R.id.setting_scroll);

        mEchoView = (SettingItemCell)v.findViewById(R.id.echo_seeking);
        mEchoView.setOnClickListener(mClickListener);
        mEchoView.setIcon("y", TouchPalTypeface.ICON1);
        mEchoView.setMainText(getEchoTitle());
        mEchoView.setIconSize(DimentionUtil.getDimen(R.dimen.basic_text_size_5));
        mEchoView.setIconColor(SkinManager.getInst().getColor(R.color.white));
        mEchoView.setIconPadding(DimentionUtil.getDimen(R.dimen.dlg_edittext_inner_padding));
        mEchoView.setIconMargin(DimentionUtil.getDimen(R.dimen.dlg_edittext_inner_margin));
        mEchoView.setIconBackground(SkinManager.getInst().getDrawable(R.drawable.circle_bar_red_16));
        // The flag glyph appears only when both preferences are true; any other combination clears
        // the flag by setting empty flag text.
        if(PrefUtil.getKeyBoolean("ECHO_SETTING", false)
                && PrefUtil.getKeyBoolean("ECHO_SEEKING_GUIDE_SHOWN", false)){
            mEchoView.setFlagIcon("c", TouchPalTypeface.ICON1);
        } else {
            mEchoView.setFlagText("");
        }

        SettingItemCell soundView = (SettingItemCell)v.findViewById(R.id.sound_wall);
        soundView.setOnClickListener(mClickListener);
        soundView.setIcon("t", TouchPalTypeface.ICON1);
        soundView.setMainText(mActivity.getString(R.string.sound_wall));
        soundView.setIconSize(DimentionUtil.getDimen(R.dimen.basic_text_size_1));
        soundView.setIconColor(SkinManager.getInst().getColor(R.color.discover_sound_wall_color));

        SettingItemCell bibiLive = (SettingItemCell)v.findViewById(R.id.bibi_live);
        bibiLive.setOnClickListener(mClickListener);
        bibiLive.setIcon("s", TouchPalTypeface.ICON2);
        bibiLive.setMainText(mActivity.getString(R.string.bibi_live_entrance));
        bibiLive.setIconSize(DimentionUtil.getDimen(R.dimen.basic_text_size_1));
        bibiLive.setIconColor(SkinManager.getInst().getColor(R.color.bibi_live_enterance_color));
        return v;
    }

    @Override
    protected void setContentViewVisibility(int val){
        // The null check skips calls made before the body exists, and the comparison avoids
        // setting a visibility the view already has.
        if(mScrollView != null && mScrollView.getVisibility() != val){
            mScrollView.setVisibility(val);
        }
    }

    @Override
    protected boolean handleIntent(Intent intent){
        return false;
    }

    @Override
    protected void onPageIn(){
        super.onPageIn();
        UsageUtils.record("/UI/TAB_PAGE/", "PAGE_DISCOVER", "SHOW");
    }

    @Override
    protected void onPageResume() {
        // Repeats the title and flag logic from inflateBodyView so preference changes made while
        // the page was away, such as the guide flag set by an echo click, appear on return.
        mEchoView.setMainText(getEchoTitle());
        if(PrefUtil.getKeyBoolean("ECHO_SETTING", false)
                && PrefUtil.getKeyBoolean("ECHO_SEEKING_GUIDE_SHOWN", false)){
            mEchoView.setFlagIcon("c", TouchPalTypeface.ICON1);
        } else {
            mEchoView.setFlagText("");
        }
    }

    @Override
    protected void onPagePause() {

    }

    @Override
    protected void onPageOut(){

    }

    @Override
    protected void onPageDestroy(){

    }
    /**
     * One listener shared by all three rows; it branches on the clicked view's id, and ids it does
     * not know fall through to default and do nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            // Reports the click to the analytics agent before any row-specific handling runs.
            VdsAgent.onClick(this, v);
            Intent intent = null;
            switch (v.getId()) {
                case R.id.sound_wall:
                    intent = new Intent(mActivity, WebActivity.class);
                    intent.putExtra("url", "http://app-service.example/andes/sound_wall.html?current=0&num=20");
                    mActivity.startActivity(intent);
                    UsageUtils.record("/UI/PAGE_ME/", "BUTTON_SOUND_WALL", "CLICK");
                    break;
                case R.id.echo_seeking:
                    intent = new Intent(mActivity, EchoSeekingActivity.class);
                    mActivity.startActivity(intent);
                    // Sets the guide flag only the first time it is false; after that getEchoTitle
                    // returns the short title, and the flag glyph can appear once ECHO_SETTING is
                    // also true.
                    if(!PrefUtil.getKeyBoolean("ECHO_SEEKING_GUIDE_SHOWN", false)){
                        PrefUtil.setKey("ECHO_SEEKING_GUIDE_SHOWN", true);
                    }
                    UsageUtils.record("/UI/ECHO_SEEKING/", "ENTRANCE", "CLICK");
                    break;
                case R.id.bibi_live:
                    Intent it = new Intent(mActivity, LiveHallActivity.class);
                    mActivity.startActivity(it);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Until the guide has been shown, the title joins title and subtitle with a hyphen, e.g. title
     * "A" and subtitle "B" give "A-B"; afterwards it returns "A" alone.
     */
    private String getEchoTitle(){
        if(!PrefUtil.getKeyBoolean("ECHO_SEEKING_GUIDE_SHOWN", false)){
            return String.format("%s-%s", mActivity.getString(R.string.echo_title), mActivity.getString(R.string.echo_subtitle));
        }
        return mActivity.getString(R.string.echo_title);
    }
}
