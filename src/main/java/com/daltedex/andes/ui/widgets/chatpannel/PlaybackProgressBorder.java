/*
 * Draws a round playback indicator as three layers: a full disc in the base border color, a wedge
 * in the progress color whose sweep equals the current progress in degrees, and a smaller disc in
 * the view color on top that leaves only an outer ring of the wedge visible. Callers drive it
 * through setProgress or showFullProgressBorder, and each valid call stores the value and
 * invalidates so onDraw repaints. All drawing uses the fixed mCanvasSize square anchored at the
 * top-left, whatever size onMeasure reports.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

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
    private int mBorderWidth;
    private Paint mBaseViewPaint;
    private Paint mBaseBorderPaint;
    private Paint mProgressBorderPaint;
    private int mCurrentProgress;
    /**
     * Side of the square that every draw call uses, set once in init; onMeasure only falls back to
     * it when the parent leaves the size unspecified.
     */
    private int mCanvasSize;
    /**
     * Progress is counted in degrees of arc, so 360 fills the whole ring and 90 fills a quarter.
     */
    public static final int MAX_PROGRESS = 360;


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

    /**
     * Colors are read from SkinManager only here, so a skin change made later only shows on a
     * newly built view.
     */
    private void init(){
        mBaseViewPaint = new Paint();
        mBaseViewPaint.setAntiAlias(true);
        mBaseViewPaint.setColor(SkinManager.getInst().getColor(R.color.playback_border_line_view_color));

        mBaseBorderPaint = new Paint();
        mBaseBorderPaint.setAntiAlias(true);
        mBaseBorderPaint.setColor(SkinManager.getInst().getColor(R.color.playback_border_line_base_color));

        mProgressBorderPaint = new Paint();
        mProgressBorderPaint.setAntiAlias(true);
        mProgressBorderPaint.setColor(SkinManager.getInst().getColor(R.color.playback_border_line_progress_color));


        mBorderWidth = ScreenSizeUtil.getDpValueFromPixel(getContext(), 2);
        mCanvasSize = ScreenSizeUtil.getDpValueFromPixel(getContext(), 70);

        mCurrentProgress = 0;
        setProgress(0);
    }

    public void showFullProgressBorder(){
        setProgress(MAX_PROGRESS);
    }

    /**
     * Values outside 0..360 are ignored and the previous progress stays; a valid value, even an
     * unchanged one, triggers a redraw through invalidate.
     */
    public void setProgress(int progress){
        if(progress < 0 || progress > MAX_PROGRESS){
            return;
        }

        mCurrentProgress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The order matters: the wedge is painted first and the inner disc then covers its middle,
        // which turns the pie slice into a ring mBorderWidth thick.
        drawProgressBorderView(canvas);
        drawBaseView(canvas);
    }

    private void drawBaseView(Canvas canvas) {
        // The disc is inset by one border width on each side: with a size of 140 and a border of
        // 4, radius is (140 - 8) / 2 = 66, leaving a 4-pixel ring.
        int radius = (mCanvasSize - mBorderWidth * 2) / 2;
        // The division is done on ints before widening to float, so an odd size such as 141 gives
        // a center of 70.0.
        float centerX = mCanvasSize / 2;
        float centerY = mCanvasSize / 2;
        canvas.drawCircle(centerX, centerY, radius, mBaseViewPaint);
    }

    private void drawProgressBorderView(Canvas canvas) {
        RectF rectF = new RectF(0, 0, mCanvasSize, mCanvasSize);
        canvas.drawOval(rectF, mBaseBorderPaint);
        // Start angle 270 is the top of the oval and the sweep runs clockwise; useCenter true
        // makes a filled wedge, so progress 90 covers the top to the right-hand side.
        canvas.drawArc(rectF, 270, mCurrentProgress, true, mProgressBorderPaint);
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        if(mCanvasSize != width){

        }
        setMeasuredDimension(width, height);
    }
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // EXACTLY and AT_MOST both take the parent's size as given, and only UNSPECIFIED uses
        // mCanvasSize; measureHeight applies the same rule to the height.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = mCanvasSize;
        }
        return result;
    }

    private int measureHeight(int measureSpecHeight) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST){
            result = specSize;
        } else {
            result = mCanvasSize;
        }
        return result;
    }
}
