/*
 * Reports the device's connection state and manages a cached list of proxy server addresses. The
 * network queries all read the active NetworkInfo from Android's connectivity or telephony
 * services and reduce its type and subtype to this class's constants, the NetworkType enum, or
 * strings. The proxy list is loaded on demand from a file in the app's private files directory,
 * falling back to a bundled asset, and is held in a static cache. updateProxyAddressIfNeeded
 * fetches a version and URL from a server; when that version is newer, ProgressHandler downloads
 * the new table to a temp file and copies it over the stored file. After that copy, or after a
 * failed one, the cache is reset so the next read picks up the result.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.net.download.DownloadManager;
import com.daltedex.andes.net.download.SingleFileDownloader;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.looop.SockAddr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only utility holding the connectivity manager and the proxy list in static fields that
 * every caller shares.
 */
public class NetworkUtil {

    /**
     * Speed buckets returned by getType.
     */
    public static final int NO_CONNECTION = 0;
    public static final int LOW_SPEED = 1;
    public static final int HIGH_SPEED = 2;

    /**
     * Classes returned by getNetworkClassIndex; -1 means no active network, while 0 means a
     * network whose kind is not mapped.
     */
    public static final int NETWORK_CLASS_NO_NETWORK = -1;
    public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final int NETWORK_CLASS_2_G = 1;
    public static final int NETWORK_CLASS_3_G = 2;  //includes TD-SCDMA网络
    public static final int NETWORK_CLASS_4_G = 3;
    public static final int NETWORK_CLASS_WIFI = 4;
    /**
     * Local subtype constant, listed in every subtype switch here next to the TelephonyManager
     * constants.
     */
    private static final int NETWORK_TYPE_TD_SCDMA = 17;

    /**
     * Values returned by getNetworkPlatType; they stay at zero or below so they never clash with
     * the positive cellular subtypes that method also returns.
     */
    public static final int PLAT_TYPE_UNKNOWN = 0;
    public static final int PLAT_TYPE_WIFI  = -1;

    private static final String TAG = "NetworkUtil";

    private static final String NO_NETWORK = "no_network";

    /**
     * The table file lives in the app's private files directory; the temp file takes a download
     * until it is copied over the table file.
     */
    private static final String WS2_IP_TABLE_FILE_NAME = "ws2_ip_table";
    private static final String PROXY_DOWNLOAD_TEMP_FILE = "ws2_ip_table.temp";

    private static final String VERSION_KEY = "version";
    private static final String URL_KEY = "url";

    /**
     * Evaluates to 259,200,000 milliseconds.
     */
    private static final long WS2_PROXY_ADDRESS_UPDATE_INTERVAL = 3 * 24 * 3600 * 1000L;  // 3 days
    public static final int WS2_PROXY_PORT = 8080;

    /**
     * Set once at class load. The application context therefore has to exist before any method
     * here first runs.
     */
    private static Context sCtx = null;
    private static ConnectivityManager sConnectivityManager = null;
    /**
     * Cached proxy lines. Null means "not loaded yet", so the next getWS2ProxyAddress call reads
     * the file again.
     */
    private static ArrayList<String> sProxyAddresses = null;

    static {
        sCtx   = TPApplication.getAppContext();
    }

    /**
     * Produced by getNetworkType. That method assigns a value on every path, so it never returns
     * TYPE_UNKNOWN.
     */
    public enum NetworkType{
        TYPE_UNKNOWN,
        TYPE_NO_CONNECTION,
        TYPE_WIFI,
        TYPE_CELLULAR_LOW_SPEED,
        TYPE_CELLULAR_HIGH_SPEED,
    }

