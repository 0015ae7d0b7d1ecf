/*
 * Abstract callbacks the host app implements for the activation library, plus overridable
 * defaults. The server address and the HTTP and HTTPS ports come from system properties. Retries
 * default to two, the two corp ids to null, and the system-app check reads the application's
 * flags. getIdentifier falls back to getCurrentIdentifier.
 */
package com.daltedex.eden;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.List;
import java.util.Map;

/**
 * What the host app tells the activation library. The activation server is read from the
 * settings "andes.server" and "andes.server.port" (this machine unless set).
 */
public abstract class AbsEdenAssist {

    protected abstract String getAppName();

    protected abstract Context getContext();

    protected abstract String getCurrentIdentifier();

    protected abstract boolean isDebugMode();

    protected abstract void onInputError();

    protected abstract String getRecommendChannelCode();

    protected abstract String getChannelCode();

    protected abstract String getRecommendToken();

    protected abstract boolean useHttps();

    protected abstract List<String> getProxyAddress();

    protected abstract void saveActive(String properties, Map data);

    protected String getServerAddress() {
        return System.getProperty("andes.server", "127.0.0.1");
    }

    protected int getHttpPort() {
        // Integer.getInteger returns 80 both when the property is absent and when its value does
        // not parse as an int.
        return Integer.getInteger("andes.server.port", 80);
    }

    protected int getHttpsPort() {
        return Integer.getInteger("andes.server.https.port", 443);
    }

    protected int getRetryTimes() {
        return 2;
    }

    protected Long getCorp2345Appid() {
        return null;
    }

    protected Long getCorp2345Cid() {
        return null;
    }

    protected boolean isSysApp() {
        // True only when the FLAG_SYSTEM bit is set in the application flags, meaning the app is
        // installed in the system image.
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Overriding this changes the identifier the library uses without changing
     * getCurrentIdentifier.
     */
    protected String getIdentifier() {
        return getCurrentIdentifier();
    }
}
