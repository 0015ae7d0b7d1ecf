/*
 * Supplies the looop library, through the AbsLooopAssist callbacks it overrides, with device and
 * app facts: account credentials from preferences, screen and foreground state, carrier codes,
 * network class, Wi-Fi BSSID, user agent and config directory. Library callbacks (account error,
 * signal change, readiness) are posted to the ModelManager handler and forwarded to
 * MicroCallService, the UI responder or ProxyProvider. The constructor registers a LooopLAReceiver
 * for screen on/off, while the foreground flag is pushed in from outside through setAppForeground.
 * record turns the library's JSON stats into UsageUtils records.
 */
package com.daltedex.andes.looop;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ChannelCodeUtils;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.looop.AbsLooopAssist;
import com.daltedex.looop.Account;
import com.daltedex.looop.LooopLA;
import com.daltedex.looop.SockAddr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LooopAssist extends AbsLooopAssist {
    private static final String TAG = "LooopAssist";

    /**
     * Only a first proxy bound to this loopback address is handed to the VoIP service in
     * onLooopReady, and only then is the HTTP proxy started.
     */
    private static final String LOCALHOST_IP = "127.0.0.1";

    /**
     * Written only by setAppForeground; it starts false, so until that is called getAppStatus and
     * getSysStatus both report 2.
     */
    private boolean mIsAppForeground;

    @Override
    public Context getContext() {
        return TPApplication.getAppContext();
    }

    @Override
    public Account getAccount() {
        return new Account(PrefEssentialUtil.getKeyString("account_user_id", "")
                        + "@accounts.example",
                PrefEssentialUtil.getKeyString("seattle_tp_secret", ""),
                PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", ""),
                PrefEssentialUtil.getAuthToken(),
                null,
                PrefEssentialUtil.getKeyString("gcm_push_token", ""),
                PrefEssentialUtil.getKeyString("xiaomi_push_token", ""),
                PrefEssentialUtil.getKeyString("huawei_push_token", ""),
                PrefEssentialUtil.getKeyString("getui_push_token", ""),
                PrefUtil.getKeyString("personal_nickname", ""));
    }

    /**
     * Field initializers run before this body, so mReceiver already exists here even though it is
     * declared further down.
     */
    public LooopAssist() {
        prepareReceiver();
    }

    @Override
    public int getAppStatus() {
        // 1 while the foreground flag is set, otherwise 2.
        return mIsAppForeground ? 1 : 2;
    }

    @Override
    public void onAccountError() {
        // Posted so the VoIP service start runs on the ModelManager handler's thread rather than
        // on the library's calling thread.
        ModelManager.getInst().getHandler().post(new Runnable() {
            @Override
            public void run() {
                MicroCallService.startVoipService(TPApplication.getAppContext(),
                        "com.daltedex.andes.voip.action.LOOOP_ACCOUNT_ERROR", null);
            }
        });
    }

    @Override
    public void onSignalChanged() {
        ModelManager.getInst().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A signal strength of 3 reports offline; any other value reports online.
                MicroCallUIResponder.getInst().onOnlineStatusChanged(LooopLA.getSignalStrength() != 3);
            }
        });
    }

    @Override
    public int getSysStatus() {
        // 1 only when the screen is interactive and the app is in the foreground; if either is
        // false the result is 2.
        return isScreenOn() && mIsAppForeground ? 1 : 2;
    }

    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) getContext()
                .getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH); older devices use isScreenOn instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm
                .isInteractive() : pm.isScreenOn();
    }

    @Override
    public void newBackgroundTask() {
    }

    @Override
    public double queryTimeRemaining() {
        // Always reports 10, whatever the current state.
        return 10;
    }

    @Override
    public void onLooopReady() {
        ModelManager.getInst().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the ModelManager handler; the address returned by startProxy(2) decides
                // whether anything else happens, since every step below needs it to be loopback.
                SockAddr addr = LooopLA.startProxy(2);
                if (LOCALHOST_IP.equals(addr.ip)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("edge_host", addr.ip);
                    bundle.putInt("edge_port", addr.port);
                    MicroCallService.startVoipService(TPApplication.getAppContext(),
                            "com.daltedex.andes.voip.action.LOOOP_UPDATE_SERVER", bundle);
                    // A no-op when the screen receiver is already registered, because
                    // prepareReceiver returns early in that case.
                    prepareReceiver();

                    // The second proxy, started with 3, is published as the HTTP proxy;
                    // ProxyProvider ignores it when its string form matches the address it already
                    // holds.
                    SockAddr httpAddr = LooopLA.startProxy(3);
                    ProxyProvider.setHttpProxy(httpAddr);
                }
            }
        });
    }

    /**
     * The flag keeps the same receiver from being registered twice with the context; nothing in
     * this class unregisters it.
     */
    private void prepareReceiver() {
        if (mReceiverRegistered) {
            return;
        }
        // Initialize the filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        getContext().registerReceiver(mReceiver, intentFilter);
        mReceiverRegistered = true;
    }

    private LooopLAReceiver mReceiver = new LooopLAReceiver();

    private boolean mReceiverRegistered;

    @Override
    public String getNetwork() {
        final TelephonyManager tel = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // The operator string is the three-digit MCC followed by the MNC; an empty or shorter
        // string leaves opName as unknown.
        String operator = tel.getNetworkOperator();

        String opName = "unknown";
        if (!TextUtils.isEmpty(operator) && operator.length() >= 3) {
            String mcc = operator.substring(0, 3);
            String mnc = operator.substring(3);
            // For example "46001" splits into mcc "460" and mnc "01" and selects china_unicom; any
            // other MCC, or an MNC not listed such as "99", stays unknown.
            if ("460".equals(mcc)) {
                if ("00".equals(mnc) || "02".equals(mnc) || "04".equals(mnc) || "07".equals(mnc)
                        || "08".equals(mnc)) {
                    opName = "china_mobile";
                } else if ("01".equals(mnc) || "06".equals(mnc) || "09".equals(mnc) || "20"
                        .equals(mnc)) {
                    opName = "china_unicom";
                } else if ("03".equals(mnc) || "05".equals(mnc) || "11".equals(mnc)) {
                    opName = "china_telecom";
                }
            }
        }
        return opName;
    }

    /**
     * Maps the active network to a code: Wi-Fi or WiMAX 256, LTE 64, the EVDO/HSPA/UMTS/EHRPD
     * subtypes 32, the 1xRTT/CDMA/GPRS/EDGE/IDEN subtypes 16, and 0 for Bluetooth, any other type,
     * any other mobile subtype, no active network or no ConnectivityManager.
     */
    @Override
    public int getNetworkStatus() {
        final ConnectivityManager cm = (ConnectivityManager) TPApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                final int type = info.getType();
                final int subType = info.getSubtype();
                switch (type) {
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        return 0;
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        return 256;
                    case ConnectivityManager.TYPE_MOBILE: {
                        switch (subType) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                return 16;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                return 32;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                return 64;
                        }

                        // Mobile subtypes outside both lists, such as TD-SCDMA or NR, land here.
                        return 0;
                    }
                }

                return 0;
            }
        }
        return 0;
    }

    /**
     * BSSID of the current Wi-Fi connection, or null when there is no WifiManager or no connection
     * info.
     */
    @Override
    public String getWifiIdentity() {
        final WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = null;
        if (wm != null && wm.getConnectionInfo() != null) {
            ssid = wm.getConnectionInfo().getBSSID();
        }
        return ssid;
    }


    /**
     * Coarser than getNetworkStatus: Wi-Fi or WiMAX gives 1, the 1xRTT/CDMA/GPRS/EDGE/IDEN mobile
     * subtypes give 3, every other mobile subtype gives 2, and anything else, Bluetooth or no
     * active network included, gives 0.
     */
    @Override
    public int getNetworkType() {
        int networkType = 0;
        final ConnectivityManager cm = (ConnectivityManager) TPApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                final int type = info.getType();
                final int subType = info.getSubtype();
                switch (type) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        return 1;
                    case ConnectivityManager.TYPE_MOBILE: {
                        switch (subType) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                return 3;
                        }

                        return 2;
                    }
                }
            }
        }
        return networkType;
    }

    /**
     * Same value as getWifiIdentity.
     */
    @Override
    public String getWifiBssid() {
        return getWifiIdentity();
    }

    @Override
    public String getNetworkMcc() {
        final TelephonyManager tel = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tel.getNetworkOperator();
        String mcc = "";
        // Takes the first three characters; an empty operator or one shorter than three characters
        // gives an empty string.
        if (!TextUtils.isEmpty(operator) && operator.length() >= 3) {
            mcc = operator.substring(0, 3);
        }
        return mcc;
    }

    @Override
    public String getNetworkMnc() {
        final TelephonyManager tel = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tel.getNetworkOperator();
        String mnc = "";
        // Everything after the first three characters, so "46001" gives "01" and a three-character
        // operator gives an empty string.
        if (!TextUtils.isEmpty(operator) && operator.length() >= 3) {
            mnc = operator.substring(3);
        }
        return mnc;
    }

    @Override
    public String getSimMcc() {
        final TelephonyManager tel = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Same split as getNetworkMcc, but on the SIM operator, which can differ from the network
        // operator while roaming.
        String operator = tel.getSimOperator();
        String mcc = "";
        if (!TextUtils.isEmpty(operator) && operator.length() >= 3) {
            mcc = operator.substring(0, 3);
        }
        return mcc;
    }

    @Override
    public String getSimMnc() {
        final TelephonyManager tel = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Same split as getNetworkMnc, applied to the SIM operator.
        String operator = tel.getSimOperator();
        String mnc = "";
        if (!TextUtils.isEmpty(operator) && operator.length() >= 3) {
            mnc = operator.substring(3);
        }
        return mnc;
    }

    @Override
    public int getRoamingStatus() {
        final TelephonyManager tel = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 1 when roaming, 2 otherwise.
        if (tel.isNetworkRoaming()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public String getUserAgent() {
        // Shape is package/versionCode/Android/channel, e.g. version code 512 and channel X give
        // com.daltedex.andes/512/Android/X.
        return "com.daltedex.andes/" + TPApplication.getCurVersionCode() + "/Android/" +
                ChannelCodeUtils.getChannelCode(getContext());
    }

    @Override
    public String getConfigPath() {
        // The app's private files directory serves as the library's config location.
        return getContext().getFilesDir().getAbsolutePath();
    }

    /**
     * getAppStatus and getSysStatus only read this flag when asked, so the caller must keep it
     * current.
     */
    public void setAppForeground(boolean isAppForeground) {
        mIsAppForeground = isAppForeground;
    }

    /**
     * Expects data like {"list":[{...}]}; each item becomes one UsageUtils.record call whose
     * params hold all of that item's keys, and an item's own "path" replaces the path argument
     * before "/LOOOP/" is prefixed. Path "a" with item {"path":"b","n":1} records /LOOOP/b with
     * params {path=b, n=1}.
     */
    @Override
    public void record(String path, String data) {
        TLog.d(TAG, "record: " + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing "list" key or a non-array value throws before any item is recorded.
            JSONArray jsonArray = (JSONArray) jsonObject.get("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                Iterator<String> keys = item.keys();
                Map<String, Object> params = new HashMap<>();
                String itemPath = path;
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = item.get(key);
                    params.put(key, value);
                    if ("path".equals(key)) {
                        // Assumes the path value is a string; any other type throws and ends the
                        // loop.
                        itemPath = (String) value;
                    }
                }

                UsageUtils.record("/LOOOP/" + itemPath, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TLog.e("WebUtils", e.getMessage(), e);
        }
    }
}
