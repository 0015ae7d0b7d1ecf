/*
 * Singleton that matches Weibo share results to callbacks by transaction id, using a HashMap. An
 * id from generateTransaction is registered with a callback, and runCallback later dispatches one
 * event to that callback. runCallback leaves the entry in the map, and only unregisterCallback
 * removes it.
 */
package com.daltedex.andes.share.weibo;

import android.text.TextUtils;

import com.daltedex.andes.share.IShareCallback;
import com.daltedex.andes.share.IShareCallbackManager;
import com.daltedex.andes.tools.debug.TLog;

import java.util.HashMap;

public class WeiboShareCallbackManager implements IShareCallbackManager {
    private HashMap<String, IShareCallback> mWeiboShareCallbackMap = new HashMap<>();

    private static class SingletonHolder {
        private static final IShareCallbackManager INSTANCE = new WeiboShareCallbackManager();
    }

    public static IShareCallbackManager getInst() {
        return WeiboShareCallbackManager.SingletonHolder.INSTANCE;
    }

    public String generateTransaction(String type) {
        String transaction = getTransaction(type);
        TLog.d("share", "generate transaction %s tag %s", transaction, type);
        return transaction;
    }

    /**
     * Returns false and stores nothing if the callback is null or the id is empty. Registering an
     * existing id again replaces its callback.
     */
    public boolean registerCallback(String transaction, IShareCallback callback) {
        if (callback == null || TextUtils.isEmpty(transaction))
            return false;
        mWeiboShareCallbackMap.put(transaction, callback);
        return true;
    }

    public boolean unregisterCallback(String transaction) {
        return mWeiboShareCallbackMap.remove(transaction) != null;
    }

    /**
     * An empty id returns at once. An unknown id gives a null callback, and a known event then
     * fails inside the try and is only logged. Unknown events are ignored.
     */
    public void runCallback(String transaction, String event) {
        if (TextUtils.isEmpty(transaction)) return;
        IShareCallback callback = mWeiboShareCallbackMap.get(transaction);
        try {
            switch (event) {
                case "shareSuccessed":
                    callback.onShareSuccessed();
                    break;
                case "shareCancel":
                    callback.onShareCancel();
                    break;
                case "shareFail":
                    callback.onShareFail();
                    break;
                default:
                    break;
            }
        }
        catch (Exception e){
            TLog.e("WeiboShareCallbackManager",e.getMessage(),e);
        }
    }

    /**
     * For example, prefix "weibo_" gives "weibo_12345". A null prefix gives only "12345". Calls
     * with the same prefix in the same millisecond return the same id.
     */
    private static String getTransaction(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
    }
}
