package com.daltedex.andes.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.daltedex.andes.presentation.PresentationClient;
import com.daltedex.presentation.service.toast.ToolbarToast;
import com.daltedex.walkietalkie.R;

/**
 * The banner strip at the top of the chats list: one full-width BannerView per toolbar toast
 * of the presentation service, side by side and scrolled sideways. Empty when there is none.
 */
public class ScrollBannerView extends HorizontalScrollView implements PresentationClient.IToolbarInterface {

    private final LinearLayout mBannerList;

    public ScrollBannerView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        mBannerList = new LinearLayout(context);
        mBannerList.setOrientation(LinearLayout.HORIZONTAL);
        addView(mBannerList);
    }

    /** Shows the current toolbar toasts; a toast whose image cannot be loaded is left out. */
    @Override
    public void update() {
        mBannerList.removeAllViews();
        int width = getResources().getDisplayMetrics().widthPixels;
        for (ToolbarToast toast : PresentationClient.getInstance().getToolbarToastList()) {
            BannerView banner = (BannerView) LayoutInflater.from(getContext())
                    .inflate(R.layout.scroll_banner_item, mBannerList, false);
            if (banner.setToast(toast, this)) {
                mBannerList.addView(banner, new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
                PresentationClient.getInstance().showToast(toast.getId());
            }
        }
    }

    public void dismiss() {
        mBannerList.removeAllViews();
    }
}
