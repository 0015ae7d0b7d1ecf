/*
 * Settings row that inflates a fixed layout into itself and exposes setters for its icon, main
 * text, attribute text, flag and trailing glyph. init caches the five child views, which every
 * setter then uses directly, and draws the trailing view as an ICON1 glyph.
 */
package com.daltedex.andes.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.walkietalkie.R;

public class SettingItemCell extends LinearLayout {
    private TextView mIconText;
    private TextView mAttrText;
    private TextView mMainText;
    private TextView mFlagView;
    private TextView mAllowView;

    public SettingItemCell(Context context) {
        this(context, null);
    }

    public SettingItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Inflates with this row as the root so the layout's views become its children and can be
        // found by id right after.
        inflate(getContext(), R.layout.setting_item_cell, this);
        mIconText = (TextView) findViewById(R.id.icon);
        mAttrText = (TextView) findViewById(R.id.attr);
        mMainText = (TextView) findViewById(R.id.main);
        mAllowView = (TextView) findViewById(R.id.allow);
        mFlagView = (TextView) findViewById(R.id.flag);
        mAllowView.setTypeface(TouchPalTypeface.ICON1);
        mAllowView.setText("Z");
    }

    /**
     * Makes the icon visible; no method here hides it again.
     */
    public void setIcon(String text, Typeface typeface){
        mIconText.setVisibility(VISIBLE);
        mIconText.setTypeface(typeface);
        mIconText.setText(text);
    }

    /**
     * Size is in raw pixels, not sp, so 48 means 48 px on any screen density.
     */
    public void setIconSize(int size){
        mIconText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setIconColor(int color){
        mIconText.setTextColor(color);
    }

    public void setIconBackground(Drawable drawable){
        mIconText.setBackgroundDrawable(drawable);
    }

    public void setMainText(String text) {
        mMainText.setText(text);
    }

    public void setFlagText(String text) {
        mFlagView.setText(text);
    }
    /**
     * Also changes the flag typeface, and setFlagText keeps whatever typeface is set, so text set
     * after an icon draws in the icon font.
     */
    public void setFlagIcon(String iconText, Typeface typeface){
        mFlagView.setTypeface(typeface);
        mFlagView.setText(iconText);
    }

    public void setIconPadding(int padding){
        mIconText.setPadding(padding, padding, padding, padding);
    }

    /**
     * Casts to LinearLayout params, so the icon's parent in the layout must be a LinearLayout;
     * only the left margin changes, and setting the params again requests a new layout.
     */
    public void setIconMargin(int margin){
        LayoutParams lp = (LayoutParams) mIconText.getLayoutParams();
        lp.leftMargin = margin;
        mIconText.setLayoutParams(lp);
    }

    public void setFlagTextColor(int color){
        mFlagView.setTextColor(color);
    }

    /**
     * Like setIcon, reveals the view and never hides it.
     */
    public void setAttrText(String text) {
        mAttrText.setVisibility(VISIBLE);
        mAttrText.setText(text);
    }

    public void setAllowVisibility(int visibility) {
        mAllowView.setVisibility(visibility);
    }
}
