/*
 * Singleton that keeps QQ share callbacks in a plain list and ignores the symbol argument.
 * runCallback sends one event to every registered callback and then empties the list, so each
 * registration fires at most once.
 */
package com.daltedex.andes.share.qq;

import com.daltedex.andes.share.IShareCallback;
import com.daltedex.andes.share.IShareCallbackManager;
import com.daltedex.andes.tools.debug.TLog;

import java.util.ArrayList;
import java.util.List;

public class QQShareCallbackManager implements IShareCallbackManager {
    private List<IShareCallback> mCallbacks = new ArrayList<>();

    private QQShareCallbackManager() {
    }

    /**
     * Holder idiom: INSTANCE is created when getInst first loads this class, and the JVM's class
     * initialisation makes sure only one is built.
     */
    private static class SingletonHolder {
        private static final IShareCallbackManager INSTANCE = new QQShareCallbackManager();
    }

    public static IShareCallbackManager getInst() {
        return QQShareCallbackManager.SingletonHolder.INSTANCE;
    }

    @Override
    public String generateTransaction(String type) {
        return null;
    }

    @Override
    public boolean registerCallback(String symbol, IShareCallback callback) {
        if (callback == null)
            return false;
        mCallbacks.add(callback);
        return true;
    }

    @Override
    public boolean unregisterCallback(String symbol) {
        return true;
    }

    @Override
    public void runCallback(String symbol, String event) {
        // An exception from one callback, or from switching on a null event, is logged, and the
        // loop goes on to the next callback.
        for (IShareCallback callback : mCallbacks){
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
            }catch (Exception e){
                TLog.e("ShareCallbackManager",e.getMessage(),e);
            }
        }
        // The list is cleared even when the event matched no case, so unknown events also drop
        // every registered callback.
        mCallbacks.clear();
    }
}
