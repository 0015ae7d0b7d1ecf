/*
 * Draws a circular progress ring as one stroked arc that starts at the top of the view and sweeps
 * clockwise by mCurrentProgress degrees. Callers size the ring with setCanvasSize, pick colours
 * with the setters, and drive it through setProgress or showFullProgressBorder. Both store the
 * value and call invalidate, so onDraw repaints the arc. Measurement takes the parent's size
 * whenever one is given and falls back to mCanvasSize only when the parent leaves the size open.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

public class EmojiCircularProgress extends View {

    /**
     * Read once from resources when the class loads; it sets the arc inset directly and, after
     * conversion through getDpValueFromPixel, the stroke width.
     */
    public static final int BORDER_WIDTH = DimentionUtil.getDimen(R.dimen.circle_progress_border_width);

    /**
     * Progress is measured in degrees, so 360 is a full circle and 90 a quarter ring.
     */
    public static final int MAX_PROGRESS = 360;

    /**
     * Side length of the square the arc is drawn in; it starts at the converted 200 value set in
     * init and is replaced by setCanvasSize.
     */
    private int mCanvasSize;
    private int mBorderWidth;
    private Paint mBaseViewPaint;
    private Paint mBaseBorderPaint;
    private Paint mProgressBorderPaint;

    /**
     * Sweep angle in degrees, kept within 0..MAX_PROGRESS by setProgress.
     */
    private int mCurrentProgress;

    public EmojiCircularProgress(Context context) {
        super(context);
        init();
    }

    public EmojiCircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiCircularProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors so every instance starts with the same paints and defaults;
     * only the progress paint strokes, the other two keep the default fill style.
     */
    private void init() {
        mBaseViewPaint = new Paint();
        mBaseViewPaint.setAntiAlias(true);
        mBaseViewPaint.setColor(SkinManager.getInst().getColor(R.color.transparent));

        mBaseBorderPaint = new Paint();
        mBaseBorderPaint.setAntiAlias(true);
        mBaseBorderPaint.setColor(SkinManager.getInst().getColor(R.color.transparent));

        mProgressBorderPaint = new Paint();
        mProgressBorderPaint.setAntiAlias(true);
        mProgressBorderPaint.setColor(SkinManager.getInst().getColor(R.color.andes_highlight));
        mProgressBorderPaint.setStrokeWidth(ScreenSizeUtil.getDpValueFromPixel(getContext(), BORDER_WIDTH));
        mProgressBorderPaint.setStyle(Paint.Style.STROKE);

        mBorderWidth = ScreenSizeUtil.getDpValueFromPixel(getContext(), 2);
        mCanvasSize = ScreenSizeUtil.getDpValueFromPixel(getContext(), 200);

        mCurrentProgress = 0;
    }

    public void setCanvasSize(int canvasSize) {
        // Keeps three border widths of room inside the given size: canvasSize 100 with
        // BORDER_WIDTH 4 leaves mCanvasSize 88, so the arc box runs from 6 to 88.
        mCanvasSize = canvasSize - BORDER_WIDTH * 3;
    }

    public void setBaseBorderPaintColor(int color) {
        mBaseBorderPaint.setColor(color);
    }

    public void setBaseViewPaintColor(int color) {
        mBaseViewPaint.setColor(color);
    }

    public void setProgressBorderPaintColor(int color) {
        mProgressBorderPaint.setColor(color);
    }

    public void showFullProgressBorder() {
        setProgress(MAX_PROGRESS);
    }

    /**
     * Values outside 0..360 are dropped silently, leaving the previous progress in place and
     * skipping the redraw.
     */
    public void setProgress(int progress) {
        if (progress < 0 || progress > MAX_PROGRESS) {
            return;
        }
        this.mCurrentProgress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawProgressBorderView(canvas);
    }

    private void drawBaseBorder(Canvas canvas) {
        int radius = (mCanvasSize - 2 * mBorderWidth) / 2;
        float x = mCanvasSize / 2;
        float y = mCanvasSize / 2;
        canvas.drawCircle(x, y, radius + mBorderWidth, mBaseBorderPaint);
    }

    private void drawBaseView(Canvas canvas) {
        int radius = (mCanvasSize - 2 * mBorderWidth) / 2;
        float x = mCanvasSize / 2;
        float y = mCanvasSize / 2;
        canvas.drawCircle(x, y, radius, mBaseViewPaint);
        canvas.drawBitmap(BitmapUtil.getBitmapFromDrawable(SkinManager.getInst().getDrawable(R.drawable.custom_emoji_button_stop)), 0, 0, new Paint());
    }

    private void drawProgressBorderView(Canvas canvas) {
        // Left and top are inset by 1.5 border widths, while right and bottom sit at mCanvasSize,
        // which setCanvasSize has already pulled in by three border widths.
        RectF rectF = new RectF(BORDER_WIDTH * 1.5f, BORDER_WIDTH * 1.5f, mCanvasSize, mCanvasSize);
        // Android measures angles clockwise from three o'clock, so a start of 270 is twelve
        // o'clock and a progress of 90 ends at three o'clock; useCenter false gives an open ring
        // rather than a pie wedge.
        canvas.drawArc(rectF, 270, mCurrentProgress, false, mProgressBorderPaint);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        if (mCanvasSize != width) {
        }
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY and AT_MOST both return the spec size, so under wrap_content the view takes all the
     * room offered; only UNSPECIFIED falls back to mCanvasSize.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = mCanvasSize;
        }
        return result;
    }

    /**
     * Mirrors measureWidth for the height spec, so width and height come out equal only when both
     * specs, or the fallback, agree.
     */
    private int measureHeight(int measureSpecHeight) {
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);
        int result;
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = mCanvasSize;
        }
        return result;
    }
}
