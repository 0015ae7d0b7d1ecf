/*
 * Reports whether the active network is a connected Wi-Fi network, as an int flag.
 */
package com.daltedex.eden;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class WifiState {
    /** 1 when the active network is Wi-Fi, else 0. */
    static int getWifiState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as not Wi-Fi, which gives 0.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }
}
