/*
 * Answers PJSIP's system status queries. It reports whether a regular phone call is in progress,
 * read from the telephony manager and logged, and whether the network is Wi-Fi.
 */
package com.daltedex.andes.voip.engine;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.telephony.TPTelephonyManager;
import com.daltedex.andes.voip.util.LogUtil;
import com.daltedex.andes.utils.NetworkUtil;

import org.pjsip.pjsua2.SystemStatusRetriever;

class MyRetriever extends SystemStatusRetriever {
// same as in:
// TPTelephonyManager.isOnTraditionalCall
    @Override
    public boolean getPhoneCallStatus() {
        boolean result = TPTelephonyManager.getInst().isOnTraditionalCall();
        LogUtil.d("VOIPENGINE", "isOnTraditionalCall: %s", result);
        return result;
    }

    @Override
    public boolean isWifi() {
        return NetworkUtil.isWifi();
    }

}
