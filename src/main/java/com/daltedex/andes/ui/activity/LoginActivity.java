/*
 * Runs the SMS login screen. Asking for a code starts a 60-second resend countdown and calls
 * NetEngine on a background thread; verifying the code works the same way. Each result is posted
 * back through a Handler so the views are touched on the main thread. Once the code box holds four
 * digits, verification starts by itself, and success opens the next screen with any invite extras
 * passed along.
 */
package com.daltedex.andes.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.VerifyResult;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.CountDownWidget;
import com.daltedex.andes.ui.widgets.login.DigitalInputBox;
import com.daltedex.andes.ui.widgets.login.LoginPhoneNumberEditText;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.MainActivity;
import com.daltedex.walkietalkie.R;

/**
 * Log in with a phone number and the code the server sends by SMS.
 */
public class LoginActivity extends TPBaseActivity {

    private static final String TAG = "LoginActivity";
    private static final int CODE_LENGTH = 4;

    private LoginPhoneNumberEditText mPhoneNumber;
    private DigitalInputBox mCodeInput;
    private TextView mGetCode;
    private TextView mLogin;
    private TextView mError;
    private CountDownWidget mCountDown;
    /**
     * Created with the activity, so its posts run on the main thread that later touches the views.
     */
    private final Handler mHandler = new Handler();
    /**
     * Stops the login button and the four-digit auto-trigger from both starting a verification
     * while one is already running.
     */
    private boolean mVerifying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPhoneNumber = (LoginPhoneNumberEditText) findViewById(R.id.login_phone);
        mCodeInput = (DigitalInputBox) findViewById(R.id.login_code);
        mGetCode = (TextView) findViewById(R.id.login_get_code);
        mLogin = (TextView) findViewById(R.id.login_btn);
        mError = (TextView) findViewById(R.id.login_error);

        // One tick per second over 60 seconds keeps the code button disabled and showing the
        // seconds left.
        mCountDown = new CountDownWidget(new CountDownWidget.ITicker() {
            @Override
            public void onStart() {
                mGetCode.setEnabled(false);
            }

            @Override
            public void onFinish() {
                mGetCode.setEnabled(true);
                mGetCode.setText(R.string.login_get_code);
            }

            @Override
            public void onTick(int remainingTickCount) {
                mGetCode.setText(getString(R.string.login_resend_in, remainingTickCount));
            }

            @Override
            public void onCancel() {
                // A cancelled countdown restores the button just as a finished one does, so the
                // user can ask again.
                onFinish();
            }

            @Override
            public long getTotalDuration() {
                return 60000;
            }

            @Override
            public long getInterval() {
                return 1000;
            }
        });

        mGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
        mCodeInput.setTextChangeListener(new DigitalInputBox.IDigitalTextChangeListener() {
            @Override
            public void onDigitalTextChanged(String digitalText) {
                // The button is enabled only for a full code, and reaching four digits verifies
                // right away, without a tap.
                mLogin.setEnabled(digitalText.length() == CODE_LENGTH);
                if (digitalText.length() == CODE_LENGTH) {
                    verify();
                }
            }
        });
        findViewById(R.id.login_no_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, LoginFixActivity.class));
            }
        });
        // Disabled until four digits are entered.
        mLogin.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown from ticking against this activity after it is gone.
        mCountDown.cancelCountDownTick();
    }

    private void showError(int resId) {
        mError.setText(resId);
        mError.setVisibility(View.VISIBLE);
    }

    private void requestCode() {
        final String number = mPhoneNumber.getText().toString();
        if (TextUtils.isEmpty(number)) {
            showError(R.string.login_phone_empty);
            return;
        }
        mError.setVisibility(View.GONE);
        // The countdown starts before the request returns, so the button cannot be tapped again
        // while the request runs.
        mCountDown.startCountDownTick();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = NetEngine.getInst().requestVerifyCode(number, "sms");
                TLog.d(TAG, "requestVerifyCode: %s -> %d", number, result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == NetEngine.RESULT_CODE_OK) {
                            mCodeInput.requestEditTextFocus();
                            return;
                        }
                        // Any failure cancels the countdown, which re-enables the button; a phone
                        // format error gets its own message and every other code is treated as a
                        // network error.
                        mCountDown.cancelCountDownTick();
                        showError(result == NetEngine.RESULT_CODE_PHONE_FORMAT_ERROR
                                ? R.string.login_phone_format_error : R.string.login_network_error);
                    }
                });
            }
        }).start();
    }

    private void verify() {
        final String number = mPhoneNumber.getText().toString();
        final String code = mCodeInput.getText();
        // A missing number or incomplete code is ignored without an error message.
        if (mVerifying || TextUtils.isEmpty(number) || code.length() != CODE_LENGTH) {
            return;
        }
        mVerifying = true;
        mError.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final VerifyResult result = NetEngine.getInst().verifyCode(number, code);
                TLog.d(TAG, "verifyCode: %s -> %s", number, result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the UI update when the activity is already closing.
                        if (isFinishing()) {
                            return;
                        }
                        // Cleared on both outcomes, so a wrong code can be corrected and verified
                        // again.
                        mVerifying = false;
                        if (result == null || TextUtils.isEmpty(result.secret)) { // a refused code comes back without a secret
                            mCodeInput.setError();
                            showError(R.string.login_code_error);
                            return;
                        }
                        onLoginSuccess();
                    }
                });
            }
        }).start();
    }

    private void onLoginSuccess() {
        // Users whose personal info is incomplete go to that setup screen before the main tabs.
        Intent intent = new Intent(this, PersonalInfoManager.getInst().hasCompleteInfo()
                ? TTabActivity.class : StartupPersonalInfoActivity.class);
        // Passes on the invite extras this activity was started with; getStringExtra gives null
        // for any that are absent.
        intent.putExtra(MainActivity.INVITE_CODE, getIntent().getStringExtra(MainActivity.INVITE_CODE));
        intent.putExtra(MainActivity.INVITE_MEMBER_ID, getIntent().getStringExtra(MainActivity.INVITE_MEMBER_ID));
        intent.putExtra(MainActivity.INVITE_GROUP_ID, getIntent().getStringExtra(MainActivity.INVITE_GROUP_ID));
        startActivity(intent);
        // Finishing takes the login screen off the back stack, so Back does not return to it.
        finish();
    }
}
