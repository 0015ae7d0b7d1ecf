/*
 * Lays out mDatas two per row. Each row is a horizontal LinearLayout made of a leading spacer,
 * fixed-width cells and a middle spacer. The middle spacer is sized so that two cells plus two
 * start paddings fill the screen width.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.util.List;

public class EmojiAmuseLayout extends EmojiViewLayout {

    public EmojiAmuseLayout(Context context, int height, int pageIndex, List<EmojiData> datas, AbsEmojiView.EmojiViewInterface listener) {
        super(context, height, pageIndex, datas, listener);
    }

    @Override
    protected void initViewLayout() {
        // Rounds up: 5 items give 5 / 2 + 5 % 2 = 3 rows, and an empty list gives 0 rows.
        int rowCount = (mDatas.size() /2 + mDatas.size() % 2);
        for (int i = 0; i < rowCount; i++) {
            int left = i * 2;
            // On a last row holding one item, right equals left. With 5 items and i = 2, left is 4
            // and 2*2+1 equals 5, the size, so right is also 4.
            int right = ((i * 2 + 1) == mDatas.size()) ? (i * 2) : (i * 2 + 1);
            addView(getLineLayout(left, right), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_height)));
        }
    }

    private View getLineLayout(int left, int right) {
        int itemWidth = DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_width);

        int startPadding = DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_start_padding);
        // Gap between the two cells: for a 1080 px screen, 400 px cells and 40 px padding, 1080 -
        // 800 - 80 = 200.
        int divider = ScreenSizeUtil.getScreenSize().widthPixels - itemWidth * 2 - startPadding * 2;

        LinearLayout ll = new LinearLayout(getContext());
        // Only a leading spacer is added; the trailing start padding is the width left over after
        // the cells and gap.
        ll.addView(new View(getContext()), new ViewGroup.LayoutParams(startPadding, ViewGroup.LayoutParams.MATCH_PARENT));

        // Loops from left to right inclusive; the gap is added only after the first of two cells,
        // so a one-item row has none.
        for(int i = left; i < right + 1; i++) {
            EmojiData data = mDatas.get(i);
            EmojiAmusedView view = new EmojiAmusedView(getContext(), data);
            // Every cell shares the layout's mEventCallback, so taps go to one handler.
            view.setCallback(mEventCallback);
            ll.addView(view, new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            if (i != right) {
                View devView = new View(getContext());
                ll.addView(devView, new ViewGroup.LayoutParams(divider, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        return ll;
    }
}
