// Stand-in for the old Weibo share SDK's utilities (the served Weibo SDK has a different API).
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
