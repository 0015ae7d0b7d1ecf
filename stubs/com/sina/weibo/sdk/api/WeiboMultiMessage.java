// Stand-in for the old Weibo share SDK's message (the served Weibo SDK has a different API).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
