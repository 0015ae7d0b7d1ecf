/*
 * Opens each Volley connection through an HTTP proxy when ProxyProvider supplies an address, and
 * directly otherwise, leaving the rest of HurlStack's request handling unchanged.
 */
package com.daltedex.andes.integration.glide.volley;

import com.android.volley.toolbox.HurlStack;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.looop.SockAddr;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class TPProxiedHurlStack extends HurlStack {
    private static final String TAG = "TPProxiedHurlStack";

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection res;

        // The proxy is looked up on every connection, so a changed or removed address takes effect
        // for the next request without rebuilding the stack.
        SockAddr proxyAddr = ProxyProvider.getHttpProxy();
        if (proxyAddr != null) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddr.ip, proxyAddr.port));
            TLog.d(TAG, "createConnection: proxy=[%s]", proxy);
            res = (HttpURLConnection) url.openConnection(proxy);
        } else {
            res = (HttpURLConnection) url.openConnection();
        }

        return res;
    }
}
