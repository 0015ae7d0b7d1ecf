/*
 * Lazily created singleton that tracks whether the app is in the foreground and passes state
 * changes on to registered listeners. The constructor registers MicroCallActionManager's instance,
 * so that listener is present from first use. The two respond methods notify only when the state
 * actually flips, so repeated calls in the same direction do nothing.
 */
package com.daltedex.andes.actionmanager;

import com.daltedex.andes.actionmanager.microcall.IAppStateChangeListener;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.voip.util.LogUtil;

import java.util.ArrayList;

public class AppStateManager {
    private static final String TAG = "AppStateManager";
    /**
     * volatile is needed for the double-checked locking in getInst, so other threads see a fully
     * constructed instance.
     */
    private static volatile AppStateManager mInstance;

    private ArrayList<IAppStateChangeListener> mListenerList = new ArrayList<>();
    /**
     * Starts true, so a respondAppMoveToForeground call before any background move notifies no
     * one.
     */
    private boolean mIsForeground = true;

    public static AppStateManager getInst() {
        if (mInstance == null) {
            synchronized (AppStateManager.class) {
                if (mInstance == null) {
                    mInstance = new AppStateManager();
                }
            }
        }
        return mInstance;
    }

    private AppStateManager() {
        registerAppStateChangeListener(MicroCallActionManager.getInst());
    }

    public void registerAppStateChangeListener(IAppStateChangeListener listener) {
        if (listener != null) {
            // Matches by reference, so the same listener object is added at most once while equal
            // but distinct objects can both be added.
            for (IAppStateChangeListener l : mListenerList) {
                if (l == listener) {
                    return;
                }
            }
            mListenerList.add(listener);
        }
    }

    public void unregisterAppStateChangeListener(IAppStateChangeListener listener) {
        if (listener != null) {
            mListenerList.remove(listener);
        }
    }

    public void respondAppMoveToForeground() {
        LogUtil.i(TAG, "respondAppMoveToForeground");
        if(!mIsForeground) {
            mIsForeground = true;
            for (IAppStateChangeListener l : mListenerList) {
                l.onAppMoveToForeground();
            }
        }
    }

    public void respondAppMoveToBackground() {
        LogUtil.i(TAG, "respondAppMoveToBackground");
        if(mIsForeground) {
            mIsForeground = false;
            for (IAppStateChangeListener l : mListenerList) {
                l.onAppMoveToBackground();
            }
        }
    }

    public boolean isAppAtForeground() {
        return mIsForeground;
    }
}
