/*
 * A TextView drawn as a red badge that shows either a number or a short text. setNumber and
 * setContent switch the background, padding and mRadius, and onMeasure reads mRadius to decide the
 * badge's final size.
 */
package com.daltedex.andes.tools.uiwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;

public class BadgeView extends TextView{

    /**
     * Size mode read by onMeasure: -1 for text content, 0 for a square fitted to the text, and any
     * other value as a fixed side length in pixels.
     */
    private int mRadius = 0;
    private int mBgColor;
    private int mBorderColor;
    private int mNumberColor;

    public BadgeView(Context context) {
        super(context);
        setupBadge(0, 0, 0, 0);
    }

    public BadgeView(Context context, int bgColor, int borderColor, int numberColor, int radius) {
        super(context);
        mBgColor = bgColor;
        mBorderColor = borderColor;
        mNumberColor = numberColor;
        mRadius = radius;
        setupBadge(mBgColor, mBorderColor, mNumberColor, mRadius);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBadge(0, 0, 0, 0);
    }

    private void setupBadge(int bgColor, int borderColor, int numberColor, int radius) {
        setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_shape_red_16));
        setTextColor(getResources().getColor(R.color.white));
        setGravity(Gravity.CENTER);
    }

    public void setContentBgColor() {

    }

    public void setBorderColor() {

    }

    public void setContentNumberColor() {

    }

    public void setNumber(int number) {
        // Leaving text mode goes back to the auto-sized square, but a fixed size set through
        // setRadius is kept.
        if (mRadius == -1) {
            mRadius = 0;
        }
        setText(number + "");
        setPadding(0, 0, 0, 0);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_shape_red_16));
    }

    public void setContent(String content) {
        // -1 keeps the wider text shape in onMeasure instead of forcing a square.
        mRadius = -1;
        setText(content);
        setPadding(DimentionUtil.getDimen(R.dimen.new_badge_padding), DimentionUtil.getDimen(R.dimen.new_badge_padding_up), DimentionUtil.getDimen(R.dimen.new_badge_padding), DimentionUtil.getDimen(R.dimen.new_badge_padding_up));
        setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rectangle_red_16));
    }

    public void setRadius(int radius) {
        mRadius = radius;
        this.measure(radius, radius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureSpec = mRadius;
        // -1 keeps the measured size (text content); 0 makes the badge a square of the larger side
        if (measureSpec != -1) {
            if (measureSpec == 0) {
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                // For example, a badge measured at 30 by 20 becomes 30 by 30.
                if (width > height) {
                    measureSpec = width;
                } else {
                    measureSpec = height;
                }
            }
            setMeasuredDimension(measureSpec, measureSpec);
        }
    }
}
