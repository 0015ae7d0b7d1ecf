/*
 * Reads a picture from a content uri, shrinks it with its aspect ratio kept to fit maxWidth x
 * maxHeight, and writes it to destFile as PNG or JPEG, chosen by the file extension. Read, decode
 * and write failures are logged and end the call, so the caller gets no exception and no result.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.daltedex.andes.tools.debug.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a picture scaled down to fit a maximum size.
 */
public class ImageCompress {
    private static final String TAG = "ImageCompress";

    public static class CompressOptions {
        public Uri uri;
        public File destFile;
        public int maxWidth;
        public int maxHeight;
        /** JPEG quality 0..100 (a .png destination is written lossless). */
        public int quality;
    }

    public static void compressFromUri(Context context, CompressOptions options) {
        Bitmap bitmap;
        // The stream is closed by try-with-resources; a missing uri throws FileNotFoundException,
        // an IOException, and is logged here.
        try (InputStream in = context.getContentResolver().openInputStream(options.uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            TLog.printStackTrace(e);
            return;
        }
        if (bitmap == null) {
            TLog.e(TAG, "compressFromUri: cannot decode %s", options.uri);
            return;
        }
        // For example, 4000x3000 with a 1000x1000 maximum gives min(0.25, 0.333) = 0.25, so the
        // output is 1000x750. The cap of 1 keeps smaller pictures from being enlarged.
        float ratio = Math.min(1f, Math.min(options.maxWidth / (float) bitmap.getWidth(),
                options.maxHeight / (float) bitmap.getHeight()));
        if (ratio < 1f) {
            // Math.max keeps each side at least 1 pixel for very thin pictures.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        }
        // The name is lower-cased so ".PNG" also selects PNG.
        Bitmap.CompressFormat format = options.destFile.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(options.destFile)) {
            bitmap.compress(format, options.quality, out);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        }
    }
}
