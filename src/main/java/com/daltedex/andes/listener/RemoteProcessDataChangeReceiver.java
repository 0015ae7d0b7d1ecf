/*
 * Handles a broadcast that carries a contact's id, name, normalized value and avatar path as
 * string extras, and passes all four to ContactManager's addFriend. The public constants are the
 * action and extra keys a sender has to use.
 */
package com.daltedex.andes.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.actionmanager.ContactManager;

public class RemoteProcessDataChangeReceiver extends BroadcastReceiver {
    public static final String ACTION_CONTACT_REMOTE_CHANGE = "com.daltedex.andes.remote_contact_change";
    public static final String CONTACT_USER_ID = "user_id";
    public static final String CONTACT_USER_NAME = "user_name";
    public static final String CONTACT_USER_NORMALIZED = "user_normalized";
    public static final String CONTACT_USER_AVATAR_PATH = "user_avatar_path";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action fall through and are ignored.
        if (ACTION_CONTACT_REMOTE_CHANGE.equals(action)) {
            // getStringExtra returns null for a missing extra, and such nulls are handed to
            // addFriend unchanged.
            String userId = intent.getStringExtra(CONTACT_USER_ID);
            String userName = intent.getStringExtra(CONTACT_USER_NAME);
            String userNormalized = intent.getStringExtra(CONTACT_USER_NORMALIZED);
            String userAvatarPath = intent.getStringExtra(CONTACT_USER_AVATAR_PATH);
            ContactManager.getInst().addFriend(userId, userName, userNormalized, userAvatarPath);
        }
    }
}
