/*
 * Wraps one live comment as a danmaku item. generateDanmakuDisplayView builds a bold, single-line
 * TextView for the comment and caches it, and getItemWidth and getItemHeight report how much room
 * the danmaku layout should reserve. The width is measured with that cached view's paint, so it
 * reads 0 until the view has been generated.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.bibilive.model.BiBiCommentItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.ui.widgets.danmaku.IDanmakuItem;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;

public class CommentDanmakuItem implements IDanmakuItem {
    private static final String TAG = "CommentDanmakuItem";
    private final BiBiCommentItem mCommentItem;
    /**
     * Created lazily by generateDanmakuDisplayView and reused on every later call; null until
     * then.
     */
    private TextView mTextView;
    private final Context mContext;

    public CommentDanmakuItem(Context inContext, BiBiCommentItem inBiBiCommentItem) {
        mContext = inContext;
        mCommentItem = inBiBiCommentItem;
        mTextView = null;
    }

    @Override
    public int getVerticalOffset() {
        return 0;
    }

    @Override
    public int getItemWidth() {
        // Returns 0 while the view is not built or the content is empty. Otherwise it returns the
        // tight text bounds plus padding on both sides, e.g. 120 px of text with 8 px padding
        // gives 120 + 8*2 = 136.
        int nRet = 0;
        if (null != mTextView && !TextUtils.isEmpty(mCommentItem.content)) {
            Rect rect = new Rect();
            TextPaint textPaint = mTextView.getPaint();
            textPaint.getTextBounds(mCommentItem.content, 0, mCommentItem.content.length(), rect);
            nRet = rect.width() + DimentionUtil.getDimen(R.dimen.echo_label_padding) * 2;
        }
        return nRet;
    }

    @Override
    public int getItemHeight() {
        // Line height minus top and bottom padding, e.g. 40 - 8*2 = 24; it does not depend on the
        // comment text.
        return DimentionUtil.getDimen(R.dimen.echo_label_line_height) - DimentionUtil.getDimen(R.dimen.echo_label_padding) * 2;
    }

    @Override
    public View generateDanmakuDisplayView() {
        if (null == mTextView) {
            mTextView = new TextView(mContext);
            // Size is given in raw pixels, so the value from DimentionUtil is applied without
            // further scaling.
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.basic_text_size_6));
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setTypeface(mTextView.getTypeface(), Typeface.BOLD);
            mTextView.setText(mCommentItem.content);
            mTextView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            mTextView.setSingleLine(true);
            // Comments posted by the host user get a distinct color; all other comments are white.
            if (TextUtils.equals(mCommentItem.userId, ContactManager.getInst().getHostUserId())) {
                mTextView.setTextColor(SkinManager.getInst().getColor(R.color.bibi_live_danmaku_host_content));
            } else {
                mTextView.setTextColor(SkinManager.getInst().getColor(R.color.white));
            }
        }
        return mTextView;
    }

    @Override
    public String toString() {
        return "CommentDanmakuItem{" +
                "mCommentItem=" + mCommentItem +
                ", mContext=" + mContext +
                '}';
    }
}
