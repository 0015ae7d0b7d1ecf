/*
 * Configures the icon-customizable edit text for group names: init gives the base class a config
 * that supplies the text layout, a right-icon layout and a single clear icon. The clear icon shows
 * only while the field has focus and holds non-blank text, and tapping it empties the field.
 */
package com.daltedex.andes.ui.widgets.group;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.ui.widgets.IconCustomizableEditText;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class GroupNameEditText extends IconCustomizableEditText {

	public GroupNameEditText(Context context) {
		super(context);
		init();
	}

	public GroupNameEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GroupNameEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setup(new GroupNameCustomizeConfig());
	}

	private class GroupNameCustomizeConfig implements ICustomizeConfig {
		/**
		 * This list is built once in the constructor, so getIcons returns the same list on every
		 * call.
		 */
		private ArrayList<ICustomizableIcon>mIconsRight;

		public GroupNameCustomizeConfig() {
			setupIconsRight();
		}

		private void setupIconsRight() {
			mIconsRight = new ArrayList<ICustomizableIcon>();
			mIconsRight.add(new ClearIcon());
		}

		@Override
		public ArrayList<ICustomizableIcon> getIcons(ContentType iconType) {
			// Only the right side has icons, and any other type gets null.
			return iconType == ContentType.RIGHT ? mIconsRight : null;
		}

		@Override
		public int getIconLayoutId(ContentType iconType) {
			// -1 means no layout. LEFT, and any type other than RIGHT or TEXT, get it.
			int id = -1;
			if (iconType == ContentType.LEFT) {
				id = -1;
			} else if (iconType == ContentType.RIGHT) {
				id = R.layout.phone_number_edit_text_right_icons;
			} else if(iconType == ContentType.TEXT){
				id = R.layout.group_name_edit_text;
			}
			return id;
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

		/**
		 * Styles the icon view as a glyph in the ICON1 typeface. The view must be a TextView or
		 * the casts fail.
		 */
		@Override
		public void onSetupIconView(View iconView) {
			((TextView) iconView).setTypeface(TouchPalTypeface.ICON1);
			((TextView) iconView).setText("4");
			((TextView) iconView).setTextColor(SkinManager.getInst().getColor(R.color.digital_input_item_vacant));
		}

		@Override
		public void onClickIcon(EditText editText) {
			editText.setText("");
		}

		@Override
		public boolean isIconVisible(EditText editText) {
			// The text is trimmed first, so a field holding only spaces, such as "   ", keeps the
			// icon hidden. An unfocused or null field hides it too.
			boolean visible = false;
			if (editText!= null && editText.hasFocus()) {
				String name = editText.getText().toString().trim();
				if (!TextUtils.isEmpty(name)) {
					visible = true;
				}
			}
			return visible;
		}
	}
}
