/*
 * Opens the system crop activity on an image uri for a 1:1 crop, written as PNG to the avatar crop
 * uri instead of being returned in the result intent. The context must be an Activity, and the
 * result comes back to it under requestCode.
 */
package com.daltedex.andes.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;

/**
 * Square crop of a picture by the system's crop activity; the result goes to the avatar crop file.
 */
public class CropUtil {

    public static void cropByAndroid(Context context, Uri uri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        // With return-data false the picture is not sent back in the result, so it has to be read
        // from the EXTRA_OUTPUT uri.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, PersonalInfoUtils.getUriForAvatarCrop());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        // Lets the crop activity read the source uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
