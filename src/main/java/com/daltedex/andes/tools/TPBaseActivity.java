/*
 * Applies any window flags passed in the launching intent, prepares the model environment and
 * volume stream, and keeps a command receiver registered from creation to destruction. A finish
 * command is first screened by canRespondToCommandIntent and then carried out by
 * onRespondToCommandIntent. onStart and onStop broadcast move-foreground and move-background
 * events based on whether the app is on top. The background path also calls the updater's
 * downBackgroundWifi and tells the presentation client the host app closed.
 */
package com.daltedex.andes.tools;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.presentation.PresentationClient;
import com.daltedex.andes.tools.component.IActivityCommandResponder;
import com.daltedex.andes.tools.component.SafeBroadcastReceiver;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.update.AppUpdaterNew;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.utils.LoginUtil;
import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.andes.utils.ProcessUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.util.AudioUtils;

/**
 * Base activity that applies window flags from the intent and responds to
 * activity command broadcasts.
 */
public class TPBaseActivity extends Activity implements IActivityCommandResponder {

    private static final String TAG = "TPBaseActivity";

    public static final String ACTION_ACTIVITY_COMMAND = "com.daltedex.andes.tools.tpbaseactivity.action_activity_command";

    public static final String EXTRA_ACTION_COMMAND = "action_command";

    public static final String EXTRA_WINDOW_FLAGS = "window_flags";

    public static final String EXTRA_COMMAND_FINISH_ACTIVITY = "command_finish_activity";

    public static final String EXTRA_RESERVE_ACTIVITY_NAME = "reserve_activity_name";

    /**
     * One receiver per activity instance; because it is unregistered only in onDestroy, it still
     * reacts while the activity is stopped.
     */
    private final ActivityCommandReceiver mActivityCommandReceiver = new ActivityCommandReceiver();

    private class ActivityCommandReceiver extends SafeBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRespondToCommandIntent(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Zero, the default when the extra is missing, adds nothing; only a positive value is
            // applied.
            int windowFlags = intent.getIntExtra(EXTRA_WINDOW_FLAGS, 0);
            if (windowFlags > 0) {
                getWindow().addFlags(windowFlags);
            }
        }

        ModelManager.setupEnvironment();
        // Hardware volume keys then adjust the stream AudioUtils names.
        setVolumeControlStream(AudioUtils.STREAM_TYPE);

        setupReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    private void setupReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ACTIVITY_COMMAND);
        mActivityCommandReceiver.registerReceiver(this, intentFilter);
    }

    private void unregisterReceiver() {
        mActivityCommandReceiver.unregisterReceiver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Announces the foreground only when PackageUtil reports the app on top.
        if (PackageUtil.isAndesAtTop()) {
            Intent it = new Intent("com.daltedex.andes.app.action.move_foreground");
            sendBroadcast(it);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Two cases count as going to the background: the app is no longer on top, or it is still
        // on top but the screen is off or the keyguard restricts input. Both run the same three
        // steps.
        if (!PackageUtil.isAndesAtTop()) {
            AppUpdaterNew.getInst().downBackgroundWifi(this);
            Intent it = new Intent("com.daltedex.andes.app.action.move_background");
            sendBroadcast(it);
            // The presentation client is told only in the main process.
            if(ProcessUtil.isMainProcess()){
                PresentationClient.getInstance().onHostAppClosed();
            }
        } else {
            PowerManager mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            KeyguardManager mKeyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            if (!mPowerManager.isScreenOn() || mKeyguardManager.inKeyguardRestrictedInputMode()) {
                AppUpdaterNew.getInst().downBackgroundWifi(this);
                Intent it = new Intent("com.daltedex.andes.app.action.move_background");
                sendBroadcast(it);
                if(ProcessUtil.isMainProcess()){
                    PresentationClient.getInstance().onHostAppClosed();
                }
            }
        }
    }

    @Override
    public void onRespondToCommandIntent(Intent intent) {
        // The check and the action are split; only a finish command that passes
        // canRespondToCommandIntent leads to any action here.
        if (canRespondToCommandIntent(intent)) {
            String action = intent.getStringExtra(EXTRA_ACTION_COMMAND);
            TLog.d(TAG, "action = " + action);

            if (TextUtils.equals(action, EXTRA_COMMAND_FINISH_ACTIVITY)) {
                String extraParams = intent.getStringExtra(EXTRA_RESERVE_ACTIVITY_NAME);
                // An activity whose class name equals the reserved name stays open and all others
                // finish. Because the filter passes only an empty name or the LoginActivity name,
                // either every instance finishes or every one except LoginActivity does.
                if (!TextUtils.equals(this.getClass().getName(), extraParams)) {
                    this.finish();
                }
            }

        } else {
            TLog.d(TAG, "do not respond to intent");
        }
    }

    @Override
    public boolean canRespondToCommandIntent(Intent intent) {
        // A null intent or any command other than finish gives false. With finish, a reserved name
        // of LoginActivity passes only when the user is not logged in, an empty or missing name
        // always passes, and any other name is rejected.
        boolean ret = false;
        if (intent != null) {
            String action = intent.getStringExtra(EXTRA_ACTION_COMMAND);
            if (TextUtils.equals(action, EXTRA_COMMAND_FINISH_ACTIVITY)) {
                String extraParams = intent.getStringExtra(EXTRA_RESERVE_ACTIVITY_NAME);
                if (TextUtils.equals(LoginActivity.class.getName(), extraParams)) {
                    ret = !LoginUtil.isLogged();
                } else if (TextUtils.isEmpty(extraParams)) {
                    ret = true;
                }
            }
        }
        return ret;
    }
}
