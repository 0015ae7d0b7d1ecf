/*
 * Points the process's HTTP and HTTPS proxy system properties at one host and port, and clears
 * them again. The setting lives in JVM-wide system properties, not on the WebView that is passed
 * in, and the enable call writes the same host and port for both schemes.
 */
package com.daltedex.andes.net;

import android.content.Context;
import android.webkit.WebView;

import com.daltedex.andes.tools.debug.TLog;

/** Routes the app's web traffic through the local HTTP proxy (and back to direct). */
public class WebViewProxy {
    private static final String TAG = "WebViewProxy";
    /**
     * Host keys sit at even indices and port keys at odd ones; enable depends on this order.
     */
    private static final String[] KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    public static void enable(Context context, WebView webView, String host, int port) {
        TLog.d(TAG, "enable: %s:%d", host, port);
        String portStr = String.valueOf(port);
        System.setProperty(KEYS[0], host);
        System.setProperty(KEYS[1], portStr);
        System.setProperty(KEYS[2], host);
        System.setProperty(KEYS[3], portStr);
    }

    public static void disable(Context context, String appClassName) {
        TLog.d(TAG, "disable");
        // Clearing all four keys is what sends the next connection that reads them back to direct.
        for (String key : KEYS) {
            System.clearProperty(key);
        }
    }
}
