/*
 * Adds a search box to a page. The head view holds a search field and the body view holds the page
 * content with a search overlay on top of it. While the field holds text, the overlay shows that
 * query and the page content is hidden. When the field is empty, the content shows again. Leaving
 * or pausing the page resets the field, and a touch outside a focused field takes its focus away.
 * Subclasses must override the three layout-id methods, because the base versions throw as soon as
 * inflation asks for them.
 */
package com.daltedex.andes.baseframe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.search.SearchViewManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.InterceptTouchRelativeLayout;
import com.daltedex.andes.ui.widgets.IconCustomizableEditText;
import com.daltedex.andes.ui.widgets.SearchPhoneNumberEditText;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;

public class SearchSupportedPage extends AbsPage {
    
    private static final String TAG = "SearchSupportedPage";
    
    /**
     * Created once per page in the constructor. Its view is added hidden to the body container in
     * inflateBodyView and shown only while the query is non-empty.
     */
    protected SearchViewManager mSearchViewManager;
    
    protected SearchPhoneNumberEditText mSearchText;
    
    /**
     * Registered on the search field in inflateHeadView and unregistered in onPageDestroy, so one
     * instance serves the page's whole life.
     */
    protected SearchTextChangeListener mSearchTextChangeListener;
    
    public SearchSupportedPage(Activity context) {
        super(context);
        mSearchViewManager = new SearchViewManager();
        mSearchTextChangeListener = new SearchTextChangeListener();
    }
    
    /**
     * Subclasses must return a real layout id; the base version throws a RuntimeException, so a
     * page that forgets fails the first time its head is inflated.
     */
    protected int getLayoutIdPageHead() {
        throw new RuntimeException("getLayoutIdPageHead needs override");
    }
    
    /**
     * The default of -1 is what setPageIndex receives when a subclass does not override this.
     */
    protected int getPageIndex() {
        return -1;
    }
    
    protected int getLayoutIdPageBody() {
        throw new RuntimeException("getLayoutIdPageBody needs override");
    }
    
    /**
     * Id of the SearchPhoneNumberEditText inside the head layout; inflateHeadView looks it up in
     * the inflated head view.
     */
    protected int getSearchEditTextLayoutId() {
        throw new RuntimeException("getSearchEditTextLayoutId needs override");
    }
    
