/*
 * Immutable share data that ShareHelper reads through package-private fields. Missing SMS and copy
 * links fall back to the main url.
 */
package com.daltedex.andes.share;

/** What to share: texts (the timeline ones fall back to the main ones), links, icon and the usage source. */
public class ShareConfig {
    final String mTitle;
    final String mContent;
    final String mTimelineTitle;
    final String mTimelineContent;
    final String mUrl;
    final String mSmsUrl;
    final String mCopyUrl;
    final String mIconUrl;
    final String mSource;

    public ShareConfig(String title, String content, String timelineTitle, String timelineContent,
                       String weiboTitle, String weiboContent, String url, String smsUrl, String copyUrl,
                       String iconUrl, String from, String imagePath, String source) {
        mTitle = title;
        mContent = content;
        mTimelineTitle = timelineTitle != null ? timelineTitle : title;
        mTimelineContent = timelineContent != null ? timelineContent : content;
        mUrl = url;
        // For example, with smsUrl null and url "u", mSmsUrl becomes "u"; copyUrl follows the same
        // rule on the next line.
        mSmsUrl = smsUrl != null ? smsUrl : url;
        mCopyUrl = copyUrl != null ? copyUrl : url;
        mIconUrl = iconUrl;
        // The source is used only as the usage label when ShareHelper records a share.
        mSource = source;
    }
}
