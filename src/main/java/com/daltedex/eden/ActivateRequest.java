/*
 * Sends a device activation request to a configured server and records the outcome in the
 * "token_recommendchannel" preferences file. activate() builds the URL from the assist's server
 * settings and a JSON body of app and device details, then posts it: first directly for the
 * configured retry count, then once through each shuffled proxy. It clears the stored activation
 * flag before handling the last response, so the flag ends true only after a 200 reply whose
 * error_code is 0. All settings and the Context come from the shared EdenActive.assist object,
 * which must be set before any method here runs.
 */
package com.daltedex.eden;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries one activation: its type and, for any type other than "new", the cookie
 * sent back to the server.
 */
class ActivateRequest {

    private static final String errorCodeKey = "error_code";
    private static final String authTokenKey = "auth_token";
    private static String recommendChannelKey = "recommend_channel";
    private static String tokenKey = "token";
    private static String identifierKey = "identifier";
    /**
     * Name of the preferences file that saveString and saveBoolean write to; the token,
     * recommend_channel and activate_status values all live there.
     */
    private static String tokenPrefsName = "token_recommendchannel";
    private static String activateStatusKey = "activate_status";
    private static String separator = ":";
    private static String activatePath = "/auth/activate";
    /**
     * Status codes that end the retry loop in activate(): a 200, a 400 or anything from 500 to 599
     * is taken as the server's final answer.
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_SERVER_ERROR = 500;
    private static final int HTTP_SERVER_ERROR_MAX = 599;
    String activateType;

    /**
     * Leaves activateType, cookie and context null, so activate() and buildBody() need the
     * two-argument constructor.
     */
    ActivateRequest() {

    }

    String cookie;

    /**
     * The Context is read from EdenActive.assist at construction time, not when the request is
     * sent.
     */
    ActivateRequest(String activateType, String cookie) {
        this.activateType = activateType;
        this.context = EdenActive.assist.getContext();
        this.cookie = cookie;
    }

