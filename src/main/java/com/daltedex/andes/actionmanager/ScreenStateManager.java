/*
 * Lazily created singleton that fans screen-off, screen-on and user-present events out to
 * registered listeners in registration order. Whoever observes the screen state calls the matching
 * changeTo method, and each method calls the matching callback on every listener.
 */
package com.daltedex.andes.actionmanager;

import com.daltedex.andes.tools.debug.TLog;

import java.util.ArrayList;

public class ScreenStateManager {
    private final static String TAG = "ScreenStateManager";

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ScreenStateManager getInst(){
        if (sInstance == null)
            sInstance = new ScreenStateManager();

        return sInstance;
    }

    private static ScreenStateManager sInstance = null;

    private ScreenStateManager(){
    }

    private ArrayList<IScreenStateChangeListener> mStateChangeListeners = new ArrayList<>();

    /**
     * A listener that is already in the list is not added a second time, so each one is called at
     * most once per event.
     */
    public void registerStateChangeListener(IScreenStateChangeListener listener){
        if (!mStateChangeListeners.contains(listener)) mStateChangeListeners.add(listener);
    }

    public void unregisterStateChangeListener(IScreenStateChangeListener listener){
        if (mStateChangeListeners.contains(listener)) mStateChangeListeners.remove(listener);
    }

    public void changeToScreenOff(){
        TLog.d(TAG, "changeToScreenOff");

        // The for-each loop walks the ArrayList directly, so a listener must not register or
        // unregister from inside its callback; changing the list during the loop throws
        // ConcurrentModificationException.
        for (IScreenStateChangeListener listener : mStateChangeListeners)
            listener.onScreenOff();
    }

    public void changeToScreenOn(){
        TLog.d(TAG, "changeToScreenOn");

        for (IScreenStateChangeListener listener : mStateChangeListeners)
            listener.onScreenOn();
    }

    public void changeToUserPresent(){
        TLog.d(TAG, "changeToUserPresent");

        for (IScreenStateChangeListener listener : mStateChangeListeners)
            listener.onUserPresent();
    }

    public interface IScreenStateChangeListener
    {
        void onScreenOff();
        void onScreenOn();
        void onUserPresent();
    }
}
