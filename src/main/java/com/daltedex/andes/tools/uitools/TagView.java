/*
 * Builds a rounded tag chip from the tag_layout views: a text label, an optional icon and an
 * optional delete icon. init inflates the layout, reads the solid flag, color and text size from
 * XML attributes, and applies them. setColor turns the solid flag and color into a pressed/normal
 * background and picks the label color. showTagIcon and showDeleteIcon color their icons from
 * mSolid and mColor at the time they are called, and a later setColor call does not recolor them.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.ColorUtil;
import com.daltedex.walkietalkie.R;

public class TagView extends LinearLayout {

    private TextView mTagText;
    private TextView mTagIcon;
    private TextView mDeleteIcon;
    private View mTagLayout;

    /**
     * Chooses between a filled chip with white text (true) and an outlined chip on white with
     * colored text (false).
     */
    private boolean mSolid;
    private int mColor;

    public TagView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.tag_layout, this);
        mTagText = (TextView)findViewById(R.id.tag_text);
        mTagIcon = (TextView)findViewById(R.id.tag_icon);
        mDeleteIcon = (TextView)findViewById(R.id.delete_icon);
        mTagLayout = findViewById(R.id.tag_layout);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TagView);
        mSolid = a.getBoolean(R.styleable.TagView_tagViewSolid, false);
        mColor = a.getColor(R.styleable.TagView_tagViewColor, 0xffffff);
        // Text size falls back to 12dp converted to pixels for this display, and that one pixel
        // size is then applied to all three text views.
        int textSize = a.getDimensionPixelSize(R.styleable.TagView_tagViewTextSize, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics())));
        a.recycle();
        // setSolid must run before setColor because setColor branches on mSolid.
        setSolid(mSolid);
        setColor(mColor);
        mTagText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTagIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mDeleteIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void setSolid(boolean mSolid) {
        this.mSolid = mSolid;
    }

    private void setColor(int color) {
        this.mColor = color;
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable normalDrawable = new GradientDrawable();
        GradientDrawable pressDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setCornerRadius(getResources().getDimension(R.dimen.echo_tag_radius));
        pressDrawable.setShape(GradientDrawable.RECTANGLE);
        pressDrawable.setCornerRadius(getResources().getDimension(R.dimen.echo_tag_radius));
        // Solid style: fill with the given color, no stroke, and a fixed fill color while pressed.
        if (mSolid) {
            normalDrawable.setStroke(0, 0);
            normalDrawable.setColor(color);
            pressDrawable.setColor(Color.parseColor("#8068bf4a"));
            pressDrawable.setStroke(0, 0);
            mTagText.setTextColor(Color.WHITE);
        } else {

            // Outlined style: a one-pixel stroke in the given color over a white fill, and the
            // label text takes the given color.
            normalDrawable.setStroke(1, color);
            pressDrawable.setStroke(1, color);
            normalDrawable.setColor(Color.WHITE);
            pressDrawable.setColor(ColorUtil.getARGB(0.5, Color.WHITE));
            mTagText.setTextColor(color);

        }
        // The pressed entry is added before the empty catch-all entry because a StateListDrawable
        // uses the first state that matches; in the reverse order the pressed look would never
        // show.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);
        mTagLayout.setBackground(stateListDrawable);
    }

    /**
     * Public entry point that changes both style and color; the flag is stored first so the
     * background is built for the new style.
     */
    public void setColor(int color, boolean isSolid) {
        setSolid(isSolid);
        setColor(color);
    }

    public void showTagIcon(String icon, Typeface typeface) {
        int color = mSolid? Color.WHITE : mColor;
        mTagIcon.setText(icon);
        mTagIcon.setTypeface(typeface);
        mTagIcon.setTextColor(color);
        mTagIcon.setVisibility(VISIBLE);
    }

    public void showDeleteIcon(OnClickListener onClickListener) {
        int color = mSolid? Color.WHITE : mColor;
        // The delete glyph is the text "4" drawn in the ICON1 icon font, and the click listener
        // goes on the delete icon only, not on the whole tag.
        mDeleteIcon.setText("4");
        mDeleteIcon.setTypeface(TouchPalTypeface.ICON1);
        mDeleteIcon.setTextColor(color);
        mDeleteIcon.setVisibility(VISIBLE);
        mDeleteIcon.setOnClickListener(onClickListener);
    }

    public void setText(String text){
        mTagText.setText(text);
    }

    public void setTextColor(int color) {
        mTagText.setTextColor(color);
    }


}