    Context context;

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of content, always 32 characters, or null
     * if the digest or the encoding fails; the stream is fed to the digest in 1024-byte chunks.
     */
    static String md5(String content) {
        InputStream ins = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            ins = new ByteArrayInputStream(content.getBytes("utf-8"));

            int len;
            byte[] buf = new byte[1024];
            while ((len = ins.read(buf)) > 0) {
                m.update(buf, 0, len);
            }
            byte[] digest = m.digest();
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte
                // 0x0a becomes 0x10a, "10a", then "0a".
                builder.append(Integer.toString((digest[i] & 0xff)
                        + 0x100, 16).substring(1));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (null != ins) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Writes one string into the token preferences file and commits it synchronously, logging the
     * pair in debug mode.
     */
    static void saveString(String key, String value) {
        Context context = EdenActive.assist.getContext();
        SharedPreferences settings = context.getSharedPreferences(tokenPrefsName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        if (EdenActive.assist.isDebugMode()) {
            Log.i("EdenSava", key + ":  " + value);
        }
        editor.commit();
    }

    /**
     * Boolean counterpart of saveString, used for the activation flag.
     */
    static void saveBoolean(String key, boolean value) {
        Context context = EdenActive.assist.getContext();
        SharedPreferences settings = context.getSharedPreferences(tokenPrefsName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        if (EdenActive.assist.isDebugMode()) {
            Log.i("EdenSava", key + ":  " + value);
        }
        editor.commit();
    }

    /**
     * Only a 200 response is read; its body is joined line by line with line breaks dropped and
     * parsed as JSON. Code 1000 is reported through onInputError, code 0 marks activation as done,
     * and any other code leaves the flag as activate() set it.
     */
    private void handleResponse(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        if (EdenActive.assist.isDebugMode()) {
            Log.i("Eden", "statusCode: " + statusCode);
        }

        if (statusCode == HTTP_OK) {
            HttpEntity resEntity = response.getEntity();
            InputStream ins = null;
            try {
                ins = resEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "utf-8"));
                StringBuffer sb = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                JSONObject obj = new JSONObject(sb.toString());
                // A missing or non-numeric error_code throws JSONException, which is caught below,
                // so nothing is saved.
                int errorCode = obj.getInt(errorCodeKey);

                if (EdenActive.assist.isDebugMode()) {
                    Log.i("Eden", "errorCode: " + errorCode);
                }

                if (errorCode == 1000) {
                    EdenActive.assist.onInputError();
                } else {

                    if (errorCode == 0) {
                        // The token is the raw value of the first Set-Cookie header. The
                        // recommended channel is stored only together with that token, and only
                        // when the JSON field is present and not null. The flag is set true even
                        // when no cookie came back.
                        Header cookie = response.getFirstHeader("Set-Cookie");
                        if (cookie != null) {
                            String cookieStr = cookie.getValue();
                            saveString(tokenKey, cookieStr);
                            if (!obj.isNull(recommendChannelKey)) {
                                saveString(recommendChannelKey, obj.getString(recommendChannelKey));
                            }
                        }
                        saveBoolean(activateStatusKey, true);
                    }
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (null != ins) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static String buildUrl() {
        final AbsEdenAssist assist = EdenActive.assist;
        boolean useHttps = assist.useHttps();
        StringBuilder builder = new StringBuilder();
        String server = assist.getServerAddress();
        int port = assist.useHttps() ? assist.getHttpsPort() : assist.getHttpPort();
        if (useHttps)
            builder.append("https://");
        else
            builder.append("http://");
        int index = server.indexOf('/');
        if (index == -1)
            builder.append(server).append(":").append(port);
        else
            builder.append(server.substring(0, index)).append(":").append(port)
                    .append(server.substring(index));
        builder.append(activatePath);
        return builder.toString();
    }

    /**
     * Gathers app, OS, device, locale, network and screen details into a JSON object and wraps it
     * as a UTF-8 entity. Returns null if JSON building or the package lookup fails.
     */
    @SuppressWarnings("deprecation")
    private StringEntity buildBody() {
        StringEntity entity = null;
        String packageName = context.getPackageName();
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        double physicalSize = 0.0;
        int width = 0;
        int height = 0;
        int density = 0;
        // captured records whether a WindowManager was available; the screen fields are added only
        // when it was.
        boolean captured = false;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            captured = true;
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
            density = displayMetrics.densityDpi;
            // Diagonal in inches: the pixel diagonal divided by 160 times the density scale.
            // Example: 1080x1920 at scale 3.0 gives 2202.9 / 480, about 4.59.
            physicalSize = Math.sqrt(width * width + height * height) / (160 * displayMetrics.density);
        }

        try {
            JSONObject obj = new JSONObject();
            String appName = EdenActive.assist.getAppName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            String versionCode = String.valueOf(pi.versionCode);
            obj.put("app_name", appName);
            obj.put("app_version", versionCode);
            obj.put("activate_type", activateType);
            obj.put("os_name", "android");
            obj.put("os_version", android.os.Build.VERSION.RELEASE);
            obj.put("device_info", android.os.Build.MODEL);
            if (EdenActive.assist.getChannelCode() != null)
                obj.put("channel_code", EdenActive.assist.getChannelCode());
            if (EdenActive.assist.getCorp2345Appid() != null)
                obj.put("corp_2345_appid", EdenActive.assist.getCorp2345Appid());
            if (EdenActive.assist.getCorp2345Cid() != null)
                obj.put("corp_2345_cid", EdenActive.assist.getCorp2345Cid());
            // IMEI, SIM serial and operator are sent only when the telephony service exists. A
            // null IMEI is still put, which JSONObject treats as removing the key.
            if (telManager != null) {
                String imei = telManager.getDeviceId();
                if (imei != null)
                    obj.put("imei", imei.trim());
                else
                    obj.put("imei", imei);
                obj.put("simid", telManager.getSimSerialNumber());
                // record current sim operator
                obj.put("mnc", telManager.getSimOperator());
            }
            // Language and country joined with a hyphen, for example "en-US".
            obj.put("locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

            obj.put("manufacturer", Build.MANUFACTURER);
            obj.put("api_level", Build.VERSION.SDK_INT);
            obj.put("wifi", WifiState.getWifiState(context));
            if (captured) {
                // Height comes before width, so the 1080x1920 example gives "1920*1080".
                String resolution = height + "*" + width;
                obj.put("resolution", resolution);
                obj.put("dpi", density);
                // Formatted with the default locale, so some locales write a comma instead of a
                // dot.
                obj.put("physical_size", String.format("%.2f", physicalSize));
            }

            if (EdenActive.assist.getRecommendChannelCode() != null)
                obj.put("recommend_channel", EdenActive.assist.getRecommendChannelCode());

            obj.put("sys_app", EdenActive.assist.isSysApp());
            obj.put("identifier", EdenActive.assist.getIdentifier());

            // The value is derived, not random: the MD5 of app name, version code, channel code
            // and identifier joined as text, so the same inputs always give the same value, and a
            // null channel code adds the text "null".
            String uuid = md5(appName + versionCode + EdenActive.assist.getChannelCode() + EdenActive.assist.getIdentifier());

            // Splits the 32 hex characters into 8-4-4-4-12 groups in UUID layout.
            obj.put("random_uuid",
                    uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-"
                            + uuid.substring(20, 32));

            if (EdenActive.assist.isDebugMode()) {
                Log.i("Eden:httpBody", obj.toString());
            }
            entity = new StringEntity(obj.toString(), "UTF-8");
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Runs the whole exchange on the calling thread with a new client and shuts its connection
     * manager down at the end.
     */
    void activate() {
        String uri = ActivateRequest.buildUrl();
        if (EdenActive.assist.isDebugMode()) {
            Log.i("Eden:net", "The URI is: " + uri);
        }
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost postRequest = new HttpPost(uri);
        if (!activateType.equals("new")) {
            postRequest.setHeader("Cookie", cookie);
        }

        StringEntity entity = buildBody();
        postRequest.setEntity(entity);
        List<String> proxies = EdenActive.assist.getProxyAddress();
        // Shuffling in place means proxies are tried in random order; the list from
        // getProxyAddress must be modifiable.
        Collections.shuffle(proxies);

        HttpResponse response = null;
        int retryTimes = EdenActive.assist.getRetryTimes();
        // Attempts total retryTimes plus the proxy count: indexes below retryTimes go direct, and
        // each later index sets the next shuffled proxy. Example: 2 retries and proxies [a, b]
        // give direct, direct, a, b. Once set, a proxy stays on the client for every later
        // attempt.
        for (int i = 0; i < proxies.size() + retryTimes; i++) {
            // Stays 0 when execute throws; 0 matches no stop code, so the loop moves on.
            int responseCode = 0;
            try {
                if (i >= EdenActive.assist.getRetryTimes()) {
                    // An entry is either host or host:port, and 3128 is used when it has no port.
                    // Example: "host:8080" gives host "host" and port 8080.
                    String proxy = proxies.get(i - retryTimes);
                    int port = 3128;
                    if (proxy.contains(":")) {
                        String[] strings = proxy.split(":");
                        proxy = strings[0];
                        port = Integer.valueOf(strings[1]);
                    }
                    HttpHost httpHost = new HttpHost(proxy, port);
                    httpClient.getParams()
                            .setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
                }

                // The previous body is consumed before the next execute so the client's connection
                // is released for reuse.
                if (response != null && response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                response = httpClient.execute(postRequest);
                responseCode = response.getStatusLine().getStatusCode();
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (responseCode == HTTP_OK || responseCode == HTTP_BAD_REQUEST
                    || (responseCode >= HTTP_SERVER_ERROR && responseCode <= HTTP_SERVER_ERROR_MAX)) {
                break;
            } else if (EdenActive.assist.isDebugMode()) {
                Log.i("Eden:Service", "Remain retry activate times : " + (proxies.size() + retryTimes - i));
            }
        }
        // The flag is cleared first, so it ends true only if handleResponse sees error_code 0. The
        // last response is passed on whatever its status, though only a 200 is read.
        saveBoolean(activateStatusKey, false);
        if (null != response)
            handleResponse(response);
        httpClient.getConnectionManager().shutdown();
    }

}
