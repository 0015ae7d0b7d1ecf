/*
 * Lays out one page of emojis in rows of two, each cell showing an icon beside its title. Vertical
 * spacing comes from mPageBodyPadding, computed from the page height and row count when it is
 * still -1, and each row gets one padding view above and one below it. Cells whose id is "more"
 * get a CustomEmojiMoreIconView instead of an EmojiIconView, and every cell reports to
 * mEventCallback.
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

/**
 * two column icon layout. icon -- text
 */

public class EmojiIconLayout extends EmojiViewLayout {

    private static final String TAG = "EmojiIconLayout";

    public EmojiIconLayout(Context context, int bodyHeight, int maxPageCount, List<EmojiData> datas, AbsEmojiView.EmojiViewInterface callback) {
        super(context, bodyHeight, maxPageCount, datas, callback);
    }

    @Override
    protected void initViewLayout() {
        // Rows needed, rounded up: 5 emojis give 2 + 1 = 3 rows.
        int datasCount = mDatas.size() / 2 + mDatas.size() % 2;
        if (mPageBodyPadding == -1) {
            // Half the spare height per row: bodyHeight 600, cell height 100 and mMaxPageCount 4
            // give (600 - 200) / 2 / 2 = 100, so four 100 paddings plus two rows fill the 600
            // exactly.
            mPageBodyPadding = ((mBodyHeight - (DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_height) * (mMaxPageCount / 2))) / (mMaxPageCount / 2)) / 2;
        }

        //line description: <padding>(first), <line>, <padding>, <line2>, <padding>
        // first padding
        addView(new View(getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPageBodyPadding));
        // When the last row holds a single emoji, the end index equals the start: with 5 emojis,
        // row 2 passes (4, 4) and draws one cell, leaving the right half empty.
        for (int i = 0; i < datasCount; i++) {
            if (i != 0) {
                // padding between two line
                addView(new View(getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPageBodyPadding));
            }
            // add line
            addView(getLineLayout(i * 2, i * 2 + 1 == mDatas.size() ? i * 2 : i * 2 + 1), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_height)));
            if (i != datasCount - 1) {
                // Together with the padding added at the next row's start, this yields two
                // paddings between rows, matching the half-spacing computed above.
                addView(new View(getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPageBodyPadding));
            }
        }
        // last padding
        addView(new View(getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPageBodyPadding));
    }

    private View getLineLayout(int firstDataIndex, int lastDataIndex) {
        int startPadding = DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_start_padding);
        int cellSpaceWidth = DimentionUtil.getDimen(R.dimen.emoji_icon_margin);
        int textViewLeftMargin = DimentionUtil.getDimen(R.dimen.emoji_item_left_margin);

        // Each cell gets half the width left after both side paddings and the gap: screen 1080,
        // padding 40 and gap 20 give (1080 - 80 - 20) / 2 = 490.
        int iconViewWidth = (ScreenSizeUtil.getScreenSize().widthPixels - startPadding * 2 - cellSpaceWidth) / 2;
        LinearLayout ll = new LinearLayout(getContext());
        ll.setPadding(startPadding, 0, startPadding, 0);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        for (int index = firstDataIndex; index < lastDataIndex + 1; index++) {
            EmojiData data = mDatas.get(index);
            AbsEmojiView iconView;
            if (!data.id.equals("more")) {
                iconView = new EmojiIconView(getContext(), data);
            } else {
                iconView = new CustomEmojiMoreIconView(getContext(), data);
            }
            iconView.setCallback(mEventCallback);
            iconView.setPadding(textViewLeftMargin, 0, 0, 0);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(iconViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            // Only the second cell in a row gets the left gap, so a one-cell row stays flush with
            // the start padding.
            if (index != firstDataIndex) {
                param.setMargins(cellSpaceWidth, 0, 0, 0);
            }
            ll.addView(iconView, param);
        }
        return ll;
    }

}
