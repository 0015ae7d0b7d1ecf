/*
 * ImageView that paints its image as a circle. The drawable is turned into a bitmap, stretched to
 * a square the size of the measured width, and applied through a BitmapShader to a circle inside
 * an optional border ring, with an optional notify dot on the upper-right edge. The shader is
 * rebuilt when a new image arrives while a size is known, or in onMeasure when the width changes,
 * so onDraw only paints. Only the width sets the square, so non-square images are stretched.
 */
package com.daltedex.andes.tools.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

/***
 * This class is intend to be used only with a square image in order to get a circular image
 */
public class CircularPhotoView extends ImageView {
    /**
     * Fill paint for the image circle; it is given mShader on each draw.
     */
    private Paint mPaint;
    /**
     * Null until setBorderColor runs; while null, no border ring or shadow is drawn.
     */
    private Paint mPaintBorder;
    private Paint mNotifyDotPaint;
    private Paint mNotifyDotBorderPaint;

    private Bitmap mBitmap;
    private BitmapShader mShader;
    /**
     * Measured width in pixels, used as the side of the scaled bitmap and of the drawing square; 0
     * before the first measure.
     */
    private int mCanvasSize;

    /**
     * Border thickness in pixels, subtracted twice from mCanvasSize to get the image circle's
     * radius.
     */
    private int mBorderWidth;

    private boolean mShowNotifyDot;
    private float mNotifyDotBorderWidth;
    private float mNotifyDotRadius;

    public CircularPhotoView(Context context) {
        super(context);
        init();
    }

    public CircularPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularImageViewStyle);
    }

    public CircularPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        // load the styled attributes and set their properties
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyle, 0);

        if (attributes.getBoolean(R.styleable.CircularImageView_border, false)) {
            // 4 dp converted to pixels with rounding; at density 2.0 this is 8.5, truncated to 8.
            final int defaultBorderSize = (int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            // The colour is set before the width because setBorderColor overwrites mBorderWidth;
            // reversing the calls would lose the attribute's width.
            setBorderColor(attributes.getColor(R.styleable.CircularImageView_border_color, Color.WHITE));
            setBorderWidth(attributes.getDimensionPixelOffset(R.styleable.CircularImageView_border_width, defaultBorderSize));
        }
        // The shadow goes on the border paint, so it shows only when the border flag was also set.
        if (attributes.getBoolean(R.styleable.CircularImageView_shadow, false))
            addShadow();

        // The TypedArray is returned to the system here, so its values can't be read after this.
        attributes.recycle();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mNotifyDotPaint = new Paint();
        mNotifyDotPaint.setAntiAlias(true);
        // The dot colours come from SkinManager once, at construction.
        mNotifyDotPaint.setColor(SkinManager.getInst().getColor(R.color.call_log_miss_call_red_dot));

        mNotifyDotBorderPaint = new Paint();
        mNotifyDotBorderPaint.setAntiAlias(true);
        mNotifyDotBorderPaint.setColor(SkinManager.getInst().getColor(R.color.application_bg));


        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Dot radius of 4 dp and a surrounding ring of 1 dp, converted to pixels for the display
        // density.
        mNotifyDotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, dm);
        mNotifyDotBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, dm);

        mShowNotifyDot = false;
    }

    public void setShowNotifyDot(boolean showNotifyDot) {
        mShowNotifyDot = showNotifyDot;
    }

    public void setBorderWidth(int borderWidth) {
        this.mBorderWidth = borderWidth;
    }

    public void setBorderColor(int borderColor) {
        mPaintBorder = new Paint();
        mPaintBorder.setAntiAlias(true);
        this.mBorderWidth = ScreenSizeUtil.getDpValueFromPixel(getContext(), 1);
        if (mPaintBorder != null) {
            mPaintBorder.setColor(borderColor);
        }
    }

    public void addShadow() {
        if (mPaintBorder != null) {
            // Black shadow with a 4 px blur, offset 2 px downward, drawn under the border circle.
            mPaintBorder.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // getDrawable is read back, so the conversion works on whatever drawable ImageView stored.
        mBitmap = drawableToBitmap(getDrawable());

        // Before the first measure mCanvasSize is 0, so the shader is built later in onMeasure.
        if (mBitmap != null && mCanvasSize > 0) {
            mShader = new BitmapShader(Bitmap.createScaledBitmap(mBitmap, mCanvasSize, mCanvasSize, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // super wraps the bitmap in a drawable, and reading it back sends it through the same
        // conversion as setImageDrawable.
        mBitmap = drawableToBitmap(getDrawable());

        if (mBitmap != null && mCanvasSize > 0) {
            mShader = new BitmapShader(Bitmap.createScaledBitmap(mBitmap, mCanvasSize, mCanvasSize, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Despite its name, this is the image circle's radius. Example: size 100 and border 4 give
        // (100 - 8) / 2 = 46, while the border circle has radius 50, leaving a 4 px ring.
        int circleCenter = (mCanvasSize - (mBorderWidth * 2)) / 2;
        // The integer division happens before the conversion to float, so an odd size such as 101
        // gives a centre of 50.0.
        float cx = mCanvasSize / 2;
        float cy = mCanvasSize / 2;

        // draw border
        if (mPaintBorder != null) {
            canvas.drawCircle(cx, cy, circleCenter + mBorderWidth,
                    mPaintBorder);
        }

        // draw bitmap
        if (mShader != null && getDrawable() != null) {
            // The shader maps the square bitmap from the top-left of the view, so the centred
            // circle shows its circular middle.
            mPaint.setShader(mShader);
            canvas.drawCircle(cx, cy, circleCenter, mPaint);
        }

        // draw notify dot if needed
        if (mShowNotifyDot) {
            // Offsetting by radius / sqrt(2) on both axes places the dot on the image circle at 45
            // degrees toward the top right; with radius 46 the offset is about 32.5, giving
            // roughly (82.5, 17.5) for a size of 100.
            float notifyCx = cx + (float)(circleCenter / Math.sqrt(2));
            float notifyCy = cy - (float)(circleCenter / Math.sqrt(2));
            // The larger circle in the background colour is drawn first, so the dot gets a 1 dp
            // outline.
            canvas.drawCircle(notifyCx, notifyCy, mNotifyDotRadius + mNotifyDotBorderWidth, mNotifyDotBorderPaint);
            canvas.drawCircle(notifyCx, notifyCy, mNotifyDotRadius, mNotifyDotPaint);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);

        // Only the width decides the shader size; a change in height alone leaves the shader
        // unchanged.
        boolean bShaderChanged = mCanvasSize != measuredWidth;

        mCanvasSize = measuredWidth;

        // A zero width skips the rebuild, since createScaledBitmap rejects a zero size.
        if (mBitmap != null && bShaderChanged && measuredWidth > 0) {
            mShader = new BitmapShader(Bitmap.createScaledBitmap(mBitmap, mCanvasSize, mCanvasSize, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // AT_MOST is treated like EXACTLY, so the view takes the full size offered; with no
        // constraint it keeps its previous size, which is 0 the first time.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size.
            result = specSize;
        } else {
            // The parent has not imposed any constraint on the child.
            result = mCanvasSize;
        }

        return result;
    }

    /**
     * Same rules as measureWidth, applied to the height spec.
     */
    private int measureHeight(int measureSpecHeight) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size.
            result = specSize;
        } else {
            // The parent has not imposed any constraint on the child.
            result = mCanvasSize;
        }

        return result;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is returned; any other drawable is painted into a new
            // bitmap.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Intrinsic size is -1 for drawables without one, such as a plain colour, so each side is
        // clamped to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
