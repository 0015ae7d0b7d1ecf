/*
 * Draws a circular progress indicator: a faint full ring, a coloured arc sweeping clockwise from
 * the top for 0 to 100 percent, and optional centred text. All drawing shares one Paint, so onDraw
 * sets style and colour again before each part. The setters clamp or normalise their input and
 * trigger a redraw.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A round progress ring (0-100, clockwise from the top) over a faint full ring, with an
 * optional text in the middle (e.g. "loading" while the emoticon sound downloads).
 */
public class RoundProgressBar extends View {

    private static final int RING_COLOR = 0x33000000;
    private static final int PROGRESS_COLOR = 0xFF3FC1FF;
    private static final int TEXT_COLOR = 0xFF333333;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * Stroke width of 3 dp, converted to pixels for the current screen density.
     */
    private final float mRingWidth;
    private int mProgress;
    private boolean mIsTextShow;
    private String mText = "";

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCurrentProgress(int progress) {
        // Clamped so the sweep stays between 0 and 360 degrees.
        mProgress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    public void setIsTextShow(boolean show) {
        mIsTextShow = show;
        invalidate();
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mRingWidth / 2;
        // Insetting by half the stroke keeps the whole ring inside the view, since a stroke is
        // centred on its path.
        mOval.set(half, half, getWidth() - half, getHeight() - half);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRingWidth);
        mPaint.setColor(RING_COLOR);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(PROGRESS_COLOR);
        // Starts at -90 degrees, the top; progress 25 sweeps 90 degrees, a quarter turn clockwise.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
        // Text is drawn only when enabled and non-empty; setText turns null into an empty string.
        if (mIsTextShow && mText.length() > 0) {
            // FILL is needed here because the ring left the paint in STROKE style, which would
            // outline the glyphs.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(TEXT_COLOR);
            // Centres the glyphs vertically by offsetting half of ascent plus descent from the
            // middle.
            float baseline = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2f;
            canvas.drawText(mText, getWidth() / 2f, baseline, mPaint);
        }
    }
}
