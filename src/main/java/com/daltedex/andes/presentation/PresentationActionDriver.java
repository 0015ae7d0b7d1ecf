/*
 * Carries out the actions the presentation SDK asks the host app to perform: starting activities,
 * sending broadcasts, opening web pages, launching the package installer, dismissing toasts,
 * writing preferences and recording usage. launchApp and sendBroadcast share one extra format, a
 * JSON array of objects with key, type and value that becomes typed Intent extras. Every Intent it
 * starts or sends goes through PresentationClient.getContext(), which is set only by
 * initPresentation. close works through the client's toast lookup and toolbar listeners, and the
 * setting writers go through PrefUtil.
 */
package com.daltedex.andes.presentation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.web.WebActivity;
import com.daltedex.presentation.sdk.IActionDriver;
import com.daltedex.presentation.sdk.PresentationManager;
import com.daltedex.presentation.service.toast.StatusbarToast;
import com.daltedex.presentation.service.toast.ToolbarToast;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationActionDriver implements IActionDriver {

    private static final String TAG = "PresentationActionDriver";

    /**
     * Field names and type tags read from each entry of the JSON extra array; an entry whose type
     * matches none of the four tags is skipped.
     */
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_KEY = "key";
    private static final String EXTRA_VALUE = "value";
    private static final String EXTRA_TYPE_STRING = "string";
    private static final String EXTRA_TYPE_BOOL = "bool";
    private static final String EXTRA_TYPE_INT = "int";
    private static final String EXTRA_TYPE_LONG = "long";

    /**
     * Sets the component only when both package and class are given, and a non-empty schema
     * becomes the Intent data. NEW_TASK is added because the context comes from
     * TPApplication.getAppContext() rather than an Activity.
     */
    @Override
    public boolean launchApp(String packageName, String activityStr, String schema, String extra) {
    	try {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityStr)) {
                intent.setClassName(packageName, activityStr);
            }
            if (!TextUtils.isEmpty(schema)) {
                intent.setData(Uri.parse(schema));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(extra)) {
                try {
                    // Example: [{"key":"page","type":"int","value":2}] adds the int extra page=2,
                    // and entries that are not objects are ignored. A JSONException, such as a
                    // missing value, ends the loop at that entry, but extras already added stay
                    // and the activity is still started.
                    final JSONArray jsonArray = new JSONArray(extra);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final Object object = jsonArray.get(i);
                        if (object instanceof JSONObject) {
                            final JSONObject jsonObj = ((JSONObject) object);
                            final String key = jsonObj.getString(EXTRA_KEY);
                            final String type = jsonObj.getString(EXTRA_TYPE);
                            if (EXTRA_TYPE_STRING.equals(type)) {
                                intent.putExtra(key, jsonObj.getString(EXTRA_VALUE));
                            } else if (EXTRA_TYPE_INT.equals(type)) {
                                intent.putExtra(key, jsonObj.getInt(EXTRA_VALUE));
                            } else if (EXTRA_TYPE_LONG.equals(type)) {
                                intent.putExtra(key, jsonObj.getLong(EXTRA_VALUE));
                            } else if (EXTRA_TYPE_BOOL.equals(type)) {
                                intent.putExtra(key, jsonObj.getBoolean(EXTRA_VALUE));
                            }
                        }
                    }
                } catch (JSONException e) {
                    TLog.printStackTrace(e);
                }
            }
            // Only ActivityNotFoundException is turned into false; other exceptions from
            // startActivity propagate to the caller.
            PresentationClient.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * activityStr is used as the broadcast action, not as a class name; with an empty action
     * nothing is sent and false is returned. A non-empty package limits delivery to that app.
     * Extras are parsed as in launchApp, keeping any already added when a JSON error occurs.
     */
    @Override
    public boolean sendBroadcast(String packageName, String activityStr, String schema, String extra) {
        if (!TextUtils.isEmpty(activityStr)) {
            Intent intent = new Intent(activityStr);
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            TLog.d(TAG, "sendBroadcast %s|%s|%s", packageName, activityStr, extra);
            if (!TextUtils.isEmpty(extra)) {
                try {
                    final JSONArray jsonArray = new JSONArray(extra);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final Object object = jsonArray.get(i);
                        if (object instanceof JSONObject) {
                            final JSONObject jsonObj = ((JSONObject) object);
                            final String key = jsonObj.getString(EXTRA_KEY);
                            final String type = jsonObj.getString(EXTRA_TYPE);
                            if (EXTRA_TYPE_STRING.equals(type)) {
                                intent.putExtra(key, jsonObj.getString(EXTRA_VALUE));
                            } else if (EXTRA_TYPE_INT.equals(type)) {
                                intent.putExtra(key, jsonObj.getInt(EXTRA_VALUE));
                            } else if (EXTRA_TYPE_LONG.equals(type)) {
                                intent.putExtra(key, jsonObj.getLong(EXTRA_VALUE));
                            } else if (EXTRA_TYPE_BOOL.equals(type)) {
                                intent.putExtra(key, jsonObj.getBoolean(EXTRA_VALUE));
                            }
                        }
                    }
                } catch (JSONException e) {
                    TLog.printStackTrace(e);
                }
            }
            PresentationClient.getContext().sendBroadcast(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns true once the activity is started; the flag is passed on to WebActivity as
     * EXTRA_REQUEST_TOKEN, and EXTRA_FROM_PRESENTATION marks where the launch came from.
     */
    @Override
    public boolean openUrl(String url, String tag, boolean token_param_flag) {
        Intent intent = new Intent(PresentationClient.getContext(), WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("EXTRA_FROM_PRESENTATION", true);
        intent.putExtra("EXTRA_REQUEST_TOKEN", token_param_flag);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PresentationClient.getContext().startActivity(intent);
        return true;
    }

    @Override
    public void autoInstall(String file) {
        // The SDK is told the install started before the installer is shown, so it is notified
        // even when no activity handles the view Intent and the exception below is swallowed.
        PresentationManager.installStarted(file);
        File f = new File(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PresentationClient.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Do nothing
        }
    }

    @Override
    public void download(int downloadType, String url, String name, String md5, boolean showProgress) {
    }

    /**
     * Looks up the class name the SDK recorded for this toast id. A status-bar toast is cancelled
     * by a broadcast to this app's own package carrying the id; a toolbar toast makes every
     * registered toolbar listener refresh; any other type is left alone. getInstance throws
     * IllegalStateException if the client is not initialized.
     */
    @Override
    public void close(String id) {
        String clsName = PresentationClient.getInstance().getToastType(id);
        if (StatusbarToast.class.getName().equals(clsName)) {
            Intent intent = new Intent("com.daltedex.presentation.cancel.STATUSBAR");
            intent.setPackage(PresentationClient.getContext().getPackageName());
            intent.putExtra(ActionCallbackReceiver.TOAST_ID, id);
            PresentationClient.getContext().sendBroadcast(intent);
        } else if (ToolbarToast.class.getName().equals(clsName)) {
            PresentationClient.getInstance().updateToolbarToast();
        }
    }

    // With onlyDefault set, the value is only written while the key still has no stored value.
    @Override
    public boolean changeBoolSetting(String key, boolean value,boolean onlyDefault) {
        // The key is read with defaults true and false; the two reads can differ only when the
        // default is what comes back. A stored false gives false both times, so with onlyDefault
        // set nothing is written.
        if (!onlyDefault || PrefUtil.getKeyBoolean(key, true) != PrefUtil.getKeyBoolean(key, false)) {
            TLog.d(TAG, "key: " + key + ", value: " + value);
            PrefUtil.setKey(key, value);
        }
        // Reports success whether or not a value was written.
        return true;
    }

    @Override
    public boolean changeIntSetting(String key, int value,boolean onlyDefault) {
        // Same two-default check with 0 and 1: a stored 5 returns 5 for both reads and blocks the
        // write when onlyDefault is set.
        if (!onlyDefault || PrefUtil.getKeyInt(key, 0) != PrefUtil.getKeyInt(key, 1)) {
            TLog.d(TAG, "key: " + key + ", value: " + value);
            PrefUtil.setKey(key, value);
        }
        return true;
    }

    @Override
    public boolean changeStringSetting(String key, String value, boolean onlyDefault) {
        if (!onlyDefault || PrefUtil.getKeyString(key, "") != PrefUtil.getKeyString(key, "a")) {
            TLog.d(TAG, "key: " + key + ", value: " + value);
            PrefUtil.setKey(key, value);
        }
        return true;
    }

    @Override
    public boolean changeLongSetting(String key, long value, boolean onlyDefault) {
        // Same check with 0L and 1L, so any stored long makes both reads equal.
        if (!onlyDefault || PrefUtil.getKeyLong(key, 0L) != PrefUtil.getKeyLong(key, 1L)) {
            TLog.d(TAG, "key: " + key + ", value: " + value);
            PrefUtil.setKey(key, value);
        }
        return true;
    }


    @Override
    public void search(String query) {
    }

    @Override
    public void showActionConfirmDialog(String dialogType, String message) {
    }

    @Override
    public void contentUpdated() {
    }

    @Override
    public String getDownloadConfirmMessage() {
        return null;
    }

    @Override
    public String getNonWifiMessage() {
        return null;
    }

    /**
     * Copies the top-level fields of attr into a map, leaving nested objects and arrays as JSON
     * values, then records the event and sends usage right away. A parse error is only printed;
     * the event is still recorded with whatever fields were copied, possibly none.
     */
    @Override
    public void saveTypeUsage(String type, String event, String attr) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(attr);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = String.valueOf(iterator.next());
                map.put(key, jsonObject.get(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        UsageUtils.recordWithType(type, event, map);
        UsageUtils.send();
    }
}
