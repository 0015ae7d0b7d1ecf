/*
 * Loads contact photos from the Android contacts provider and decodes them into bitmaps, and
 * builds small bitmaps of installed app icons. Both getContactPhoto overloads open the photo
 * stream and fall back to the thumbnail-only stream when the full request throws. They pass the
 * stream to getBitmap, which decodes at full size or downsamples toward a 38 dp square. The String
 * overload first maps a user id to a contact id through ContactManager.
 */
package com.daltedex.andes.tools.photo;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.utils.BitmapUtil;

import java.io.IOException;
import java.io.InputStream;

public class PhotoInnerUtil {
    /**
     * Screen density is read once, when the class loads, and scales the 38 dp target into pixels.
     */
    private static final float PHOTO_DENSITY = TPApplication.getAppContext().getResources().getDisplayMetrics().density;
    @SuppressLint("NewApi")
    static Bitmap getContactPhoto(String userid, boolean highRes) {
        // An empty user id returns null before any contact lookup.
        if (userid.length() <= 0) {
            return null;
        }
        long contactId = getContactId(userid);

        Bitmap bitmap = null;
        InputStream input = null;
        try {
            ContentResolver cr = TPApplication.getAppContext().getContentResolver();
            Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

            if(Build.VERSION.SDK_INT >= 14) {
                try{
                    // The three-argument form, available from API 14, can return the large photo
                    // when highRes is true.
                    input = Contacts.openContactPhotoInputStream(cr, photoUri, highRes);
                } catch (SecurityException e) {
                    // On failure the thumbnail-only form is tried, and highRes is cleared so
                    // getBitmap downsamples the result.
                    try{
                        input = Contacts.openContactPhotoInputStream(cr, photoUri);
                        highRes = false;
                    } catch (SecurityException s) {
                        s.printStackTrace();
                    }
                }
                catch (NullPointerException e) {
                    try{
                        input = Contacts.openContactPhotoInputStream(cr, photoUri);
                        highRes = false;
                    } catch (SecurityException s) {
                        s.printStackTrace();
                    }
                }
            }
            else{
                try{
                    input = Contacts.openContactPhotoInputStream(cr, photoUri);
                }
                catch(SecurityException e){
                    e.printStackTrace();
                }
            }

            // input is null here when the contact has no photo or every open attempt failed;
            // getBitmap then returns null.
            bitmap = getBitmap(input, highRes);
        } finally {
            // The stream is closed even if decoding throws.
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return bitmap;
    }

    @SuppressLint("NewApi")
    static Bitmap getContactPhoto(long contactId, boolean highRes) {
        // Non-positive ids are rejected before the provider is queried.
        if (contactId <= 0) {
            return null;
        }

        Bitmap bitmap = null;
        InputStream input = null;
        try {
            ContentResolver cr = TPApplication.getAppContext().getContentResolver();
            Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

            if(Build.VERSION.SDK_INT >= 14) {
                try{
                    // Same open-and-fall-back steps as the String overload.
                    input = Contacts.openContactPhotoInputStream(cr, photoUri, highRes);
                } catch (SecurityException e) {
                    try{
                        input = Contacts.openContactPhotoInputStream(cr, photoUri);
                        highRes = false;
                    } catch (SecurityException s) {
                        s.printStackTrace();
                    }
                }
                catch (NullPointerException e) {
                    try{
                        input = Contacts.openContactPhotoInputStream(cr, photoUri);
                        highRes = false;
                    } catch (SecurityException s) {
                        s.printStackTrace();
                    }
                }
            }
            else{
                try{
                    input = Contacts.openContactPhotoInputStream(cr, photoUri);
                }
                catch(SecurityException e){
                    e.printStackTrace();
                }
            }

            bitmap = getBitmap(input, highRes);
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return bitmap;
    }

    private static long getContactId(String userid) {
        return ContactManager.getInst().getFriendByUserId(userid).getId();
    }

    /**
     * The sample size is the shorter side divided by the target size, rounded, with its lowest bit
     * then cleared. Example with a 114 px target (density 3): 480 x 640 gives round(4.21) = 4,
     * kept as 4; 300 x 300 gives round(2.63) = 3, cleared to 2; 150 x 150 gives 1, cleared to 0,
     * which BitmapFactory treats as 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, float photoSize) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;
        if (height > photoSize || width > photoSize) {
            if (width > height) {
                sampleSize = Math.round((float)height / photoSize);
            } else {
                sampleSize = Math.round((float)width / photoSize);
            }
        }
        return sampleSize & ~1;
    }

    private static Bitmap getBitmap(InputStream input, boolean highRes) {
        Bitmap bitmap = null;
        if (input != null) {
            int sampleSize = 1; // default: original size

            try {
                // A high-resolution request decodes at full size, with no downsampling.
                if (highRes) {
                    bitmap = BitmapFactory.decodeStream(input);
                } else {
                    final BitmapFactory.Options options = new BitmapFactory.Options();

                    // This first pass only reads the image dimensions into options, without
                    // allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(input, null, options);

                    sampleSize = calculateInSampleSize(options, 38.0f * PHOTO_DENSITY);
                    options.inSampleSize = sampleSize;
                    options.inJustDecodeBounds = false;

                    // reset returns the stream to its mark before the real decode; if reset
                    // throws, the IOException handler below leaves the result null.
                    input.reset();
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
            } catch (OutOfMemoryError e) {
                // After running out of memory, decoding is retried once at twice the sample size,
                // for example 4 becomes 8; a second failure also leaves null.
                try {
                    input.reset();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize << 1;
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap getAppPhoto(String packageName) {
        Bitmap bp = null;

        try {
            final PackageManager pm = TPApplication.getAppContext().getPackageManager();
            Drawable dr = pm.getApplicationIcon(packageName);
            bp = BitmapUtil.getBitmapFromDrawable(dr);
            byte[] b = BitmapUtil.bitmapToByteArray(bp);
            // The target side is 38 dp rounded up; at density 2.75 this gives 104.5, so 105
            // pixels.
            int thumbnailSize = (int)Math.ceil(38.0f * PHOTO_DENSITY);
            b = BitmapUtil.resizeBitmap(b, thumbnailSize, thumbnailSize);
            bp = BitmapUtil.getBitmapFromRawData(b, thumbnailSize, thumbnailSize);
        } catch (Exception e) {
            // Any failure on the icon path, including an unknown package name, returns null.
            e.printStackTrace();
            bp = null;
        }

        return bp;
    }

}
