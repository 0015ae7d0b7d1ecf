/*
 * Base class for the object a WebView exposes to page script. Subclasses supply the host-specific
 * abstract calls, and the two annotated methods here can be called from JavaScript and work
 * through mContext. isInstalled compares a package's version code with an optional minimum.
 * launchLocalAppByClassName builds an explicit intent from names, a data URI and JSON extras given
 * by the page, then starts a service or a new-task activity, and logs failures instead of throwing
 * them.
 */
package com.daltedex.nativejsapis;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The native calls a web page can make; the host app answers the app-specific ones. */
public abstract class JavascriptHandler {
    private static final String TAG = "JavascriptHandler";

    protected Context mContext;

    /**
     * The WebView argument is not stored; only the context is kept.
     */
    public JavascriptHandler(Context context, WebView webView) {
        mContext = context;
    }

    public abstract String getAuthToken();

    public abstract void setAuthToken(String token);

    public abstract String getPhoneNumber();

    public abstract void downloadApk(String jsonParams);

    public abstract void openMap(String param);

    public abstract void refreshAuthToken(String jsParam);

    public abstract void restart();

    public abstract String getServerIp();

    public abstract void switchSkin(String param);

    public abstract int getApiLevel();

    /** Whether the package is installed, at apkVersion (a version code) or newer when one is given. */
    @JavascriptInterface
    public boolean isInstalled(String packageName, String apkVersion) {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
            // An empty or null apkVersion accepts any installed version. For example, versionCode
            // 12 against "10" gives true and against "15" gives false. A non-numeric apkVersion
            // gives false through the catch.
            return TextUtils.isEmpty(apkVersion) || info.versionCode >= Integer.parseInt(apkVersion);
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            return false;
        }
    }

    /** Starts the class of the package, with intentData as its data and the JSON object's members as extras. */
    @JavascriptInterface
    public void launchLocalAppByClassName(String pkgName, String clsName, String intentData, String jsonExtraData,
                                          boolean startService) {
        Intent intent = new Intent();
        intent.setClassName(pkgName, clsName);
        if (!TextUtils.isEmpty(intentData)) {
            intent.setData(Uri.parse(intentData));
        }
        try {
            if (!TextUtils.isEmpty(jsonExtraData)) {
                JSONObject extras = new JSONObject(jsonExtraData);
                for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // getString converts non-string JSON values to text, so every extra is a
                    // String; for example, {"n":3} adds the extra n = "3".
                    intent.putExtra(key, extras.getString(key));
                }
            }
            if (startService) {
                mContext.startService(intent);
            } else {
                // mContext may not be an Activity, and starting an activity from such a context
                // needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } catch (JSONException | ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "launch " + clsName + " failed: " + e);
        }
    }
}
