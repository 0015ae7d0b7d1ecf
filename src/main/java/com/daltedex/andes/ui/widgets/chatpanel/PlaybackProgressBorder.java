/*
 * Draws a circular progress ring in three layers. A full disc in the base color goes first, then a
 * pie wedge in the progress color sweeping clockwise from the top, then a smaller inner disc over
 * both, so only a ring of border width stays visible. Progress is in degrees from 0 to
 * MAX_PROGRESS, and each accepted change triggers a redraw. Drawing always uses the canvas size
 * fixed at init, whatever size the view is measured to.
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

public class PlaybackProgressBorder extends View {
    private static final String TAG = "PlaybackProgressBorder";
    /**
     * One full turn in degrees; it is both the upper bound in setProgress and the sweep angle of a
     * complete arc.
     */
    public static final int MAX_PROGRESS = 360;

    private Paint mBaseViewPaint;
    private Paint mBaseBorderPaint;
    private Paint mProgressBorderPaint;

    private int mBorderWidth;
    private int mCanvasSize;
    private int mCurrentProgress;

    public PlaybackProgressBorder(Context context) {
        super(context);
        init();
    }

    public PlaybackProgressBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaybackProgressBorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBaseViewPaint = new Paint();
        mBaseViewPaint.setAntiAlias(true);
        mBaseViewPaint.setColor(SkinManager.getInst().getColor(R.color.playback_border_line_view_color));

        mBaseBorderPaint = new Paint();
        mBaseBorderPaint.setAntiAlias(true);
        mBaseBorderPaint.setColor(SkinManager.getInst().getColor(R.color.playback_border_line_base_color));

        mProgressBorderPaint = new Paint();
        mProgressBorderPaint.setAntiAlias(true);
        mProgressBorderPaint.setColor(SkinManager.getInst().getColor(R.color.playback_border_line_progress_color));

        // Both sizes are fixed once here; every draw and the unspecified-measure fallback use
        // them, so they do not follow layout changes.
        mBorderWidth = ScreenSizeUtil.getDpValueFromPixel(getContext(), 2);
        mCanvasSize = ScreenSizeUtil.getDpValueFromPixel(getContext(), 70);

        mCurrentProgress = 0;
        setProgress(0);
    }

    public void showFullProgressBorder() {
        setProgress(MAX_PROGRESS);
    }

    public void setProgress(int currentProgress) {
        // Out-of-range values are ignored and keep the previous progress: 400 or -1 leave the arc
        // as it was.
        if(currentProgress >= 0 && currentProgress <= MAX_PROGRESS) {
            mCurrentProgress = currentProgress;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Order matters: the inner disc drawn second covers the middle of the wedge, leaving only
        // the outer ring of the arc visible.
        drawProgressBorderView(canvas);

        drawBaseView(canvas);
    }

    private void drawBaseView(Canvas canvas) {
        // With a canvas size of 70 and a border of 2, the radius is (70 - 4) / 2 = 33, which
        // leaves a ring 2 wide out to the edge at 35. The center uses integer division, so an odd
        // size puts it half a unit off.
        int innerCircleRadius = (mCanvasSize - 2 * mBorderWidth)/2;
        float innerCenterX = mCanvasSize/2;
        float innerCenterY = mCanvasSize/2;

        canvas.drawCircle(innerCenterX, innerCenterY, innerCircleRadius, mBaseViewPaint);
    }

    private void drawProgressBorderView(Canvas canvas) {
        // The radius is border + (size - 2 * border) / 2, which equals size / 2 for even sizes (2
        // + 33 = 35), so the base disc fills the canvas.
        canvas.drawCircle(mCanvasSize/2, mCanvasSize/2, mBorderWidth + (mCanvasSize - 2 * mBorderWidth)/2, mBaseBorderPaint);
        RectF oval = new RectF(0, 0, mCanvasSize, mCanvasSize);
        // In canvas angles 270 is twelve o'clock and sweeps run clockwise. With useCenter true the
        // arc is a filled wedge, so progress 90 fills a quarter pie from the top to three o'clock.
        canvas.drawArc(oval, 270, mCurrentProgress, true, mProgressBorderPaint);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = measureWidth(widthMeasureSpec);
        int measureHeight = measureHeight(heightMeasureSpec);
        if (mCanvasSize != measureWidth) {
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }

    /**
     * EXACTLY and AT_MOST both take the parent's size, so under wrap_content the view fills the
     * space it is offered while the drawing stays at mCanvasSize. Only UNSPECIFIED falls back to
     * mCanvasSize.
     */
    private int measureWidth(int measureSpecWidth) {
        int result = 0;
        int specModeWidth = MeasureSpec.getMode(measureSpecWidth);
        int specSizeWidth = MeasureSpec.getSize(measureSpecWidth);
        if (specModeWidth == MeasureSpec.EXACTLY) {
            result = specSizeWidth;
        } else if (specModeWidth == MeasureSpec.AT_MOST) {
            result = specSizeWidth;
        } else {
            result = mCanvasSize;
        }
        return result;
    }

    /**
     * Same rule as measureWidth, applied to the height.
     */
    private int measureHeight(int measureSpecHeight) {
        int result = 0;
        int specModeHeight = MeasureSpec.getMode(measureSpecHeight);
        int specSizeHeight = MeasureSpec.getSize(measureSpecHeight);
        if (specModeHeight == MeasureSpec.EXACTLY) {
            result = specSizeHeight;
        } else if (specModeHeight == MeasureSpec.AT_MOST) {
            result = specSizeHeight;
        } else {
            result = mCanvasSize;
        }
        return result;
    }

}
