/*
 * Holds the data for one Weibo share: media kind, image, title, description, default text and URL.
 * The values are set only in the constructor and read through getters, since there are no setters.
 */
package com.daltedex.andes.share.weibo;

import android.graphics.Bitmap;

public class WeiboObject {
    private WeiboMediaType mType;
    private  Bitmap mImage;
    private  String mTitle;
    private  String mDescription;
    private  String mDefaultText;
    private  String mUrl;

    /**
     * No argument is checked. Nulls are stored as given, and the getters return them unchanged.
     */
    public WeiboObject(WeiboMediaType type, Bitmap bitmpa, String title, String description, String defaultText, String url) {
        mType = type;
        mImage = bitmpa;
        mTitle = title;
        mDescription = description;
        mDefaultText = defaultText;
        mUrl = url;
    }

    public WeiboMediaType getmType() {
        return mType;
    }

    public Bitmap getmImage() {
        return mImage;
    }

    public String getmTitle() {
        return mTitle;
    }

    public String getmDescription() {
        return mDescription;
    }

    public String getmDefaultText() {
        return mDefaultText;
    }

    public String getmUrl() {
        return mUrl;
    }
}
