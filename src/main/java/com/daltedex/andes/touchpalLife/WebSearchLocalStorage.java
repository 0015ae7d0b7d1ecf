/*
 * Extends NativeLocalStorage with the backing file name web_search_local_storage.dat. It logs each
 * get, put, load and save through TLog before delegating, and writes the screen size on
 * construction.
 */
package com.daltedex.andes.touchpalLife;

import android.content.Context;
import android.util.DisplayMetrics;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.nativejsapis.NativeLocalStorage;

public class WebSearchLocalStorage extends NativeLocalStorage {

    private static final String WEB_SEARCH_LOCAL_STORAGE_FILENAME = "web_search_local_storage.dat";

    private Context mContext;

    public WebSearchLocalStorage(Context context) {
        super(context, WEB_SEARCH_LOCAL_STORAGE_FILENAME);
        mContext = context;
        setMetrics();
    }

    /**
     * will return "" if does not contain this key
     */
    @Override
    public String get(String key) {
        String ret = super.get(key);
        // Missing keys come back as "", so callers never receive null from this class.
        if (ret == null) {
            ret = "";
        }
        TLog.i(getClass(), "get item: (" + key + ", " + ret+ ")");
        return ret;
    }

    @Override
    public void load() {
        TLog.i(getClass(), "load local storage");
        super.load();
    }

    @Override
    public void put(String key, String value) {
        TLog.i(getClass(), "put item: (" + key + ", " + value+ ")");
        super.put(key, value);
    }

    @Override
    public void save() {
        TLog.i(getClass(), "save local storage");
        super.save();
    }

    /**
     * Stores display height and width in pixels as decimal strings, for example "1920" and "1080",
     * through the logging put.
     */
    public void setMetrics() {
        DisplayMetrics m = mContext.getResources().getDisplayMetrics();
        this.put("native_param_metrics_height", Integer.toString(m.heightPixels));
        this.put("native_param_metrics_width", Integer.toString(m.widthPixels));
    }

}
