/*
 * Tracks whether an account is logged in, going by values kept in PrefEssentialUtil. logoutClean
 * clears the account data and the voip state, then broadcasts so that every open activity but
 * LoginActivity closes.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.voip.MicroCallService;
import com.raizlabs.android.dbflow.sql.language.SQLite;

/**
 * Login state of the account: set by NetEngine.verifyCode, cleared on logout or a refused password.
 */
public class LoginUtil {
    private static final String TAG = "LoginUtil";
    private static final String[] ACCOUNT_KEYS = {"account_user_id", "seattle_tp_secret",
            "touchpal_phonenumber_account", "seattle_tp_ticket", "seattle_tp_access_token"};

    public static boolean isLogged() {
        // Both the secret and the phone account must be non-empty.
        return !TextUtils.isEmpty(PrefEssentialUtil.getKeyString("seattle_tp_secret", ""))
                && !TextUtils.isEmpty(PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", ""));
    }

    /** Friends are looked up for the new account. */
    public static void doWhenLoginSuccess() {
        TLog.d(TAG, "doWhenLoginSuccess");
        ContactManager.getInst().update(true);
    }

    /**
     * Forgets the account, its live room and conversations, stops the voip core and closes every activity but the login screen.
     */
    public static void logoutClean(Context context) {
        TLog.d(TAG, "logoutClean");
        PrefUtil.deleteKey("existing_live_room_id");
        PrefUtil.deleteKey("existing_live_room_name");
        // Each peer in the call log has its recordings and its blacklist call log cleared.
        for (CallLogMetaInfo callLog : SQLite.select().from(CallLogMetaInfo.class).queryList()) {
            StateEngine.getInst().getPlaybackAudioManager().clearAudioRecord(callLog.peerId);
            BlackListManager.getInst().clearCallLog(callLog.peerId);
        }
        // Keys are set to "" rather than deleted, and that alone makes isLogged false.
        for (String key : ACCOUNT_KEYS) {
            PrefEssentialUtil.setKey(key, "");
        }
        ContactManager.getInst().reset();
        // The voip core is stopped through the service, not directly.
        MicroCallService.startVoipService(context, MicroCallService.VOIP_ACTION_DEINIT_VOIPCORE, null);

        Intent intent = new Intent(TPBaseActivity.ACTION_ACTIVITY_COMMAND);
        // setPackage limits the broadcast to this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(TPBaseActivity.EXTRA_ACTION_COMMAND, TPBaseActivity.EXTRA_COMMAND_FINISH_ACTIVITY);
        // Names the one activity that stays open.
        intent.putExtra(TPBaseActivity.EXTRA_RESERVE_ACTIVITY_NAME, LoginActivity.class.getName());
        context.sendBroadcast(intent);
    }
}