    /**
     * 返回表示当前网络类型的数字 <br>
     * <br>
     * LOW_SPEED : GRPS, EDGE, etc.
     * <br>
     * HIGH_SPEED : Wifi , UMTS(3G), etc.
     */
    public static final int getType() {
        // Wifi and WiMAX count as fast. Mobile is slow only when its subtype name is GPRS or EDGE,
        // ignoring case. For example, a subtype named "edge" gives LOW_SPEED and "LTE" gives
        // HIGH_SPEED. Any other transport, such as a wired one, falls to the default and counts as
        // slow.
        NetworkInfo networkInfo = getAvailableNetwork();
        if (networkInfo != null) {
            int networkType = networkInfo.getType();
            String subNetType = networkInfo.getSubtypeName();
            switch (networkType) {
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_WIFI:
                    return HIGH_SPEED;

                case ConnectivityManager.TYPE_MOBILE:
                    if (subNetType.equalsIgnoreCase("GPRS")
                            || subNetType.equalsIgnoreCase("EDGE")) {
                        return LOW_SPEED;
                    } else {
                        return HIGH_SPEED;
                    }
                default:
                    return LOW_SPEED;
            }
        } else {
            return NO_CONNECTION;
        }
    }

    public static boolean isAirplaneModeOn() {
        // Defaults to off, both when the setting is absent and when reading it throws a
        // SecurityException.
        int state = 0;
        try {
            state = Settings.System.getInt(
                    TPApplication.getAppContext().getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }
        return state != 0;
    }

    public static boolean isNetworkAvailable() {
        return getAvailableNetwork() != null;
    }

    /**
     * Returns null both when there is no active network and when the active one reports itself
     * unavailable. Callers such as getType and getNetName rely on that null to mean "no
     * connection". Runtime exceptions from the lookup still reach the caller.
     */
    public static NetworkInfo getAvailableNetwork() {
        try {
            NetworkInfo network = getConnectivityManager()
                    .getActiveNetworkInfo();
            if (network == null || !network.isAvailable()) {
                return null;
            }
            return network;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * The result is always a string. With no usable network it is the literal text "null", not a
     * null reference. For mobile it is the raw subtype name, such as "EDGE".
     */
    public static final String getNetName() {
        NetworkInfo networkInfo = getAvailableNetwork();
        if (networkInfo != null) {
            int networkType = networkInfo.getType();
            String subNetType = networkInfo.getSubtypeName();
            switch (networkType) {
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_MOBILE:
                    return subNetType;
                default:
                    return "unknown";
            }
        } else {
            return "null";
        }
    }

    public static final boolean isWifi() {
        // Looks up the Wi-Fi network by type rather than the active network. The result is true
        // only when that network is connected, even if another transport is the active one. Lookup
        // exceptions are logged and the answer becomes false.
        if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
            NetworkInfo network = null;
            try {
                network = getConnectivityManager().getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI);
            } catch (Exception e) {
                TLog.printStackTrace(e);
            }

            if (network != null) {
                return network.isConnected();
            }
        }
        return false;
    }

    public static final boolean isBackgroundDataEnabled() {
        return getConnectivityManager().getBackgroundDataSetting();
    }

    /**
     * Creates the manager lazily and caches it for the life of the process. Most methods here go
     * through it; getNetworkInfo and is2G fetch their own.
     */
    private static ConnectivityManager getConnectivityManager() {
        if (sConnectivityManager == null){
            sConnectivityManager = (ConnectivityManager) TPApplication
                    .getAppContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
        }

        return sConnectivityManager;
    }

    public static String getNetworkInfo() {
        ConnectivityManager conMan = (ConnectivityManager) TPApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conMan.getActiveNetworkInfo();
        // Falls back to "no_network" instead of null, so callers can print or compare the result
        // directly.
        return network == null ? NO_NETWORK : network.getTypeName();
    }

    public static boolean isCellularNetworkAvailable(){
        TelephonyManager tm = (TelephonyManager)sCtx.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator     = tm.getNetworkOperator();
        // Only looks at the registered operator string, not at any data connection. An empty
        // operator, or one spelled "null", counts as no cellular network.
        return (!TextUtils.isEmpty(networkOperator) && !"null".equals(networkOperator));
    }

    public static boolean isNetworkRoaming(){
        TelephonyManager tm = (TelephonyManager)sCtx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isNetworkRoaming();
    }

    /**
     * Unlike isNetworkAvailable, this does not check isAvailable(). An active network that reports
     * unavailable still counts here.
     */
    public static boolean isDataNetworkAvailable() {
        if(getConnectivityManager() == null || getConnectivityManager().getActiveNetworkInfo() == null){
            return false;
        }
        return true;
    }

    public static String getWifiMacAddress() {
        WifiManager wm = (WifiManager) sCtx.getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.getConnectionInfo() != null ? wm.getConnectionInfo().getMacAddress() : null;
    }

    public static String getWifiBssid() {
        WifiManager wm = (WifiManager) sCtx.getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.getConnectionInfo() != null ? wm.getConnectionInfo().getBSSID() : null;
    }

    /**
     * Wifi and WiMAX map to TYPE_WIFI. Mobile is split by isConnectionFast on the numeric subtype.
     * Every other transport is reported as low-speed cellular. Both a missing manager and a
     * missing active network give TYPE_NO_CONNECTION.
     */
    public static NetworkType getNetworkType(){
        NetworkType netType = NetworkType.TYPE_UNKNOWN;
        if (getConnectivityManager() != null){
            NetworkInfo network = getConnectivityManager().getActiveNetworkInfo();
            if (network != null){
                int netWorkType = network.getType();
                int subType = network.getSubtype();
                switch (netWorkType) {
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_WIFI:
                    {
                        netType = NetworkType.TYPE_WIFI;
                        break;
                    }

                    case ConnectivityManager.TYPE_MOBILE:
                    {
                        if (isConnectionFast(subType)){
                            netType = NetworkType.TYPE_CELLULAR_HIGH_SPEED;
                        } else {
                            netType = NetworkType.TYPE_CELLULAR_LOW_SPEED;
                        }

                        break;
                    }

                    default:
                    {
                        netType = NetworkType.TYPE_CELLULAR_LOW_SPEED;
                        break;
                    }
                }

            } else {
                netType = NetworkType.TYPE_NO_CONNECTION;
            }
        } else {
            netType = NetworkType.TYPE_NO_CONNECTION;
        }

        return netType;

    }

    public static boolean isTD_SCDMA(){
        // True when the extra-info check in isCMNetwork passes and the subtype falls in the 3G
        // class of getNetworkClassIndex. That class covers every subtype listed there, not just
        // the local TD-SCDMA value.
        return isCMNetwork() && getNetworkClassIndex() == NETWORK_CLASS_3_G;
    }


    public static boolean is2G(Context ctx) {
        return is2G(ctx, false);
    }
    public static boolean is2G_or_UnknownNetType(Context ctx) {
        return is2G(ctx, true);
    }

    /**
     * Uses the caller's context instead of the cached manager. A lookup that throws is logged and
     * leaves the result false.
     */
    private static boolean is2G(Context ctx, boolean under_unknown_net_type) {
        boolean ret  = false;

        ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null){
            NetworkInfo network = null;
            try {
                network = connectivityManager.getActiveNetworkInfo();
            } catch (Exception e) {
                TLog.printStackTrace(e);
            }
            if (network != null){
                int netWorkType = network.getType();
                int subType     = network.getSubtype();

                if (netWorkType != ConnectivityManager.TYPE_MOBILE){
                    //不是cellular网络
                    ret = false;
                } else {
                    // The four listed subtypes always count as 2G. With the flag set, any subtype
                    // missing from isKnownMobileSubtype also counts. For example, subtype 0 gives
                    // false from is2G but true from is2G_or_UnknownNetType.
                    if (subType == TelephonyManager.NETWORK_TYPE_GPRS || subType ==
                            TelephonyManager.NETWORK_TYPE_EDGE || subType == TelephonyManager.NETWORK_TYPE_CDMA
                            || subType == TelephonyManager.NETWORK_TYPE_1xRTT ||
                            (under_unknown_net_type && !isKnownMobileSubtype(subType))) {

                        ret = true;
                    } else {
                        ret = false;
                    }
                }

            }
        }

        return ret;
    }


