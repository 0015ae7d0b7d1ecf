// Stand-in for the old Weibo share SDK's text object (the served Weibo SDK has a different API).
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String text;
}
