/*
 * Builds an emoji-board cell that shows an icon-font glyph followed by the emoji's title. Both sit
 * inside a horizontal LinearLayout with a background drawable, left-aligned in the cell.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;

public class CustomEmojiMoreIconView extends AbsEmojiView {

    public CustomEmojiMoreIconView(Context context, EmojiData data) {
        super(context, data);
    }

    /**
     * Reads the title from mData rather than the data parameter. The icon and title views share
     * one color state list so they change color together.
     */
    @Override
    void initView(EmojiData data) {
        setGravity(Gravity.LEFT);
        LinearLayout wrapLayout = new LinearLayout(getContext());
        wrapLayout.setOrientation(LinearLayout.HORIZONTAL);
        wrapLayout.setBackgroundResource(R.drawable.dash_andes_border_bg);

        // The icon fills the row's height with wrap-content width, and has padding only on its
        // left side.
        TextView iconView = new TextView(getContext());
        iconView.setTextColor(getContext().getResources().getColorStateList(R.color.andes_highlight_bg_text_color));
        iconView.setTypeface(TouchPalTypeface.ICON1);
        iconView.setText("5");
        iconView.setGravity(Gravity.CENTER);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        iconView.setPadding(DimentionUtil.getDimen(R.dimen.normal_padding), 0, 0, 0);
        wrapLayout.addView(iconView, params);

        TextView tv = new TextView(getContext());
        // Caps the title at six ems on one line with an end ellipsis, so long titles are cut off
        // instead of widening the cell.
        tv.setMaxEms(6);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setPadding(DimentionUtil.getDimen(R.dimen.emoji_icon_padding), 0,
                DimentionUtil.getDimen(R.dimen.emoji_icon_padding), 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_6));
        tv.setTextColor(getContext().getResources().getColorStateList(R.color.andes_highlight_bg_text_color));
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        wrapLayout.addView(tv, LayoutParaUtil.fullPara());
        tv.setText(mData.title);
        // The strip wraps its content horizontally, so the cell is only as wide as icon plus
        // title.
        addView(wrapLayout, LayoutParaUtil.wrapHorizontal());
    }
}
