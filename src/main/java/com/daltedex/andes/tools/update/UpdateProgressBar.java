/*
 * Shows download progress as a bar with a centered label: a string resource followed by the
 * percentage, such as the prefix plus "42%". Each constructor calls initPaint to build the text
 * paint and cache its font metrics. setProgress rebuilds the label, measures it into mRect and
 * invalidates, and onDraw draws the bar and then the label from that shared state.
 */
package com.daltedex.andes.tools.update;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;

public class UpdateProgressBar extends ProgressBar {

    private Paint mTextPaint;

    private String mText;

    private Rect mRect = new Rect();

    private Paint.FontMetrics mFontMetric;

    private Context mContext;

    public UpdateProgressBar(Context context) {
        super(context);
        initPaint(context);
    }

    public UpdateProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    public UpdateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {
        mContext = context;
        mTextPaint = new Paint();
        mTextPaint.setTextSize(DimentionUtil.getDimen(R.dimen.basic_text_size_6));
        mTextPaint.setColor(SkinManager.getInst().getColor(R.color.white));

        mFontMetric = mTextPaint.getFontMetrics();
    }

    @Override
    public synchronized void setProgress(int progress) {
        // While mTextPaint is null, meaning initPaint has not yet run, the whole call is dropped,
        // including super.setProgress.
        if (null != mTextPaint) {
            mText = mContext.getString(R.string.update_download_apk_process) + String.valueOf(progress) + "%";
            mTextPaint.getTextBounds(mText, 0, mText.length(), mRect);
            super.setProgress(progress);
            this.invalidate();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null != mText && mText.length() > 0) {
            // Centers the label horizontally from its measured bounds: a 300 px canvas and a 100
            // px label give x = 100.
            int x = (canvas.getWidth() - mRect.width()) / 2;
            // Places the baseline so the text sits around the middle; with height 40, descent 5,
            // top -22 and bottom 6 this gives 20 - 5 + 14 = 29.
            int y = (int) (canvas.getHeight() / 2 - mFontMetric.descent + (mFontMetric.bottom - mFontMetric.top) / 2.0F);
            canvas.drawText(mText, x, y, mTextPaint);
        }
    }
}
