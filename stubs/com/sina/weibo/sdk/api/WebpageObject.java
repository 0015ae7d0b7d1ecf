// Stand-in for the old Weibo share SDK's web page object (the served Weibo SDK has a different API).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject extends BaseMediaObject {
    Bitmap mThumb;

    public void setThumbImage(Bitmap bitmap) {
        mThumb = bitmap;
    }
}
