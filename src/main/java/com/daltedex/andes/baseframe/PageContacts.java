/*
 * Runs the contacts tab. A ContactViewManager builds the contact view, and this page adds that
 * view into its own body and passes page events and user-info callbacks on to it. Resuming
 * refreshes the header item and, once, an import hint. Pausing or leaving clears the contact badge
 * in both the stored preference and the hosting activity.
 */
package com.daltedex.andes.baseframe;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactViewManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.model.metainfo.IUserMetaInfoChangeListener;
import com.daltedex.andes.permission.PermissionGuideGenerator;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.InterceptTouchRelativeLayout;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.walkietalkie.R;

public class PageContacts extends SearchSupportedPage implements IUserMetaInfoChangeListener
{
    private static final String TAG = "PageContacts";

    private ContactViewManager mContactViewManager;

    public PageContacts(Activity activity)
    {
        super(activity);
        TLog.d(TAG, "init");
        // The manager is built in the constructor because inflateBodyView, which runs later, adds
        // its root view to the body.
        mContactViewManager = new ContactViewManager(mActivity);
    }

    @Override
    protected int getPageIndex()
    {
        return 1;
    }

    @Override
    protected int getLayoutIdPageHead()
    {
        return R.layout.page_two_head;
    }

    @Override
    protected int getLayoutIdPageBody()
    {
        return R.layout.page_two_body;
    }

    @Override
    protected int getSearchEditTextLayoutId()
    {
        return R.id.info_search;
    }

    @Override
    protected void setContentViewVisibility(int visibility)
    {
        super.setContentViewVisibility(visibility);
        // The manager's root view follows the page's visibility, on top of whatever the superclass
        // toggles. It is changed only when it is non-null and actually differs.
        if (mContactViewManager.getRootView() != null && mContactViewManager.getRootView().getVisibility() != visibility)
        {
            mContactViewManager.getRootView().setVisibility(visibility);
        }
    }

    @Override
    protected View inflateHeadView()
    {
        View headView = super.inflateHeadView();
        TextView headTitleText = (TextView) headView.findViewById(R.id.icon_title);
        headTitleText.setText(mActivity.getString(R.string.tab_two));
        return headView;
    }

    @Override
    protected View inflateBodyView()
    {
        InterceptTouchRelativeLayout bodyView = (InterceptTouchRelativeLayout) super.inflateBodyView();
        // The body is added to the layout only if the inflated view exists. The user-info listener
        // is registered either way, and onPageDestroy removes it.
        if (bodyView != null)
        {
            bodyView.addView(mContactViewManager.getRootView(), LayoutParaUtil.fullPara());
        }
        UserMetaInfoManager.getInst().registerInfoChangeListener(this);
        return bodyView;
    }

    @Override
    protected boolean handleIntent(Intent intent)
    {
        return false;
    }

    @Override
    protected void onPageIn()
    {
        TLog.d(TAG, "onPageIn");
        super.onPageIn();
        UsageUtils.record("/UI/TAB_PAGE/", "PAGE_CONTACTS", "SHOW");
    }

    @Override
    protected void onPageResume()
    {
        TLog.d(TAG, "onPageResume");
        super.onPageResume();

        // On every resume the contact-permission state is re-checked before the header item is
        // redrawn.
        PermissionGuideGenerator.sysConatactPermissionChanged();
        updateHeadItem();

        // A one-shot hint. When the stored flag is true, the hint is shown and the flag is set to
        // false, so later resumes skip it until something sets it again.
        if(PrefUtil.getKeyBoolean("FIRST_SHOW_IMPORT_HINT_HOME", false)){
            mContactViewManager.showFirstImportHint();
            PrefUtil.setKey("FIRST_SHOW_IMPORT_HINT_HOME", false);
        }
    }

    @Override
    protected void onPagePause()
    {
        TLog.d(TAG, "onPagePause");
        super.onPagePause();

        // close badge
        PrefUtil.setKey("contact_badge_need_show", false);
        ((TTabActivity) mActivity).updateBadgeInPageContacts(0);
    }

    @Override
    protected void onPageOut()
    {
        TLog.d(TAG, "onPageOut");
        super.onPageOut();

        // close badge
        PrefUtil.setKey("contact_badge_need_show", false);
        ((TTabActivity) mActivity).updateBadgeInPageContacts(0);
    }

    @Override
    protected void onPageDestroy()
    {
        TLog.d(TAG, "onPageDestroy");
        super.onPageDestroy();
        UserMetaInfoManager.getInst().unregisterInfoChangeListener(this);
    }

    @Override
    public void onUserMetaInfoUpdateStarted()
    {
        int count = UserMetaInfoManager.getInst().getCurrentUserCount();
        TLog.d(TAG, "onUserMetaInfoUpdateStarted: count = " + count);

        // Refreshes the view data only when the current user count is exactly 1. With a count of 0
        // or 2, this callback only logs.
        if (count == 1)
        {
            mContactViewManager.updateViewData();
        }
    }

    @Override
    public void onUserMetaInfoUpdateFinished()
    {
        TLog.d(TAG, "onUserMetaInfoUpdateFinished");
        mContactViewManager.onUserMetaInfoUpdateFinished();
    }

    @Override
    public void onUserMetaInfoChanged()
    {
        TLog.d(TAG, "onUserMetaInfoChanged");
        // The whole content view is rebuilt on any user-info change. The narrower update for
        // finished updates is handled in onUserMetaInfoUpdateFinished.
        mContactViewManager.updateContentView();
    }

    public void updateHeadItem()
    {
        mContactViewManager.updateHeadItemView();
    }
}
