/* Stand-in for the looop tunnel SDK's AbsLooopAssist: what the SDK asks of and tells the app. */
package com.daltedex.looop;

import android.content.Context;

public abstract class AbsLooopAssist {
    public abstract Context getContext();

    public abstract Account getAccount();

    public abstract int getAppStatus();

    public abstract int getSysStatus();

    public abstract String getNetwork();

    public abstract int getNetworkStatus();

    public abstract int getNetworkType();

    public abstract String getNetworkMcc();

    public abstract String getNetworkMnc();

    public abstract String getSimMcc();

    public abstract String getSimMnc();

    public abstract int getRoamingStatus();

    public abstract String getWifiBssid();

    public abstract String getWifiIdentity();

    public abstract String getUserAgent();

    public abstract String getConfigPath();

    public abstract void onLooopReady();

    public abstract void onAccountError();

    public abstract void onSignalChanged();

    public abstract void newBackgroundTask();

    public abstract double queryTimeRemaining();

    public abstract void record(String path, String data);
}
