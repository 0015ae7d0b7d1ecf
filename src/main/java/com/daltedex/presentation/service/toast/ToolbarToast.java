/*
 * Adds the banner's image url, display index and closability to the base attributes. The image
 * path is not kept in the object; it is looked up by id in the presentation system on each call.
 */
package com.daltedex.presentation.service.toast;

import com.daltedex.presentation.service.PresentationSystem;

import org.xmlpull.v1.XmlPullParser;

/** A banner in the host app's toolbar; its image is downloaded before it shows. */
public class ToolbarToast extends PresentToast {
    private String mImageUrl;
    private int mShowIndex;
    private boolean mCanClose;

    @Override
    public void readAttributes(XmlPullParser parser) {
        super.readAttributes(parser);
        mImageUrl = parser.getAttributeValue(null, "image");
        mShowIndex = intAttribute(parser, "index", 0);
        // Only the exact text "true" enables the close button. "TRUE", any other value or no
        // attribute leaves it off.
        mCanClose = "true".equals(parser.getAttributeValue(null, "closable"));
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getImagePath() {
        return PresentationSystem.getInstance().getPresentImagePath(getId());
    }

    public int getShowIndex() {
        return mShowIndex;
    }

    public boolean canShowClose() {
        return mCanClose;
    }
}
