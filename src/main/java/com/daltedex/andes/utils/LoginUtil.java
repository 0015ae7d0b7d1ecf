package com.daltedex.andes.utils;

import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.voip.MicroCallService;

/**
 * Login state of the account: set by NetEngine.verifyCode, cleared on logout or a refused password.
 */
public class LoginUtil {
    private static final String TAG = "LoginUtil";
    private static final String[] ACCOUNT_KEYS = {"account_user_id", "seattle_tp_secret",
            "touchpal_phonenumber_account", "seattle_tp_ticket", "seattle_tp_access_token"};

    public static boolean isLogged() {
        return !TextUtils.isEmpty(PrefEssentialUtil.getKeyString("seattle_tp_secret", ""))
                && !TextUtils.isEmpty(PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", ""));
    }

    /** Friends are looked up for the new account. */
    public static void doWhenLoginSuccess() {
        TLog.d(TAG, "doWhenLoginSuccess");
        ContactManager.getInst().update(true);
    }

    /**
     * Forgets the account, stops the voip core and closes every activity but the login screen.
     */
    public static void logoutClean(Context context) {
        TLog.d(TAG, "logoutClean");
        for (String key : ACCOUNT_KEYS) {
            PrefEssentialUtil.setKey(key, "");
        }
        ContactManager.getInst().reset();
        MicroCallService.startVoipService(context, MicroCallService.VOIP_ACTION_DEINIT_VOIPCORE, null);

        Intent intent = new Intent(TPBaseActivity.ACTION_ACTIVITY_COMMAND);
        intent.setPackage(context.getPackageName());
        intent.putExtra(TPBaseActivity.EXTRA_ACTION_COMMAND, TPBaseActivity.EXTRA_COMMAND_FINISH_ACTIVITY);
        intent.putExtra(TPBaseActivity.EXTRA_RESERVE_ACTIVITY_NAME, LoginActivity.class.getName());
        context.sendBroadcast(intent);
    }
}
