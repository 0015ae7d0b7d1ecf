/*
 * Holds the current HTTP proxy address in a static field and spreads it by broadcast: setHttpProxy
 * stores the address and sends an explicit ordered broadcast to this receiver within the app's
 * package. onReceive overwrites the static copy in whichever process runs it, so that process
 * learns the address too.
 */
package com.daltedex.andes.looop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ProcessUtil;
import com.daltedex.looop.SockAddr;

public class ProxyProvider extends BroadcastReceiver {
    public static final String HTTP_PROXY_ACTION = "com.daltedex.walkietalkie.HTTP_PROXY";

    public static final String HTTP_PROXY_IP = "proxy_ip";
    public static final String HTTP_PROXY_PORT = "proxy_port";

    private static SockAddr sHttpProxy = null;

    public static void setHttpProxy(SockAddr httpProxy) {
        // httpProxy must be non-null; when its string form equals the stored one, neither the
        // field nor a broadcast changes.
        if (sHttpProxy != null && sHttpProxy.toString().equals(httpProxy.toString())) {
            return;
        }
        sHttpProxy = httpProxy;
        TLog.i("ProxyProvider", "looop setHttpProxy: " + sHttpProxy);

        Intent intent = new Intent(TPApplication.getAppContext(), ProxyProvider.class);
        intent.setAction(HTTP_PROXY_ACTION);
        intent.setPackage(TPApplication.getAppContext().getPackageName());
        intent.putExtra(HTTP_PROXY_IP, httpProxy.ip);
        intent.putExtra(HTTP_PROXY_PORT, httpProxy.port);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TPApplication.getAppContext().sendOrderedBroadcast(intent, null);
    }

    public static SockAddr getHttpProxy() {
        return sHttpProxy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ProcessUtil.isMainProcess()) {
            TLog.i("ProxyProvider", "looop main process onReceive action" + intent.getAction());
        }

        if (HTTP_PROXY_ACTION.equals(intent.getAction())) {
            // A missing port extra falls back to 0.
            sHttpProxy = new SockAddr(intent.getStringExtra(HTTP_PROXY_IP), intent.getIntExtra
                    (HTTP_PROXY_PORT, 0));
            TLog.i("ProxyProvider", "looop setHttpProxy: " + sHttpProxy);
        }
    }
}
