/*
 * Copies the saved cookie from the essential preferences into the Eden token, leaving the token
 * untouched when the cookie is null or empty.
 */
package com.daltedex.andes.utils;

import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.eden.EdenActive;

public class EdenUtils {
    public static void refreshEdenCookie() {
        String cookie = PrefEssentialUtil.getKeyString("seattle_tp_cookie", null);
        if (!TextUtils.isEmpty(cookie)) {
            EdenActive.setToken(cookie, TPApplication.getAppContext());
        }
    }
}
