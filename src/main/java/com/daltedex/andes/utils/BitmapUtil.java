/*
 * Decodes image files, encoded bytes and drawables into bitmaps, and turns bitmaps into PNG bytes
 * or Base64 text. The sized loaders share one path: a decode, subsampled by a power of two only
 * when reading from a file, then scale, which stretches the result to exactly the requested width
 * and height without keeping the aspect ratio. No state is kept between calls.
 */
package com.daltedex.andes.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps from files, drawables and bytes, and back to bytes.
 */
public class BitmapUtil {

    /**
     * Decodes at full size; BitmapFactory gives null when the file cannot be decoded.
     */
    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The image scaled to width x height, decoded no larger than needed. */
    public static Bitmap getBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels, so
        // getSampleSize can choose a factor before any memory is spent.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // For example, a 4000x3000 file with a 1000x750 target gives 2, then 4; 8 stops it because
        // 4000/8 = 500 < 1000, so the file decodes at 1000x750.
        options.inSampleSize = getSampleSize(options, width, height);
        // Must be cleared, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        return scale(BitmapFactory.decodeFile(path, options), width, height);
    }

    /** Decodes encoded image bytes (PNG, JPEG...) to a width x height bitmap. */
    public static Bitmap getBitmapFromRawData(byte[] data, int width, int height) {
        // The whole image is decoded at full size, with no subsampling as the file variant has,
        // before scale resizes it.
        return scale(BitmapFactory.decodeByteArray(data, 0, data.length), width, height);
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Hands back the bitmap the drawable already holds instead of drawing a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
        // each side is clamped to 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable keeps these bounds after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** PNG bytes of the bitmap. */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Encoded image bytes scaled to width x height, as PNG bytes. */
    public static byte[] resizeBitmap(byte[] data, int width, int height) {
        return bitmapToByteArray(getBitmapFromRawData(data, width, height));
    }

    public static String toStringBase64(Bitmap bitmap) {
        // NO_WRAP keeps the Base64 text on a single line.
        return Base64.encodeToString(bitmapToByteArray(bitmap), Base64.NO_WRAP);
    }

    public static int getByteCount(Bitmap bitmap) {
        // Row bytes may include padding, so this can exceed width x height x bytes per pixel.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /** A grey-scale copy of the bitmap. */
    public static Bitmap convertGreyImg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap grey = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Zero saturation maps each colour to its weighted grey and keeps alpha; the source bitmap
        // is left unchanged.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(grey).drawBitmap(bitmap, 0, 0, paint);
        return grey;
    }

    private static int getSampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        // Without the positive-size check the loop would never end for a zero target, because a
        // quotient is always >= 0.
        while (width > 0 && height > 0
                && options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap scale(Bitmap bitmap, int width, int height) {
        // A null bitmap or one already at the target size is returned as is, with no new
        // allocation.
        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
