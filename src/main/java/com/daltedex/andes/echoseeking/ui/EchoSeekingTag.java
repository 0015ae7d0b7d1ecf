/*
 * Wraps one tag string as a danmaku item. generateDanmakuDisplayView lazily builds and caches a
 * single-line, centered, ellipsized TextView for the text. getItemWidth measures with that view's
 * paint, so it returns a real width only after the view exists.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.ui.widgets.danmaku.IDanmakuItem;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;

public class EchoSeekingTag implements IDanmakuItem {
    private static final String TAG = "EchoSeekingTag";
    private final Context mContext;
    private final String mTagContent;
    private TextView mTextView = null;

    public EchoSeekingTag(Context context, String tagContent) {
        mContext = context;
        mTagContent = tagContent;
    }

    @Override
    public int getVerticalOffset() {
        return 0;
    }

    @Override
    public int getItemWidth() {
        // Until generateDanmakuDisplayView has created the view there is no paint to measure, so
        // the width is 0.
        if (mTextView != null) {
            Rect bounds = new Rect();
            TextPaint textPaint = mTextView.getPaint();
            textPaint.getTextBounds(mTagContent, 0, mTagContent.length(), bounds);
            // Width is the measured text bounds plus the label padding on both sides; 120 px of
            // text with 8 px padding gives 136.
            return bounds.width() + 2 * DimentionUtil.getDimen(R.dimen.echo_label_padding);
        }
        return 0;
    }

    @Override
    public int getItemHeight() {
        // Height ignores the text: it is the label line height minus padding on both sides, so 40
        // px minus 2 × 6 px gives 28.
        return DimentionUtil.getDimen(R.dimen.echo_label_line_height) - 2 * DimentionUtil.getDimen(R.dimen.echo_label_padding);
    }

    @Override
    public View generateDanmakuDisplayView() {
        // The view is built once and reused, so repeated calls return the same view, and
        // getItemWidth measures with the text size set here.
        if (mTextView == null) {
            mTextView = new TextView(mContext);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.basic_text_size_6));
            mTextView.setTextColor(SkinManager.getInst().getColor(R.color.white));
            mTextView.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.echo_item_bg));
            mTextView.setEllipsize(TextUtils.TruncateAt.END);
            mTextView.setSingleLine(true);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setText(mTagContent);
        }
        return mTextView;
    }
}
