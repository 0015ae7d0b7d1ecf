package com.daltedex.usage;

import android.content.Context;

/**
 * What the host app tells the usage recorder. The usage server is read from the settings
 * "andes.server" and "andes.server.port" (this machine unless set).
 */
public abstract class AbsUsageAssist {

    protected abstract boolean isDebugMode();

    protected abstract Context getContext();

    protected abstract String getToken();

    protected abstract void onTokenInvalid();

    protected abstract void onStrategyUpdate(boolean strategyReady);

    protected abstract int getVersionCode();

    protected abstract int getInfoInterval(int strategy);

    protected String getServerAddress() {
        return System.getProperty("andes.server", "127.0.0.1");
    }

    protected int getHttpPort() {
        return Integer.getInteger("andes.server.port", 80);
    }
}
