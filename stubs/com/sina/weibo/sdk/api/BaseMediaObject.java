// Stand-in for the old Weibo share SDK's media object (the served Weibo SDK has a different API).
package com.sina.weibo.sdk.api;

public class BaseMediaObject {
    public String identify;
    public String actionUrl;
    public String title;
    public String description;
}
