/*
 * Search bar for the tab pages that switches between an idle state and a search state by handing
 * the IconCustomizableEditText base a config of icon objects. Idle means the field is unfocused,
 * empty and not in search mode; then the title, search and add icons show, while focus, text or
 * search mode shows the back icon instead, and the clear icon shows only in search mode with text.
 * The constructors do no setup, so setPageIndex must be called to build the icons, and the index
 * is stored first because the right-hand icon list reads it. The icons share mIsSearchMode with
 * onFocusChange, and search and menu taps record usage events tagged with the page name.
 */
package com.daltedex.andes.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.ui.activity.addfriends.AddFriendsActivity;
import com.daltedex.andes.ui.activity.groupinfo.GroupAddActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public class SearchPhoneNumberEditText extends IconCustomizableEditText
{
    private static final String TAG = "SearchPhoneNumberEditText";
    
    /**
     * Tab page this bar sits on: 0, 1 and 2 map to page names in getUsagePageInfo, and 2 also
     * drops the search icon; stays -1 until setPageIndex is called.
     */
    private int mPageIndex = -1;
    /**
     * True from a search icon tap until a back icon tap; keeps the field visible and the back icon
     * shown even when the field is empty and unfocused.
     */
    private boolean mIsSearchMode = false;
    
    public SearchPhoneNumberEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchPhoneNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchPhoneNumberEditText(Context context) {
        super(context);
    }

    /**
     * Builds a fresh icon config on each call, so the icons reflect the current mPageIndex.
     */
    private void init(){
        setup(new PhoneNumberCustomizeConfig());
        setBackgroundColor(SkinManager.getInst().getColor(R.color.common_bar_backgroundcolor));
    }

    /**
     * Stores the index before init because PhoneNumberCustomizeConfig decides from it whether to
     * add the search icon; calling this again rebuilds the config with the new index.
     */
    public void setPageIndex(int pageIndex){
        this.mPageIndex = pageIndex;
        this.init();
    }

    public void setIsSearchMode(boolean isOn){
        mIsSearchMode = isOn;
    }
    
    /**
     * Gaining focus always shows the reported view; losing it hides the view only when the field
     * is empty and search mode is off, so a typed query or an open search keeps the bar on screen.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        super.onFocusChange(v, hasFocus);
        
        if (hasFocus) {
            v.setVisibility(View.VISIBLE);
        } else {
            if (TextUtils.isEmpty(mEditText.getText()) && !mIsSearchMode) {
                v.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Example: index 1 gives "PAGE_CONTACTS", so a search tap records
     * "LOCAL_SEARCH/PAGE_CONTACTS"; any other index, including the initial -1, gives an empty name
     * and only the prefix is recorded.
     */
    private String getUsagePageInfo(){
        return mPageIndex == 0 ? "PAGE_CHATS" : mPageIndex == 1 ? "PAGE_CONTACTS" : mPageIndex == 2 ? "PAGE_DISCOVER" : "";
    }
    
    private class PhoneNumberCustomizeConfig implements ICustomizeConfig {
        private ArrayList<ICustomizableIcon> mIconsLeft;
        private ArrayList<ICustomizableIcon> mIconsRight;
        
        public PhoneNumberCustomizeConfig(){
            this.setupIconsLeft();
            this.setupIconsRight();
        }
        
        private void setupIconsLeft(){
            mIconsLeft = new ArrayList<ICustomizableIcon>();
            mIconsLeft.add(new TitleIcon());
            mIconsLeft.add(new BackIcon());
        }
        
        /**
         * The order of adds sets the on-screen order: add, then search unless on page 2, then
         * clear.
         */
        private void setupIconsRight(){
            mIconsRight = new ArrayList<ICustomizableIcon>();
            mIconsRight.add(new AddIcon());
            if (mPageIndex != 2) {
                mIconsRight.add(new SearchIcon());
            }
            mIconsRight.add(new ClearIcon());
        }
        
        /**
         * Content types other than LEFT and RIGHT get null, meaning no icons.
         */
        @Override
        public ArrayList<ICustomizableIcon> getIcons(ContentType iconType) {
            return iconType == ContentType.LEFT ? mIconsLeft : iconType == ContentType.RIGHT ? mIconsRight : null;
        }

        @Override
        public int getIconLayoutId(ContentType iconType) {
            return iconType == ContentType.LEFT ? R.layout.search_edit_text_left_icons : iconType == ContentType.RIGHT ? R.layout.search_edit_text_right_icons : iconType == ContentType.TEXT ? R.layout.search_edit_text : -1;
        }

        @Override
        public void onSetupEditText(EditText editText) {
            // Making the parent focusable in touch mode gives the cleared focus a place to land,
            // so the field starts unfocused and the idle icons show.
            if (editText != null && editText.getParent() != null) {
                ((ViewGroup)editText.getParent()).setFocusableInTouchMode(true);
                ((ViewGroup)editText.getParent()).setFocusable(true);
                editText.clearFocus();
            }
        }
    }

    private class TitleIcon implements ICustomizableIcon {

        @Override
        public int getIconViewId() {
            return R.id.icon_title;
        }

        @Override
        public void onSetupIconView(View iconView) {

        }

        @Override
        public void onClickIcon(EditText editText) {

        }

        /**
         * Same rule as the search and add icons: shown only in the idle state.
         */
        @Override
        public boolean isIconVisible(EditText editText) {
            return !editText.isFocused() && TextUtils.isEmpty(editText.getText().toString()) && !mIsSearchMode;
        }

    }
    
    private class BackIcon implements ICustomizableIcon {

        @Override
        public int getIconViewId() {
            return R.id.icon_back;
        }

        /**
         * Draws the icon as a glyph of the ICON1 typeface rather than as an image.
         */
        @Override
        public void onSetupIconView(View iconView) {
            ((TextView)iconView).setTypeface(TouchPalTypeface.ICON1);
            ((TextView)iconView).setText("1");
        }

        /**
         * Search mode is cleared and the text emptied before focus is dropped, so any focus-loss
         * handling sees an idle field; the field is then hidden outright.
         */
        @Override
        public void onClickIcon(EditText editText) {
            mIsSearchMode = false;

            editText.setText("");
            editText.clearFocus();
            editText.setVisibility(View.GONE);
        }

        /**
         * Exact opposite of the title icon rule, so one of the two left icons is shown at any
         * time.
         */
        @Override
        public boolean isIconVisible(EditText editText) {
            return editText.isFocused() || !TextUtils.isEmpty(editText.getText().toString()) || mIsSearchMode;
        }

    }
    
    private class SearchIcon implements ICustomizableIcon{

        @Override
        public int getIconViewId() {
            return R.id.icon_search;
        }

        @Override
        public void onSetupIconView(View iconView) {
            ((TextView)iconView).setTypeface(TouchPalTypeface.ICON1);
            ((TextView)iconView).setText("0");
        }

        /**
         * Search mode is set before focus is requested so the back and clear rules already see it
         * when the field gains focus.
         */
        @Override
        public void onClickIcon(EditText editText) {
            mIsSearchMode = true;
            editText.setVisibility(View.VISIBLE);
            editText.requestFocus();
            UsageUtils.record("/UI/TAB_PAGE/", "LOCAL_SEARCH/" + getUsagePageInfo(), "CLICK");
        }

        @Override
        public boolean isIconVisible(EditText editText) {
            return !editText.isFocused() && TextUtils.isEmpty(editText.getText().toString()) && !mIsSearchMode;
        }
        
    }
    
    private class ClearIcon implements ICustomizableIcon{

        @Override
        public int getIconViewId() {
            return R.id.icon_clear;
        }

        @Override
        public void onSetupIconView(View iconView) {
            ((TextView)iconView).setTypeface(TouchPalTypeface.ICON1);
            ((TextView)iconView).setText("4");
        }

        @Override
        public void onClickIcon(EditText editText) {
            editText.setText("");
        }

        /**
         * Net result: visible only in search mode with non-empty text, so typing after a search
         * tap shows it and an empty field hides it even while focused.
         */
        @Override
        public boolean isIconVisible(EditText editText) {
            if(editText == null){
                return false;
            }
            if(mIsSearchMode){
                if(editText.isFocused() || !TextUtils.isEmpty(editText.getText().toString())){
                    String text = editText.getText().toString();
                    if(!TextUtils.isEmpty(text)){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
        
    }
    
    private class AddIcon implements ICustomizableIcon{

        /**
         * Last menu popup created; the menu and root click handlers dismiss it through this field.
         */
        PopupWindow popupWindow;
        
        @Override
        public int getIconViewId() {
            return R.id.icon_add;
        }

        @Override
        public void onSetupIconView(View iconView) {
            ((TextView)iconView).setTypeface(TouchPalTypeface.ICON1);
            ((TextView)iconView).setText("5");
        }

        /**
         * Opens the menu, then drops focus from the field so it does not stay focused behind the
         * popup.
         */
        @Override
        public void onClickIcon(EditText editText) {
            this.showMenuAdd();
            editText.clearFocus();
            UsageUtils.record("/UI/TAB_PAGE/", "TOP_ADD_ICON/" + getUsagePageInfo(), "CLICK");
        }

        @Override
        public boolean isIconVisible(EditText editText) {
            if(editText == null){
                return false;
            }
            if(!editText.isFocused() && !mIsSearchMode && TextUtils.isEmpty(editText.getText().toString())){
                return true;
            }else{
                return false;
            }
        }

        /**
         * Time of the last popup dismissal in milliseconds; 0 until one closes, so the first tap
         * always opens the menu.
         */
        private long dismissTime;
        /**
         * A tap within 300 ms of a dismissal is ignored: dismissed at 1000 and tapped at 1200
         * gives a gap of 200, so nothing opens, while a tap at 1300 gives 300 and opens a new
         * popup.
         */
        private void showMenuAdd() {
            //防止点击popupwindow消失的时候，重新show出来。
            if (System.currentTimeMillis() - dismissTime >= 300L) {
                View view = getPopupView();
                // Full-screen popup so a tap anywhere outside the menu lands on the root view
                // beneath it and closes it.
                popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        dismissTime = System.currentTimeMillis();
                    }
                });
                popupWindow.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.transparent));
                VdsAgent.showAsDropDown(popupWindow, mIconRight, 0, 0);
            }
        }

        /**
         * Builds a full-size root holding the menu aligned to its right edge with a right margin;
         * each menu entry starts its screen, dismisses the popup and logs the entry with the page
         * name.
         */
        private View getPopupView() {
            RelativeLayout root = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            rl.setMargins(0, 0, DimentionUtil.getDimen(R.dimen.add_menu_margin_right), 0);
            View layout = SkinManager.getInst().inflate(getContext(), R.layout.dialog_pop_add);
            TextView groupIcon = (TextView) layout.findViewById(R.id.group_icon);
            groupIcon.setTypeface(TouchPalTypeface.ICON2);
            groupIcon.setText("b");
            layout.findViewById(R.id.group).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    startGroupInfoActivity();
                    if(popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    UsageUtils.record("/UI/TAB_PAGE/", "TOP_ADD_ICON/LAUNCH_GROUP_CHAT/" + getUsagePageInfo(), "CLICK");

                }
            });
            TextView inviteIcon = (TextView) layout.findViewById(R.id.invite_icon);
            inviteIcon.setTypeface(TouchPalTypeface.ICON1);
            inviteIcon.setText("j");
            layout.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    startAddFriendsActivity();
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    UsageUtils.record("/UI/TAB_PAGE/", "TOP_ADD_ICON/INVITE_FRIEND/" + getUsagePageInfo(), "CLICK");

                }
            });

            root.addView(layout, rl);
            // Taps on the root outside the menu only dismiss the popup.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            });
            return root;
        }

        /**
         * Passes an empty member list under "group_member_normalized_list"; FLAG_ACTIVITY_NEW_TASK
         * is required because the start goes through the application context, not an activity.
         */
        private void startGroupInfoActivity() {
            Intent it = new Intent(getContext(), GroupAddActivity.class);
            ArrayList<String> memberList = new ArrayList<>();
            it.putStringArrayListExtra("group_member_normalized_list", memberList);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TPApplication.getAppContext().startActivity(it);
        }

        /**
         * Names the target by package and class name instead of by class object, and also starts
         * it from the application context with FLAG_ACTIVITY_NEW_TASK.
         */
        private void startAddFriendsActivity() {
            Intent it = new Intent();
            it.setClassName("com.daltedex.walkietalkie", AddFriendsActivity.class.getName());
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TPApplication.getAppContext().startActivity(it);
        }

    }

    /**
     * Both views are looked up by id on each call; if either id is not in the inflated layouts the
     * lookup returns null and the call throws.
     */
    public void setSearchIconColor(int color){
        ((TextView)findViewById(R.id.icon_search)).setTextColor(color);
        ((TextView)findViewById(R.id.icon_clear)).setTextColor(color);
    }

}
