/*
 * Lazily created singleton that passes guide show and hide notifications to every registered
 * delegate, in registration order. The chat panel activity registers in onCreate and unregisters
 * in onDestroy. The guide screen's onDestroy triggers the hide.
 */
package com.daltedex.andes.assistant.ui;

import com.daltedex.andes.assistant.ui.widgets.IUserGuideDelegate;

import java.util.ArrayList;
import java.util.List;

public class UserGuideActionHelper {

    private static UserGuideActionHelper instance;

    public static UserGuideActionHelper getIns() {

        if (instance == null) {
            synchronized (UserGuideActionHelper.class) {
                // Checked again inside the lock, so two racing first callers create only one
                // instance.
                if (instance == null) {
                    instance = new UserGuideActionHelper();
                }
            }
        }
        return instance;
    }

    private List<IUserGuideDelegate> mUserGuideDelegates;

    private UserGuideActionHelper() {
        mUserGuideDelegates = new ArrayList<IUserGuideDelegate>();
    }

    public void register( IUserGuideDelegate userGuideDelegate ) {

        if( mUserGuideDelegates != null ) {
            // Duplicates are not filtered: a delegate registered twice is called twice, and each
            // unregister removes one occurrence.
            mUserGuideDelegates.add(userGuideDelegate);
        }
    }

    public void unregister( IUserGuideDelegate userGuideDelegate ) {

        if( mUserGuideDelegates != null && mUserGuideDelegates.contains(userGuideDelegate) ) {
            mUserGuideDelegates.remove(userGuideDelegate);
        }
    }

    public void showUserGuide() {

        // Delegates must not register or unregister from inside this callback, since the list is
        // iterated directly.
        for( IUserGuideDelegate listener : mUserGuideDelegates ) {
            listener.onUserGuideShow();
        }
    }

    public void hideUserGuide() {

        for( IUserGuideDelegate listener : mUserGuideDelegates ) {
            listener.onUserGuideHide();
        }
    }
}
