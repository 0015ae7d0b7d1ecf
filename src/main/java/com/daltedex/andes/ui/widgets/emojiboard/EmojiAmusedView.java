/*
 * Draws an emoji-board cell as the emoji's title in centered text over a skinned background
 * drawable, filling the whole cell.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;

public class EmojiAmusedView extends AbsEmojiView {

    public EmojiAmusedView(Context context, EmojiData data) {
        super(context, data);
    }

    @Override
    void initView(EmojiData data) {
        // Size, color and background all come from dimension and SkinManager resources, so the
        // cell follows the active skin.
        TextView tv = new TextView(getContext());
        tv.setText(mData.title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_7));
        tv.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.emoji_amuse_bg));
        addView(tv, LayoutParaUtil.fullPara());
    }

}
