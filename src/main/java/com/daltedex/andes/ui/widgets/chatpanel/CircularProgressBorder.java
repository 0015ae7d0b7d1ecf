/*
 * Draws a circular progress ring: a base disc, a wedge swept clockwise from the top by the current
 * progress in degrees, and an inner disc painted over the middle so only an outer ring of the
 * wedge remains. Colors come from SkinManager in init and can be replaced by the setters.
 * setProgress stores the sweep and redraws, and onDraw reads the shared size, border width and
 * progress fields.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

public class CircularProgressBorder extends View {
    /**
     * Progress is in degrees, so 360 is a full ring and the largest value setProgress accepts.
     */
    public static final int MAX_PROGRESS = 360;

    private Paint mBaseBorderPaint;
    private Paint mBaseViewPaint;
    private Paint mProgressBorderPaint;

    private int mBorderWidth;
    private int mCanvasSize;
    private int mCurrentProgress;

    public CircularProgressBorder(Context context) {
        super(context);
        init();
    }

    public CircularProgressBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBaseViewPaint = new Paint();
        mBaseViewPaint.setAntiAlias(true);
        mBaseViewPaint.setColor(SkinManager.getInst().getColor(R.color.speaker_button_speaking_bg));

        mBaseBorderPaint = new Paint();
        mBaseBorderPaint.setAntiAlias(true);
        mBaseBorderPaint.setColor(SkinManager.getInst().getColor(R.color.speaker_button_speaking_bg));

        mProgressBorderPaint = new Paint();
        mProgressBorderPaint.setAntiAlias(true);
        mProgressBorderPaint.setColor(SkinManager.getInst().getColor(R.color.count_down_border_color));

        mBorderWidth = ScreenSizeUtil.getDpValueFromPixel(getContext(), 2);
        mCanvasSize = ScreenSizeUtil.getDpValueFromPixel(getContext(), 200);
        mCurrentProgress = 0;
    }

    /**
     * The new size is used at the next measure or draw; this method requests neither.
     */
    public void setCanvasSize(int size) {
        mCanvasSize = size;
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
     * Values outside 0 to 360 are dropped and the previous progress stays; a valid value triggers
     * a redraw.
     */
    public void setProgress(int process) {
        if (process < 0 || process > MAX_PROGRESS) {
            return;
        }

        mCurrentProgress = process;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The inner disc must be drawn after the wedge so it covers the wedge's center and leaves
        // a ring as wide as the border.
        drawBaseBorder(canvas);
        drawProgressBorderView(canvas);
        drawBaseView(canvas);
    }

    private void drawBaseBorder(Canvas canvas) {
        // For size 200 and border 2, the inner radius is (200 - 4) / 2 = 98 and the outer radius
        // is 100, around (100, 100). The center uses integer division, so a size of 201 still
        // gives 100.
        int innerRadius = (mCanvasSize - mBorderWidth * 2) / 2;
        float centerX = mCanvasSize / 2;
        float centerY = mCanvasSize / 2;
        canvas.drawCircle(centerX, centerY, innerRadius + mBorderWidth, mBaseBorderPaint);
    }

    private void drawBaseView(Canvas canvas) {
        int radius = (mCanvasSize - mBorderWidth * 2) / 2;
        float centerX = mCanvasSize / 2;
        float centerY = mCanvasSize / 2;
        canvas.drawCircle(centerX, centerY, radius, mBaseViewPaint);
    }

    private void drawProgressBorderView(Canvas canvas) {
        RectF rectF = new RectF(0, 0, mCanvasSize, mCanvasSize);
        // 270 degrees is the top of the circle; useCenter fills a pie slice that the inner disc
        // later trims to a ring.
        canvas.drawArc(rectF, 270, mCurrentProgress, true, mProgressBorderPaint);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        if (mCanvasSize != width) {
        }
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY and AT_MOST both take the spec size, and only UNSPECIFIED uses mCanvasSize, while
     * drawing always uses mCanvasSize.
     */
    private int measureWidth(int widthMeasureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = mCanvasSize;
        }

        return result;
    }

    private int measureHeight(int heightMeasureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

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