    @Override
    protected View inflateHeadView() {
        Context context = TPApplication.getAppContext();
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the returned view is not attached anywhere yet.
        final View view = inflater.inflate(getLayoutIdPageHead(), null);
        
        if (view != null) {
            mSearchText = (SearchPhoneNumberEditText) view
                    .findViewById(getSearchEditTextLayoutId());
            // The cast requires the search widget's parent to be a LinearLayout, because these
            // params are edited below to set a top margin.
            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mSearchText
                    .getLayoutParams();
            mSearchText.setPageIndex(getPageIndex());
            if (mSearchText != null) {
                mSearchText.registerEditTextChangeListener(mSearchTextChangeListener);
                
                String hint = context.getResources().getString(R.string.local_search_hint);
                mSearchText.getEditText().setHint(hint);
                mSearchText.getEditText().setHintTextColor(SkinManager.getInst().getColor(R.color.white_transparency_500));
                mSearchText.getEditText().setTextColor(SkinManager.getInst().getColor(R.color.white));
                // The inner edit text starts hidden, which is the same state clearSearchText
                // restores when the page is left.
                mSearchText.getEditText().setVisibility(View.GONE);
                
                mSearchText.setSearchIconColor(SkinManager.getInst().getColor(R.color.white));

                // Only on KitKat and newer, the search widget gets a top margin taken from
                // head_bar_top_margin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ll.topMargin = DimentionUtil.getDimen(R.dimen.head_bar_top_margin);
                    mSearchText.setLayoutParams(ll);
                }
            }
        }
        return view;
    }
    
    @Override
    protected View inflateBodyView() {
        // The body layout's root must be an InterceptTouchRelativeLayout, or this cast throws a
        // ClassCastException.
        final InterceptTouchRelativeLayout containerView = (InterceptTouchRelativeLayout) SkinManager.getInst()
                .inflate(mActivity, getLayoutIdPageBody());
        
        mSearchViewManager.getView().setVisibility(View.GONE);
        // Added last with full-size params, so the overlay covers the whole body; it stays hidden
        // until setTextChange shows it.
        containerView.addView(mSearchViewManager.getView(), LayoutParaUtil.fullPara());
        containerView.setInterceptTouchListener(new InterceptTouchRelativeLayout.InterceptTouchListener() {
            @Override
            public void onInterceptTouch(MotionEvent event) {
                // Only ACTION_DOWN is checked, so each new gesture re-tests the touch point once
                // and later move or up events are ignored.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mSearchText != null) {
                        EditText text = mSearchText.getEditText();
                        if (text.isFocused()) {
                            //当EditText有Focus时，只关心按下的位置是否在EditText上
                            Rect outRect = new Rect();
                            // Fills outRect with the edit text's visible bounds; the raw touch
                            // point is then tested against them.
                            text.getGlobalVisibleRect(outRect);
                            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                                //如果触摸事件落点不在EditText上，则清除Focus
                                text.clearFocus();
                            }   
                        }
                    }
                }
            }
        });
        
        return containerView;
    }

    /**
     * Hook called by setTextChange with VISIBLE when the query is empty and GONE otherwise; the
     * base version only logs, so hiding the real content is left to subclasses.
     */
    protected void setContentViewVisibility(int visibility) {
        TLog.d(TAG, "setContentViewVisibility: visibility = " + visibility);
    }
    
    @Override
    protected boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    protected void onPageIn() {
    }
    
    @Override
    protected void onPageResume() {
    }
    
    @Override
    protected void onPagePause() {
        // Pausing resets search mode, text and visibility, the same as leaving the page.
        clearSearchText();
    }
    
    @Override
    protected void onPageOut() {
        clearSearchText();
    }
    
    @Override
    protected void onPageDestroy() {
        // The null check covers a page that is destroyed before its head view was inflated.
        if (mSearchText != null) {
            mSearchText.unregisterEditTextChangeListener(mSearchTextChangeListener);
        }
    }
    
    /**
     * Leaves search mode, empties the text and hides the edit text again. It does nothing when the
     * head was never inflated.
     */
    private void clearSearchText() {
        if (mSearchText != null) {
            mSearchText.setIsSearchMode(false);
            mSearchText.getEditText().setText("");
            mSearchText.getEditText().setVisibility(View.GONE);
        }
    }
    
    /**
     * Receives text and focus events from the search widget; only text changes are acted on.
     */
    private class SearchTextChangeListener implements IconCustomizableEditText.ICustomizableEditTextListener {

        @Override
        public void afterTextChanged(EditText editText) {
            String strQuery = editText.getText().toString();
            setTextChange(strQuery);
        }

        @Override
        public void onFocusChanged(EditText editText, boolean hasFocus) {

        }
        
        /**
         * Empty or null text hides the overlay and asks for the content to be shown. Any other
         * text shows the overlay, passes it the query and hides the content. For example, typing
         * "13" shows the overlay searching "13", and deleting back to "" brings the page content
         * back.
         */
        private void setTextChange(String queryContent) {
            TLog.d(TAG, "setTextChange = " + queryContent);
            if(TextUtils.isEmpty(queryContent)) {
                /* 输入框没有文字时，显示页面内容；否则，显示搜索界面 */
                mSearchViewManager.getView().setVisibility(View.GONE);
                setContentViewVisibility(View.VISIBLE);
            } else {
                mSearchViewManager.getView().setVisibility(View.VISIBLE);
                mSearchViewManager.setSearchText(queryContent);
                setContentViewVisibility(View.GONE);
            }
        }
        
    };
}
