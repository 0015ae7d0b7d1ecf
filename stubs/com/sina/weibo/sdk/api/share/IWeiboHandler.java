// Stand-in for the old Weibo share SDK's response handler (the served Weibo SDK has a different API).
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
    }
}
