/*
 * Builds a vertical settings-style panel row by row in code: each add method creates its views,
 * styles them with SkinManager colors and drawables and DimentionUtil sizes, and appends the
 * result to the end of this LinearLayout, so the order of calls is the order on screen. It offers
 * section labels, plain clickable items, items with a hint and an icon column, and toggle rows,
 * and several return the TextView a caller may later update. Any other View can be appended
 * through addExtraView.
 */
package com.daltedex.andes.ui.widgets.group;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class GroupInfoPanel extends LinearLayout{
	public GroupInfoPanel(Context context) {
		super(context);
		init();
	}

	public GroupInfoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GroupInfoPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * All three constructors end here so that rows stack top to bottom however the panel is
	 * created.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Adds a padded section label in the highlight color directly to this panel.
	 */
	public void addLabel(String labelName) {
		addLabel(labelName, SkinManager.getInst().getColor(R.color.andes_highlight), this, true);
	}

	/**
	 * Shared label builder: padding adds only left padding, and the label's width wraps its text
	 * while its height is fixed to the label-height dimension. The label is attached to parent
	 * before it is returned.
	 */
	private TextView addLabel(String labelName, int textColr, ViewGroup parent, boolean padding) {
		TextView label = new TextView(getContext());
		if (padding) {
			label.setPadding(DimentionUtil.getDimen(R.dimen.group_info_standard_padding), 0, 0, 0);
		}
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setText(labelName);
		label.setTextColor(textColr);
		// COMPLEX_UNIT_PX makes the dimension count as raw pixels, with no further sp scaling.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_6));
		parent.addView(label, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, DimentionUtil.getDimen(R.dimen.group_info_label_height)));
		return label;
	}

	/**
	 * Puts two labels side by side in one horizontal row. The first uses the highlight color and
	 * has left padding, and the second uses textColr with no padding so it follows the first
	 * directly. The second label is returned so a caller can change its text later.
	 */
	public TextView addLabel(String labelName, String labelName2, int textColr) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		addLabel(labelName, SkinManager.getInst().getColor(R.color.andes_highlight),layout, true);
		TextView extralable = addLabel(labelName2, textColr, layout, false);
		this.addView(layout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_label_height)));
		return extralable;
	}

	/**
	 * Adds a full-width, fixed-height clickable row made of one padded label. The listener goes on
	 * the label itself, which fills the whole row, and the label is returned.
	 */
	public TextView addNormalItem(String name, OnClickListener listener) {
		TextView label = new TextView(getContext());
		label.setPadding(DimentionUtil.getDimen(R.dimen.group_info_standard_padding), 0, 0, 0);
		label.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.call_log_item_bg));
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setText(name);
		label.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_5));
		this.addView(label, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_item_height)));
		label.setOnClickListener(listener);
		return label;
	}

	/**
	 * Builds a row of three parts: the name, a grey hint and an icon column. The listener is on
	 * the containing layout, so a tap anywhere in the row reaches it, and the hint TextView is
	 * returned for later updates.
	 */
	public TextView addNormalItem(String name, String subName, boolean needRightArrow, OnClickListener listener) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.call_log_item_bg));
		layout.setOnClickListener(listener);

		TextView label = new TextView(getContext());
		label.setPadding(DimentionUtil.getDimen(R.dimen.group_info_standard_padding), 0, 0, 0);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setText(name);
		label.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_5));
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_item_height));
		// With weight 1, the name takes whatever width the hint and the icon column leave.
		ll.weight = 1;
		layout.addView(label, ll);

		TextView hint = new TextView(getContext());
		hint.setPadding(0, 0, DimentionUtil.getDimen(R.dimen.group_info_hint_padding), 0);
		hint.setGravity(Gravity.CENTER_VERTICAL);
		hint.setText(subName);
		hint.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_300));
		hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_5_5));
		layout.addView(hint, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, DimentionUtil.getDimen(R.dimen.group_info_item_height)));

		// The icon column is added even when needRightArrow is false, just with no text, so its
		// fixed width stays and hints line up across rows.
		TextView arrow = new TextView(getContext());
		arrow.setTypeface(TouchPalTypeface.ICON1);
		arrow.setGravity(Gravity.CENTER_VERTICAL);
		if (needRightArrow) {
			arrow.setText("Z");
		}
		arrow.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_300));
		arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_4_5));
		layout.addView(arrow, new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.group_info_right_icon_width), DimentionUtil.getDimen(R.dimen.group_info_item_height)));

		this.addView(layout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_item_height)));
		return hint;
	}

	/**
	 * Builds a row with a label and a switch-styled CheckBox, where a tap on the whole row toggles
	 * the box.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void addCheckBoxItem(String name, boolean defaultValue, CompoundButton.OnCheckedChangeListener listener) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.call_log_item_bg));

		final CheckBox checkBox = new CheckBox(getContext());

		// A tap anywhere in the row flips the box, and that reaches listener through the normal
		// checked-change path.
		layout.setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				// The instrumentation hook runs before the toggle.
				VdsAgent.onClick(this, v);
				boolean isChecked = checkBox.isChecked();
				checkBox.setChecked(!isChecked);
			}
		});

		TextView label = new TextView(getContext());
		label.setPadding(DimentionUtil.getDimen(R.dimen.group_info_standard_padding), 0, 0, 0);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setText(name);
		label.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_5));
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_item_height));
		ll.weight = 1;
		layout.addView(label, ll);

		checkBox.setId(R.id.group_info_checkbox);
		// The tint call needs Lollipop, hence the runtime check alongside the TargetApi
		// annotation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			checkBox.setButtonTintList(this.getContext().getResources().getColorStateList(R.color.black_transparency_400));
		}
		// The listener is attached before setChecked(defaultValue), so a default of true fires it
		// once while the row is being built.
		checkBox.setOnCheckedChangeListener(listener);
		checkBox.setGravity(Gravity.CENTER_VERTICAL);
		checkBox.setChecked(defaultValue);
		// The default button image is removed and the skin's switch drawable is used as the
		// background instead, sized by the checkbox width and height dimensions.
		checkBox.setButtonDrawable(null);
		checkBox.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.group_switch_button));
		LinearLayout.LayoutParams lp = new LayoutParams(DimentionUtil.getDimen(R.dimen.group_info_checkbox_width), DimentionUtil.getDimen(R.dimen.group_info_checkbox_height));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = DimentionUtil.getDimen(R.dimen.group_info_standard_padding);
		layout.addView(checkBox, lp);

		this.addView(layout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_item_height)));
	}

	/**
	 * Appends any caller-built view with its own layout params after the rows already added.
	 */
	public void addExtraView(View view, ViewGroup.LayoutParams lp) {
		this.addView(view, lp);
	}
}
