/*
 * Exposes Java methods to JavaScript running in a WebView through @JavascriptInterface. Page
 * script can read the login token and phone number, basic app and device information, and typed
 * preference values. It can also write typed preferences, trigger re-activation, and start
 * activities built from page-supplied names, actions, flags and extras. Several launch methods
 * finish the hosting activity after starting the new one, so the WebView screen closes.
 */
package com.daltedex.andes.net;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.Activator;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.OSUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.nativejsapis.JavascriptHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PresentationJSHandler extends JavascriptHandler {

    public static final String JS_HANDLER_NAME = "DialerJavaScriptHandler";
    public static final int JS_EVENT_VOIPGUIDE = 0;

    public static final String INAPP_MARKET_WEBPAGE_SHARE_TAG = "inapp_market_webpage_share";

    private Activity mActivity;
    private boolean mIsMainProcess;
    /**
     * Type names that setKey and getKey accept; any other type string is ignored by setKey and
     * makes getKey return null.
     */
    private static final String PREF_TYPE_BOOLEAN = "boolean";
    private static final String PREF_TYPE_INTEGER = "integer";
    private static final String PREF_TYPE_LONG = "long";
    private static final String PREF_TYPE_STRING = "string";

    private static final int TYPE_ACTION = 0;
    private static final int TYPE_ACTIVITY_NAME = 1;
    private static final int TYPE_CLASS_NAME = 2;

    private static final int TYPE_PKG_CLASS_NAME = 3;

    public PresentationJSHandler(final Activity activity, WebView webview, boolean isMainProcess) {
        super(activity, webview);
        mActivity = activity;
        mIsMainProcess = isMainProcess;
    }

    @Override
    @JavascriptInterface
    public String getAuthToken() {
        // Extracts the value after auth_token= up to the next semicolon. For example, the cookie
        // "auth_token=abc; uid=1" gives begin 0+11=11 and end 14, which returns "abc".
        String cookie = PrefEssentialUtil.getKeyString("seattle_tp_cookie", ""); // auth_token=xxx;
        if (cookie == null) {
            return "";
        }

        String[] partstart = { "auth_token=" };
        int begin = cookie.indexOf(partstart[0]);

        // A cookie without an auth_token entry yields an empty token rather than null.
        if (begin < 0) {
            return "";
        }

        begin += partstart[0].length();
        String[] split = { ";" };
        int end = cookie.indexOf(split[0], begin);

        // With no following semicolon, the token runs to the end of the cookie string.
        if (end < 0) {
            end = cookie.length();
        }

        return cookie.substring(begin, end);
    }

    @Override
    @JavascriptInterface
    public void setAuthToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
    }

    @Override
    @JavascriptInterface
    public String getPhoneNumber() {
        return PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
    }

    @JavascriptInterface
    public void downloadApp(String app_id, String jsonParams) {
        return;
    }

    @Override
    @JavascriptInterface
    public void downloadApk(String jsonParams) {
        return;
    }

    @JavascriptInterface
    public String init() {
        // Builds the handshake object the page reads on start. It holds the token, the phone
        // number, the fixed platform "android", the version code as a string, and the JS API
        // version "1.0".
        JSONObject json = new JSONObject();
        try {
            json.put("token", getAuthToken());
            json.put("number", getPhoneNumber());
            json.put("platform", "android");
            json.put("version", getVersion());
            json.put("jsAPIVersion", "1.0");
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        }
        return json.toString();
    }

    @Override
    @JavascriptInterface
    public void openMap(String arg0) {
        return;
    }

    @Override
    @JavascriptInterface
    public void refreshAuthToken(String jsParam) {
        // Activation runs on its own thread, so the JavaScript call returns immediately instead of
        // waiting for registration.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 启动注册
                Activator.activate(true);
            }
        }).start();
    }

    @Override
    @JavascriptInterface
    public void restart() {
        return;
    }

    @Override
    @JavascriptInterface
    public String getServerIp() {
        return null;
    }

    @Override
    @JavascriptInterface
    public void switchSkin(String param) {
        return;
    }

    @JavascriptInterface
    public void closeWebView() {
        // Closes the page by finishing the hosting activity.
        mActivity.finish();
    }

    @Override
    @JavascriptInterface
    public void launchLocalAppByClassName(String pkgName, String clsName, String intentData, String jsonExtraData, boolean startService) {
        // Always passes false for startService, whatever the page requested.
        super.launchLocalAppByClassName(pkgName, clsName, intentData, jsonExtraData, false);
    }

    /**
     * Parses value according to type before storing it, so a later getKey with the same type reads
     * it back. A non-numeric value for "integer" or "long" throws NumberFormatException, and a
     * null type throws NullPointerException.
     */
    @JavascriptInterface
    public void setKey(String key, String value, String type) {
        if (type.equals(PREF_TYPE_BOOLEAN)) {
            PrefUtil.setKey(key, Boolean.valueOf(value));
        } else if (type.equals(PREF_TYPE_INTEGER)) {
            PrefUtil.setKey(key, Integer.valueOf(value));
        } else if (type.equals(PREF_TYPE_LONG)) {
            PrefUtil.setKey(key, Long.valueOf(value));
        } else if (type.equals(PREF_TYPE_STRING)) {
            PrefUtil.setKey(key, value);
        }
    }

    @JavascriptInterface
    public String getKey(String key, String defValue, String type) {
        if (type.equals(PREF_TYPE_BOOLEAN)) {
            // Results are always returned as strings, for example "true" or "42", because the
            // bridge hands text back to the page.
            return String.valueOf(PrefUtil.getKeyBoolean(key, Boolean.valueOf(defValue)));
        } else if (type.equals(PREF_TYPE_INTEGER)) {
            return String.valueOf(PrefUtil.getKeyInt(key, Integer.valueOf(defValue)));
        } else if (type.equals(PREF_TYPE_LONG)) {
            return String.valueOf(PrefUtil.getKeyLong(key, Long.valueOf(defValue)));
        } else if (type.equals(PREF_TYPE_STRING)) {
            return String.valueOf(PrefUtil.getKeyString(key, defValue));
        }

        return null;
    }

    @JavascriptInterface
    public void launchApp(String module, String activity) {
        Intent intent = new Intent();
        // The activity argument is a class name followed by alternating '$'-separated extra keys
        // and values. For example, "com.x.A$k1$v1$k2" starts com.x.A with extra k1=v1. The
        // trailing k2 has no value and is dropped because the loop needs i+1 < length.
        String[] intentInfo = activity.split("\\$");
        intent.setClassName(mContext, intentInfo[0]);
        for (int i = 1; i + 1 < intentInfo.length; i = i + 2) {
            intent.putExtra(intentInfo[i], intentInfo[i + 1]);
        }
        try {
            // The NEW_TASK flag lets the start succeed even when mContext is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void launchOutsideApp(String pkgname, String activityname) {
        try {
            Intent it = new Intent();
            it.setComponent(new ComponentName(pkgname, activityname));
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(it);
        } catch (ActivityNotFoundException e) {
        }
    }

    @JavascriptInterface
    public void launchActivityWithAction(String action) {
        Intent it = new Intent(action);
        mActivity.startActivity(it);
    }

    @JavascriptInterface
    public String getVersion() {
        int version = TPApplication.getCurVersionCode();
        return String.valueOf(version);
    }

    @JavascriptInterface
    public void recordUsage(String page) {
        return;
    }

    @Override
    @JavascriptInterface
    public int getApiLevel() {
        return 1;
    }

    @JavascriptInterface
    public String getManufactor() {
        // Lower-cases with Locale.US so the result does not depend on the device language.
        return android.os.Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    @JavascriptInterface
    public String getModel() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getOSName() {
        return OSUtil.getOSName();
    }

    /**
     * Opens the system app-details settings screen for the package name in param.
     */
    @JavascriptInterface
    public void launchSettingDetail(String param) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", param, null);
        intent.setData(uri);
        mActivity.startActivity(intent);
    }

    /**
     * Sends the user to the home screen by starting the launcher with ACTION_MAIN and
     * CATEGORY_HOME.
     */
    @JavascriptInterface
    public void performHomeClick() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        mContext.startActivity(intent);
    }

    /**
     * Builds an intent from separate page-supplied parts and skips each part that is empty or
     * null. When a class name is given without a package, it resolves inside this app's package.
     */
    @JavascriptInterface
    public void launchActivity(String packageName, String className, String action, String[] category, int flag, String uriString,
            String[] extraName, String[] extraString) {
        if (mActivity != null) {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }

            if (!TextUtils.isEmpty(className)) {
                intent.setClassName(TextUtils.isEmpty(packageName) ? mContext.getPackageName() : packageName, className);
            }

            if (category != null) {
                for (int i = 0; i < category.length; i++) {
                    intent.addCategory(category[i]);
                }
            }
            // A flag of -1 means "add no flags".
            if (flag != -1) {
                intent.addFlags(flag);
            }
            if (!TextUtils.isEmpty(uriString)) {
                intent.setData(Uri.parse(uriString));
            }
            // Extras are applied only when the name and value arrays have the same length;
            // otherwise every extra is dropped.
            if (extraName != null && extraString != null) {
                if (extraName.length == extraString.length) {
                    for (int i = 0; i < extraName.length; i++) {
                        intent.putExtra(extraName[i], extraString[i]);
                    }

                }
            }
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // The hosting activity is finished even if the start failed with
            // ActivityNotFoundException.
            mActivity.finish();
        }
    }

    @Override
    @JavascriptInterface
    public boolean isInstalled(String packageName, String apkVersion) {
        return super.isInstalled(packageName, apkVersion);
    }

    /**
     * Works like launchActivity, but each extra is a JSON string carrying its own type.
     */
    @JavascriptInterface
    public void startActivity(String packageName, String className, String action, String[] category, int flag, String uriString, String[] extraJson) {
        if (mActivity != null) {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }

            if (!TextUtils.isEmpty(className)) {
                intent.setClassName(TextUtils.isEmpty(packageName) ? mContext.getPackageName() : packageName, className);
            }

            if (category != null) {
                for (int i = 0; i < category.length; i++) {
                    intent.addCategory(category[i]);
                }
            }
            if (flag != -1) {
                intent.addFlags(flag);
            }
            if (!TextUtils.isEmpty(uriString)) {
                intent.setData(Uri.parse(uriString));
            }

            // 增加 extra 的检验和识别
            if (extraJson != null && extraJson.length > 0) {
                for (int i = 0; i < extraJson.length; i++) {
                    if (!TextUtils.isEmpty(extraJson[i])) {
                        try {
                            JSONObject jsonObject = new JSONObject(extraJson[i]);
                            String extraName = jsonObject.getString("extraName");
                            String extraValue = jsonObject.getString("extraValue");
                            String extraType = jsonObject.getString("extraType");
                            if (!TextUtils.isEmpty(extraName) && !TextUtils.isEmpty(extraValue) && !TextUtils.isEmpty(extraType)) {
                                if (extraType.equals("Integer")) {
                                    intent.putExtra(extraName, Integer.valueOf(extraValue));
                                } else if (extraType.equals("Boolean")) {
                                    intent.putExtra(extraName, Boolean.valueOf(extraValue));
                                } else if (extraType.equals("Long")) {
                                    intent.putExtra(extraName, Long.valueOf(extraValue));
                                } else if (extraType.equals("Float")) {
                                    intent.putExtra(extraName, Float.valueOf(extraValue));
                                } else {
                                    intent.putExtra(extraName, extraValue);
                                }
                            }
                        } catch (Exception e) {
                            TLog.printStackTrace(e);
                        }
                    }

                }

            }
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            mActivity.finish();// finish 掉本主体
        }
    }

    @JavascriptInterface
    public void toLog(String msg) {
        // Writes page messages to the app log at info level under a fixed tag.
        TLog.i("chao", msg);
    }

}
