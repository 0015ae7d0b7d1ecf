/*
 * Sets up an IconCustomizableEditText for phone number entry by giving it a config that supplies
 * the field layout, the right-side icon layout and two right-side icons. One icon clears the text
 * and is visible only while the field has focus and holds a non-empty number that
 * PhoneNumberUtil.isChineseMobile rejects; the other is visible whenever that check accepts the
 * text and does nothing on click. Because both icons use the same check with opposite results, at
 * most one of them shows for any given text.
 */
package com.daltedex.andes.ui.widgets.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.ui.widgets.IconCustomizableEditText;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class LoginPhoneNumberEditText extends IconCustomizableEditText {

    public LoginPhoneNumberEditText(Context context) {
        super(context);
        init();
    }

    public LoginPhoneNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginPhoneNumberEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setup(new PhoneNumberCustomizeConfig());
    }

    /**
     * The single validity rule behind both icons' visibility.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        return PhoneNumberUtil.isChineseMobile(phoneNumber);
    }

    private class PhoneNumberCustomizeConfig implements ICustomizeConfig {

        /**
         * Built once per config; getIcons hands out this same list on every call.
         */
        private ArrayList<ICustomizableIcon> mIconsRight;

        public PhoneNumberCustomizeConfig() {
            setupIconsRight();
        }

        private void setupIconsRight() {
            mIconsRight = new ArrayList<>();
            mIconsRight.add(new ClearIcon());
            mIconsRight.add(new CorrectIcon());
        }

        @Override
        public ArrayList<ICustomizableIcon> getIcons(ContentType iconType) {
            // Only the right side carries icons; any other ContentType gets null.
            return iconType == ContentType.RIGHT ? mIconsRight : null;
        }

        @Override
        public int getIconLayoutId(ContentType iconType) {
            // -1 is returned for any type other than RIGHT and TEXT, meaning no layout.
            int iconLayoutId = -1;
            if (iconType == ContentType.RIGHT) {
                iconLayoutId = R.layout.phone_number_edit_text_right_icons;
            } else if (iconType == ContentType.TEXT) {
                iconLayoutId = R.layout.phone_number_edit_text;
            }
            return iconLayoutId;
        }

        @Override
        public void onSetupEditText(EditText editText) {

        }
    }

    private class ClearIcon implements ICustomizableIcon {

        @Override
        public int getIconViewId() {
            return R.id.icon_clear;
        }

        @Override
        public void onSetupIconView(View iconView) {
            ((TextView) iconView).setTypeface(TouchPalTypeface.ICON1);
            ((TextView) iconView).setText("4");
            ((TextView) iconView).setTextColor(
                    SkinManager.getInst().getColor(R.color.digital_input_item_vacant));
        }

        @Override
        public boolean isIconVisible(EditText edittext) {
            // A null or unfocused field hides the icon; a focused field with a partial number that
            // fails the check shows it, while an empty focused field does not.
            if (edittext != null && edittext.hasFocus()) {
                String phoneNumber = edittext.getText().toString();
                return !TextUtils.isEmpty(phoneNumber) && !isValidPhoneNumber(phoneNumber);
            }
            return false;
        }

        @Override
        public void onClickIcon(EditText edittext) {
            // The emptied text fails both visibility checks, so neither icon remains shown.
            edittext.setText("");
        }
    }

    private class CorrectIcon implements ICustomizableIcon {

        @Override
        public int getIconViewId() {
            return R.id.icon_ready;
        }

        @Override
        public void onSetupIconView(View iconView) {
            ((TextView) iconView).setTypeface(TouchPalTypeface.ICON1);
            ((TextView) iconView).setText("3");
            ((TextView) iconView).setTextColor(
                    SkinManager.getInst().getColor(R.color.digital_input_item_correct));
        }

        @Override
        public boolean isIconVisible(EditText edittext) {
            // Unlike ClearIcon this ignores focus, so a valid number keeps the icon shown after
            // the field loses focus.
            String phoneNumber = edittext.getText().toString();
            return isValidPhoneNumber(phoneNumber);
        }

        @Override
        public void onClickIcon(EditText edittext) {

        }
    }
}
