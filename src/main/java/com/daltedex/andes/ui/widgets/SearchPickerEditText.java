/*
 * Search field for picker screens, built on IconCustomizableEditText like the tab-page search bar
 * but with no search mode or page index. Each constructor calls init, so the config is in place as
 * soon as the view exists: a search glyph on the left that is always shown and focuses the field
 * when tapped, and a clear glyph on the right shown only while the field holds text. The field
 * starts unfocused because its parent is made focusable and takes the cleared focus.
 */
package com.daltedex.andes.ui.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class SearchPickerEditText extends IconCustomizableEditText
{
    
    public SearchPickerEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SearchPickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchPickerEditText(Context context) {
        super(context);
        init();
    }

    private void init(){
        setup(new SearchPickerCustomizeConfig());
    }

    /**
     * Icon lists are built once per config with one icon on each side; content types other than
     * LEFT and RIGHT get null.
     */
    private class SearchPickerCustomizeConfig implements ICustomizeConfig {
        private ArrayList<ICustomizableIcon> mIconsLeft;
        private ArrayList<ICustomizableIcon> mIconsRight;
        
        public SearchPickerCustomizeConfig(){
            this.setupIconsLeft();
            this.setupIconsRight();
        }
        
        private void setupIconsLeft(){
            mIconsLeft = new ArrayList<ICustomizableIcon>();
            mIconsLeft.add(new SearchIcon());
        }
        
        private void setupIconsRight(){
            mIconsRight = new ArrayList<ICustomizableIcon>();
            mIconsRight.add(new ClearIcon());
        }
        
        @Override
        public ArrayList<ICustomizableIcon> getIcons(ContentType iconType) {
            return iconType == ContentType.LEFT ? mIconsLeft : iconType == ContentType.RIGHT ? mIconsRight : null;
        }

        @Override
        public int getIconLayoutId(ContentType iconType) {
            // Left and right use picker-specific icon layouts while TEXT shares the search bar's
            // field layout; any other type gets -1.
            return iconType == ContentType.LEFT ? R.layout.search_picker_edit_text_left_icons : iconType == ContentType.RIGHT ? R.layout.search_picker_edit_text_right_icons : iconType == ContentType.TEXT ? R.layout.search_edit_text : -1;
        }

        @Override
        public void onSetupEditText(EditText editText) {
            // With a focusable parent, clearing focus lands on the parent instead of going
            // straight back to the field, so the field starts unfocused.
            if (editText != null && editText.getParent() != null) {
                ((ViewGroup)editText.getParent()).setFocusableInTouchMode(true);
                ((ViewGroup)editText.getParent()).setFocusable(true);
                editText.clearFocus();
            }
        }
    }

    /**
     * Uses the icon_title view slot of the left layout but draws the ICON1 search glyph in it.
     */
    private class SearchIcon implements ICustomizableIcon {

        @Override
        public int getIconViewId() {
            return R.id.icon_title;
        }

        @Override
        public void onSetupIconView(View iconView) {
            ((TextView)iconView).setTypeface(TouchPalTypeface.ICON1);
            ((TextView)iconView).setText("0");
        }

        /**
         * Tapping only moves focus into the field; nothing is cleared or logged.
         */
        @Override
        public void onClickIcon(EditText editText) {
            editText.requestFocus();
        }

        @Override
        public boolean isIconVisible(EditText editText) {
            return true;
        }
        
    }
    
    private class BackIcon implements ICustomizableIcon {

        @Override
        public int getIconViewId() {
            return R.id.icon_back;
        }

        @Override
        public void onSetupIconView(View iconView) {
            ((TextView)iconView).setTypeface(TouchPalTypeface.ICON1);
            ((TextView)iconView).setText("1");
        }

        @Override
        public void onClickIcon(EditText editText) {
            editText.setText("");
            editText.clearFocus();
        }

        @Override
        public boolean isIconVisible(EditText editText) {
            return editText.isFocused() || !TextUtils.isEmpty(editText.getText().toString());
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

        /**
         * Emptying the field also hides this icon again by the visibility rule below.
         */
        @Override
        public void onClickIcon(EditText editText) {
            editText.setText("");
        }

        /**
         * Net result: visible exactly when the field has text, whether focused or not; a null
         * field gives false.
         */
        @Override
        public boolean isIconVisible(EditText editText) {
            if(editText == null){
                return false;
            }
            
            if(editText.isFocused() || !TextUtils.isEmpty(editText.getText().toString())){
                String text = editText.getText().toString();
                if(!TextUtils.isEmpty(text)){
                    return true;
                }else{
                    return false;
                }
            } else{
                return false;
            }
        }
        
    }

}