    public static boolean isCMNetwork() {
        String net  = null;
        ConnectivityManager connectivityManager = getConnectivityManager();
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network != null &&  network.isAvailable()) {
            // On Wi-Fi the compared value is the type name "WIFI", which never matches, so Wi-Fi
            // always gives false. On other types the NetworkInfo extra info is compared exactly,
            // case-sensitive, against the two fixed strings.
            if (network.getTypeName().equals("WIFI")) {
                net = network.getTypeName();
            } else {
                net = network.getExtraInfo();
            }
        }
        return net != null && (net.equals("cmnet") || net.equals("cmwap"));
    }

    /**
     * Returns null when the lookup throws, when there is no active network, or when it reports
     * unavailable.
     */
    public static String getExtraInfo() {
        String net = null;
        ConnectivityManager cm = null;
        NetworkInfo aNet = null;
        try {
            cm = getConnectivityManager();
            aNet = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }

        if (aNet != null && aNet.isAvailable()) {
            net = aNet.getExtraInfo();
        }
        return net;
    }


    /**
     * The union of the 2G, 3G and 4G subtype lists in getNetworkClassIndex. A subtype added there
     * should also be added here, or is2G_or_UnknownNetType will still treat it as 2G.
     */
    private static boolean isKnownMobileSubtype(int subType) {
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Unknown subtypes fall to the default and count as slow. A new cellular technology is
     * therefore reported as low speed until it is listed here.
     */
    private static boolean isConnectionFast(int subType) {
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_UMTS: // 3
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
            case TelephonyManager.NETWORK_TYPE_HSDPA: // 8
            case TelephonyManager.NETWORK_TYPE_HSPA: // 10
            case TelephonyManager.NETWORK_TYPE_HSUPA: // 9
            case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_LTE: // 13
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12
                return true;

            case TelephonyManager.NETWORK_TYPE_1xRTT: // 7
            case TelephonyManager.NETWORK_TYPE_CDMA: // 4
            case TelephonyManager.NETWORK_TYPE_EDGE: // 2
            case TelephonyManager.NETWORK_TYPE_GPRS: // 1
            case TelephonyManager.NETWORK_TYPE_IDEN: // 11
                return false;

            default:
                return false;
        }
    }

    public static String getDefaultVoipServiceAddress() {

        // The flag is a local constant, so the second URL is the one returned.
        boolean isUsingTestEnvironment = false;

        String url = "";
        if(isUsingTestEnvironment){
            url = "http://test.corp.example/android/default/VoipUpdate.zip";
        } else {
            url = "http://cdn.voip.example/android/default/VoipUpdate.zip";
        }

        return url;
    }

    public static boolean isCellularHighSpeed(){
        NetworkType net = getNetworkType();
        return net == NetworkType.TYPE_CELLULAR_HIGH_SPEED;
    }

    public static boolean isCellularLowSpeed(){
        NetworkType net = getNetworkType();
        return net == NetworkType.TYPE_CELLULAR_LOW_SPEED;
    }

    /**
     * Returns null if the Wi-Fi service or its connection info cannot be obtained. A missing
     * service shows up as an exception that is caught and logged.
     */
    public static WifiInfo getWifiInfo() {
        WifiInfo info = null;
        try {
            WifiManager wm = (WifiManager) sCtx.getSystemService(Context.WIFI_SERVICE);

            info = wm.getConnectionInfo();
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }

        return info;
    }


    public static String getNetworkClass(){
        // getNetworkClassIndex returns only the six constants handled below, so this initial text
        // stays only as a fallback.
        String result = "NETWORK_CLASS_ERROR";
        switch (getNetworkClassIndex()) {
            case NETWORK_CLASS_2_G:
                result = "NETWORK_CLASS_2_G";
                break;
            case NETWORK_CLASS_3_G:
                result = "NETWORK_CLASS_3_G";
                break;
            case NETWORK_CLASS_4_G:
                result = "NETWORK_CLASS_4_G";
                break;
            case NETWORK_CLASS_UNKNOWN:
                result = "NETWORK_CLASS_UNKNOWN";
                break;
            case NETWORK_CLASS_WIFI:
                result = "NETWORK_CLASS_WIFI";
                break;
            case NETWORK_CLASS_NO_NETWORK:
                result = "NETWORK_CLASS_NO_NETWORK";
                break;
            default:
                break;
        }
        return result;
    }

    public static boolean isMobile(){
        // True only when the active network's type is TYPE_MOBILE. A lookup that throws, or no
        // active network, gives false.
        boolean ret = false;
        if (getConnectivityManager() != null) {
            NetworkInfo network = null;
            try {
                network = getConnectivityManager().getActiveNetworkInfo();
            } catch (Exception e) {
                TLog.printStackTrace(e);
            }
            if (network != null) {
                int netWorkType = network.getType();
                switch (netWorkType) {
                    case ConnectivityManager.TYPE_MOBILE:{
                        ret = true;
                        break;
                    }
                    default:{
                        ret = false;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Unlike getAvailableNetwork, this does not check isAvailable() or catch exceptions. Worked
     * cases: Wi-Fi gives 4, LTE gives 3, HSPA gives 2, EDGE gives 1, a wired network gives 0, and
     * no active network gives -1.
     */
    public static int getNetworkClassIndex() {
        int classIdx = NETWORK_CLASS_UNKNOWN;
        if (getConnectivityManager() != null) {
            NetworkInfo network = getConnectivityManager().getActiveNetworkInfo();
            if (network != null) {
                int netWorkType = network.getType();
                int subType     = network.getSubtype();

                switch (netWorkType) {
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_WIFI:{
                        classIdx = NETWORK_CLASS_WIFI;
                        break;
                    }
                    case ConnectivityManager.TYPE_MOBILE:{
                        switch (subType) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_IDEN: {
                                classIdx = NETWORK_CLASS_2_G;
                                break;
                            }

                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case NETWORK_TYPE_TD_SCDMA:
                            case TelephonyManager.NETWORK_TYPE_UMTS: {
                                classIdx = NETWORK_CLASS_3_G;
                                break;
                            }

                            case TelephonyManager.NETWORK_TYPE_LTE:
                            {
                                classIdx = NETWORK_CLASS_4_G;
                                break;
                            }



                            default:
                                classIdx = NETWORK_CLASS_UNKNOWN;
                                break;
                        }
                        break;
                    }
                    default:
                        classIdx = NETWORK_CLASS_UNKNOWN;
                        break;
                }

            } else {
                classIdx = NETWORK_CLASS_NO_NETWORK;
            }
        } else {
            classIdx = NETWORK_CLASS_NO_NETWORK;
        }

        return classIdx;
    }

    /**
    *   Returns the mobile subtype for known cellular networks,
    *   PLAT_TYPE_WIFI for wifi and PLAT_TYPE_UNKNOWN otherwise.
    *   */
    public static int getNetworkPlatType() {
        // Known cellular subtypes are returned as their raw TelephonyManager values; for example,
        // LTE returns 13. Unknown cellular subtypes, other transports, no active network and a
        // lookup that throws all give PLAT_TYPE_UNKNOWN.
        int plat_type = PLAT_TYPE_UNKNOWN;
        if (getConnectivityManager() != null) {
            NetworkInfo network = null;
            try {
                network = getConnectivityManager().getActiveNetworkInfo();
            } catch (Exception e) {
                TLog.printStackTrace(e);
            }

            if (network != null) {
                int netWorkType = network.getType();
                int subType = network.getSubtype();

                switch (netWorkType) {
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_WIFI:{
                        plat_type = PLAT_TYPE_WIFI;
                        break;
                    }
                    case ConnectivityManager.TYPE_MOBILE:{
                        switch (subType) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_IDEN:

                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case NETWORK_TYPE_TD_SCDMA:
                            case TelephonyManager.NETWORK_TYPE_UMTS: {
                                plat_type = subType;
                                break;
                            }

                            default:
                                plat_type = PLAT_TYPE_UNKNOWN;
                                break;
                        }
                        break;
                    }
                    default:
                        plat_type = PLAT_TYPE_UNKNOWN;
                        break;
                }

            }
        }

        return plat_type;
    }

    /**
     * Receives SingleFileDownloader messages for one proxy-table download. It carries the version
     * announced by the server so that version is saved only after the file has been copied into
     * place.
     */
    private static class ProgressHandler extends Handler {

        private int mNewVersion;

        public ProgressHandler(int newVersion){
            // The version number saved to preferences once the copy succeeds.
            mNewVersion = newVersion;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case SingleFileDownloader.START:
                    onStart();
                    break;
                case SingleFileDownloader.SUCCESS:
                    onFinished();
                    break;
                case SingleFileDownloader.FAILED:
                case SingleFileDownloader.NO_ENOUGH_SPACE:
                    onFailed();
                    break;
            }
        }

        private void onStart() {

        }

        /**
         * Does the copy on a new thread so the file work stays off the handler's thread. If the
         * temp file is missing it does nothing. The old table is deleted first, then rewritten
         * from the temp file.
         */
        private void onFinished() {
            TLog.d(TAG, "proxy file download successfully");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File tmpFile = TPApplication.getAppContext().getFileStreamPath(
                            PROXY_DOWNLOAD_TEMP_FILE);
                    if (tmpFile.exists()) {
                        File existedFile = TPApplication.getAppContext()
                                .getFileStreamPath(WS2_IP_TABLE_FILE_NAME);
                        if (existedFile.exists()) {
                            existedFile.delete();
                        }
                        FileOutputStream out = null;
                        FileInputStream in = null;
                        try {
                            out = new FileOutputStream(existedFile);
                            in = new FileInputStream(tmpFile);
                            FileUtils.copyFile(in, out);
                            out.close();
                            in.close();
                            TLog.d(TAG, "proxy file update successfully");
                            // Saving the version only here means a failed download or copy leaves
                            // the old version number in place. The next updateProxyAddressIfNeeded
                            // will then offer the same version again.
                            PrefUtil.setKey("current_proxy_address_version",
                                    mNewVersion);
                            // Clears the cache so the next getWS2ProxyAddress reads the new file.
                            resetProxyAddress();
                        } catch (IOException e) {
                            TLog.printStackTrace(e);
                            // A half-written table is removed, so the next read falls back to the
                            // bundled asset. The early return still runs the finally block, which
                            // closes both streams and deletes the temp file.
                            existedFile.delete();
                            resetProxyAddress();
                            return;
                        } finally {
                            FileUtils.closeSilently(out);
                            FileUtils.closeSilently(in);
                            tmpFile.delete();
                        }
                    }
                }
            }).start();
        }

        private void onFailed() {

        }
    }

    public static boolean hasProxyServer(String hostname) {
        return false;
    }

    /**
    *   得到本地可用的代理服务器地址
    *   每次去读assets中的文件现在不一定可行，需要经常用的地方需要缓存在内存中
    *   */
    public static ArrayList<String> getWS2ProxyAddress() {
        // Checks the cache before and after taking the class lock, so only one thread reads the
        // file. The stored file wins over the bundled asset. If neither can be opened, or reading
        // fails partway, the cache stays null: this call returns an empty list and the next call
        // tries again.
        if (sProxyAddresses == null) {
            synchronized (NetworkUtil.class) {
                if (sProxyAddresses == null) {
                    TLog.d(TAG, "ping ws2 ip address");
                    File file = TPApplication.getAppContext().getFileStreamPath(
                            WS2_IP_TABLE_FILE_NAME);
                    InputStream in = null;
                    if (file.exists()) {
                        try {
                            in = new FileInputStream(file);
                            TLog.d(TAG,
                                    "read ws2 ip address from /data/data/" + WS2_IP_TABLE_FILE_NAME);
                        } catch (FileNotFoundException e) {
                            TLog.printStackTrace(e);
                        }
                    } else {
                        try {
                            in = TPApplication.getAppContext().getAssets().open(WS2_IP_TABLE_FILE_NAME);
                            TLog.d(TAG, "read ws2 ip address from assets");
                        } catch (IOException e1) {
                            TLog.printStackTrace(e1);
                        }
                    }

                    if (in != null) {
                        try {
                            ArrayList<String> proxies = new ArrayList<String>();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                            // Each line of the table becomes one entry, exactly as read and in
                            // file order.
                            for (String proxyAddress = bufferedReader.readLine(); proxyAddress != null; proxyAddress = bufferedReader.readLine()) {
                                proxies.add(proxyAddress);
                            }
                            // The field is set only after the whole file has been read, so other
                            // threads never see a partly filled list.
                            sProxyAddresses = proxies;
                        } catch (IOException e2) {
                            TLog.printStackTrace(e2);
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e3) {
                                TLog.printStackTrace(e3);
                            }
                        }
                    }
                }
            }
        }
        ArrayList<String> addresses = sProxyAddresses;
        TLog.d(TAG, "getWS2ProxyAddress: " + (addresses == null ? null : Arrays.toString(addresses.toArray())));
        // Returns a fresh copy each time, so callers can change their list without touching the
        // shared cache.
        return addresses == null ? new ArrayList<String>() : new ArrayList<String>(addresses);
    }

    /**
     * Clearing the cache does not touch any file; the data is only reloaded on the next
     * getWS2ProxyAddress call.
     */
    public static void resetProxyAddress() {
        sProxyAddresses = null;
    }


    /**
     * 更新代理服务器IP
     * */
    public static void updateProxyAddressIfNeeded() {
        // Makes a blocking HTTP request on the calling thread, so it should not be called on the
        // UI thread. The response must be JSON with an integer "version" and a string "url". Both
        // stay at their defaults (0 and empty) if the request, read or parse fails.
        int updateVersion = 0;
        String downloadUrl = "";
        String versionUrl = "http://cdn.proxy.example/android/default/ws2proxy/version";
        TLog.d(TAG, "updateProxyAddressIfNeeded: proxy address update url %s", versionUrl);
        HttpClient httpClient = new DefaultHttpClient();
        SockAddr proxy = ProxyProvider.getHttpProxy();
        // When ProxyProvider supplies an HTTP proxy, the request is routed through it via the
        // client's default-proxy parameter.
        if (proxy != null) {
            HttpHost host = new HttpHost(proxy.ip, proxy.port);
            httpClient.getParams().setParameter(
                    "http.route.default-proxy", host);
        }
        HttpGet getRequest = new HttpGet(versionUrl);

        BufferedReader reader = null;
        try {
            HttpResponse response = httpClient.execute(getRequest);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream ins = entity.getContent();
                reader = new BufferedReader(new InputStreamReader(ins));
                StringBuffer buffer = new StringBuffer();
                String str = null;
                while ((str = reader.readLine()) != null) {
                    buffer.append(str);
                }
                reader.close();
                TLog.d(TAG, "get update info from server response is %s", buffer.toString());
                JSONObject json = new JSONObject(buffer.toString());
                updateVersion = json.getInt(VERSION_KEY);
                downloadUrl = json.getString(URL_KEY);

                // Written only after both JSON fields have been parsed, because getInt or
                // getString throws before reaching this line.
                PrefUtil.setKey("last_succeed_update_proxy_address", System.currentTimeMillis());
            }
        } catch (ClientProtocolException e) {
            TLog.printStackTrace(e);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        } finally {
            FileUtils.closeSilently(reader);
            // Shutting down the connection manager releases the client's connections, whether the
            // request succeeded or not.
            httpClient.getConnectionManager().shutdown();
        }


        // Starts a download only for a strictly newer version. For example, server 5 against
        // stored 3 downloads; 5 against 5 does nothing. A failed request leaves the version at 0,
        // which never exceeds the default of 0.
        if (updateVersion > PrefUtil.getKeyInt("current_proxy_address_version", 0)) {
            if (!TextUtils.isEmpty(downloadUrl)) {
                final int newVersion = updateVersion;
                final String url = downloadUrl;
                // The download is set up on ModelManager's handler. Any leftover temp file is
                // deleted first so the downloader starts from an empty file.
                ModelManager.getInst().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        File tmpFile = TPApplication.getAppContext().getFileStreamPath(
                                PROXY_DOWNLOAD_TEMP_FILE);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        // DownloadManager is initialised on demand before the downloader runs.
                        if (!DownloadManager.isInitialized()) {
                            DownloadManager.init(TPApplication.getAppContext());
                        }
                        SingleFileDownloader downloader = new SingleFileDownloader(url, tmpFile, 0,
                                new ProgressHandler(newVersion));
                        downloader.download();
                    }
                });
            }
        }
    }
}
