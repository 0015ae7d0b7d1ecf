/*
 * Supplies the app-specific settings that AbsEdenAssist asks for: app name, context, a persisted
 * user identifier, channel codes and an optional HTTP proxy. Server address and port are left to
 * the superclass, HTTPS is off, and the error and save hooks do nothing.
 */
package com.daltedex.andes.eden;

import android.content.Context;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.tools.Activator;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ChannelCodeUtils;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.eden.AbsEdenAssist;
import com.daltedex.looop.SockAddr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EdenAssist extends AbsEdenAssist {

    private static final String TAG = "EdenAssist";

    private Context mContext;

    public EdenAssist() {
        TLog.d(TAG, "initiate EdenAssist");
        mContext = TPApplication.getAppContext();
    }

    @Override
    protected String getAppName() {
        return "daltedex.andes.android.public";
    }

    @Override
    protected Context getContext() {
        return TPApplication.getAppContext();
    }

    private static final String USER_IDENTIFIER = "user_identifier";

    @Override
    protected String getCurrentIdentifier() {
        // The identifier is created once with Activator and stored in essential prefs, so later
        // calls and restarts return the same value.
        String identifier = PrefEssentialUtil.getKeyString(USER_IDENTIFIER, "");
        if (TextUtils.isEmpty(identifier)) {
            identifier = Activator.getUniqueIdentifier();
            PrefEssentialUtil.setKey(USER_IDENTIFIER, identifier);
        }
        // If Activator also gave an empty string, null is returned instead of an empty identifier.
        return identifier.length() > 0 ? identifier : null;
    }

    @Override
    protected boolean isDebugMode() {
        return true;
    }

    @Override
    protected void onInputError() {

    }

    @Override
    protected String getRecommendChannelCode() {
        // Reads a value stored under this key elsewhere; an empty string means none is set.
        String recommendChannel = PrefUtil.getKeyString("recommend_channel_from_eden", "");
        return recommendChannel;
    }

    @Override
    protected String getChannelCode() {
        return ChannelCodeUtils.getChannelCode(mContext);
    }

    @Override
    protected String getRecommendToken() {
        return null;
    }

    @Override
    protected String getServerAddress() {
        return super.getServerAddress();
    }

    @Override
    protected int getHttpPort() {
        return super.getHttpPort();
    }

    @Override
    protected boolean useHttps() {
        return false;
    }

    @Override
    protected List<String> getProxyAddress() {
        // The proxy is given as one "ip:port" string; with no proxy the list is empty, never null.
        SockAddr addr = ProxyProvider.getHttpProxy();
        List<String> results = new ArrayList<>();
        if (addr != null) {
            results.add(addr.ip + ":" + addr.port);
        }
        TLog.d(TAG, "getProxyAddress: result = " + (results == null ? results :  Arrays.toString(results.toArray())));
        return results;
    }

    @Override
    protected void saveActive(String properties, Map data) {

    }
}
