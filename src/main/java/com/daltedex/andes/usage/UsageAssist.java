/*
 * Supplies the values the usage-reporting base class asks for: the application context, the
 * current version code, debug mode off, and an auth token taken from a stored cookie string.
 * Server address and port defer to the base class. The token-invalid callback only logs, and the
 * strategy-update hook does nothing.
 */
package com.daltedex.andes.usage;

import android.content.Context;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.usage.AbsUsageAssist;

public class UsageAssist extends AbsUsageAssist
{
    private static final String TAG = "UsageAssist";

    @Override
    protected boolean isDebugMode()
    {
        return false;
    }

    @Override
    protected Context getContext()
    {
        return TPApplication.getAppContext();
    }

    @Override
    protected String getToken()
    {
        // Reads the cookie with an empty default, so a missing cookie falls through to the empty
        // result below.
        String cookie = PrefEssentialUtil.getKeyString("seattle_tp_cookie", "");
        TLog.d(TAG, "getToken: cookie length = " + cookie.length());
        String[] keyValues = cookie.split(";");
        for (String keyValue : keyValues)
        {
            // Segments are matched by prefix; for a cookie of auth_token=abc;uid=7 the first
            // segment gives abc, the text after the 11-character prefix.
            if (keyValue.startsWith("auth_token="))
            {
                return keyValue.substring(11, keyValue.length());
            }
        }
        // Returned when no segment starts with the token prefix.
        return "";
    }

    @Override
    protected void onTokenInvalid()
    {
        TLog.d(TAG, "********** onTokenInvalid **********");
    }

    @Override
    protected void onStrategyUpdate(boolean strategyReady)
    {

    }

    @Override
    protected String getServerAddress()
    {
        return super.getServerAddress();
    }

    @Override
    protected int getHttpPort()
    {
        return super.getHttpPort();
    }

    @Override
    protected int getVersionCode()
    {
        return TPApplication.getCurVersionCode();
    }

    @Override
    protected int getInfoInterval(int strategy)
    {
        // Returns -1 for every strategy value.
        return -1;
    }
}
