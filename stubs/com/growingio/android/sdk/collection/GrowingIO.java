// Stand-in for the GrowingIO analytics SDK (no registry serves it): the analytics service is not
// rebuilt, so nothing is collected or sent.
package com.growingio.android.sdk.collection;

import android.app.Application;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class GrowingIO {
    private static final GrowingIO sInstance = new GrowingIO();

    public static GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        return sInstance;
    }

    public static GrowingIO getInstance() {
        return sInstance;
    }

    public static void trackWebView(WebView webView, WebChromeClient client) {
    }

    public GrowingIO setCS1(String key, String value) {
        return this;
    }

    public GrowingIO setCS3(String key, String value) {
        return this;
    }

    public GrowingIO setCS4(String key, String value) {
        return this;
    }

    public GrowingIO setCS5(String key, String value) {
        return this;
    }
}
