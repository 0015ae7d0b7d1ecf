/*
 * Acts as a launch router: on creation it loads the layout, initializes Eden, NetEngine and
 * TEngine, starts background activation when no seattle cookie is stored, then picks the next
 * screen from stored credentials and finishes itself. The stored seattle cookie, secret and
 * phone-number account must all be non-empty to skip login; otherwise LoginActivity opens. With
 * credentials present, the personal_need_to_check preference chooses between
 * StartupPersonalInfoActivity and TTabActivity. Each path forwards the INVITE_CODE extra. The
 * layout's buttons drive verify-code requests, login registration and MicroCall voip actions, with
 * network calls on worker threads and results posted back through a main-thread Handler.
 */
package com.daltedex.walkietalkie;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.TService;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.eden.EdenAssist;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.VerifyResult;
import com.daltedex.andes.tools.Activator;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.ui.activity.StartupPersonalInfoActivity;
import com.daltedex.andes.ui.widgets.login.LoginPhoneNumberEditText;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.eden.EdenActive;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class MainActivity extends TPBaseActivity {

    public static final String TAG = "Main";
    /**
     * Extra key for the invite code; onCreate reads it from its own launch intent and copies it,
     * possibly null, onto whichever activity it starts.
     */
    public static final String INVITE_CODE = "INVITE_CODE";
    public static final String INVITE_MEMBER_ID = "INVITE_MEMBER_ID";
    public static final String INVITE_GROUP_ID = "INVITE_GROUP_ID";
    public static final String WEB_INVITE_CODE = "code";

    /**
     * Created in onCreate, so it is bound to the main looper; the worker threads in
     * doRequestVerifyCode and doLoginVerify post their toasts through it so those toasts run on
     * the UI thread.
     */
    private Handler mMainLoopHandler;          //  Handler on the main thread

    private LoginPhoneNumberEditText mPhoneNumber;    //  phone number input field
    private EditText mVerifyCode;              //  verification code input field

    private TextView mGetVerifyCodeActionBtn;  //  "Get verify code" button
    private TextView mLoginBtn;                //  "Login" button
    private TextView mNewLoginBtn;
    private TextView mStartServiceBtn;     //  start service
    private TextView mStartInviteBtn;        //  Start MicroCall invitation
    private TextView mAnswerBtn;           //  answer a call
    private TextView mHangUpBtn;           //  hang up
    private TextView mStartBaseFrameBtn;
    private EditText mCalleeText;          //  callee who is called, for test

    /**
     * Routing is decided once here, and every branch ends at the finish() call at the bottom of
     * this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initContentViewElements();

        //  initialize the net components
        initNetUtils();

        // An empty seattle cookie both starts activation here and, further down, forces the login
        // screen.
        String seattleCookie = PrefEssentialUtil.getKeyString("seattle_tp_cookie", "");
        if (TextUtils.isEmpty(seattleCookie)) {
            //  start to activate
            doActivate();
        }

        mMainLoopHandler = new Handler();

        String seattleSecret = PrefEssentialUtil.getKeyString("seattle_tp_secret", "");
        String accountNumber = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
        String tr = "";
        if (TextUtils.isEmpty(seattleCookie)) {
            tr += "seattleCookie | ";
        }
        if (TextUtils.isEmpty(seattleSecret)) {
            tr += "seattleSecret | ";
        }
        if (TextUtils.isEmpty(accountNumber)) {
            tr += "accountNumber ";
        }

        // getStringExtra gives null when the launcher supplied no invite code, and that null is
        // forwarded as is.
        String inviteCode = getIntent().getStringExtra(INVITE_CODE);

        // Example: cookie and secret stored but account empty gives LoginActivity; all three
        // stored and personal_need_to_check true gives StartupPersonalInfoActivity with
        // NEED_TO_CHECK set to true.
        if (TextUtils.isEmpty(seattleCookie)
                || TextUtils.isEmpty(seattleSecret)
                || TextUtils.isEmpty(accountNumber)){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(INVITE_CODE, inviteCode);
            startActivity(intent);
        }        else {

            // Defaults to false, so with no stored preference a logged-in user goes straight to
            // TTabActivity.
            if (PrefUtil.getKeyBoolean("personal_need_to_check", false)) {
                Intent intent = new Intent(this, StartupPersonalInfoActivity.class);
                intent.putExtra("NEED_TO_CHECK", true);
                intent.putExtra(INVITE_CODE,inviteCode);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, TTabActivity.class);
                intent.putExtra(INVITE_CODE,inviteCode);
                startActivity(intent);
            }
        }
        // Runs on every path, so this activity does not stay open after starting the chosen
        // screen.
        finish();
    }

    /**
     * Binds the layout views and attaches each button's listener field; the listeners are field
     * initializers, so they already exist when this runs from onCreate.
     */
    private void initContentViewElements() {
        mPhoneNumber = (LoginPhoneNumberEditText)findViewById(R.id.phone_input);
        mVerifyCode = (EditText)findViewById(R.id.authcode_input);

        mGetVerifyCodeActionBtn = (TextView)findViewById(R.id.action);
        mGetVerifyCodeActionBtn.setOnClickListener(mGetVerifyCodeActionListener);

        mLoginBtn = (TextView)findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(mLoginActionListener);

        mNewLoginBtn = (TextView)findViewById(R.id.new_login_btn);
        mNewLoginBtn.setOnClickListener(mNewLoginActionListener);

        mStartServiceBtn = (TextView)findViewById(R.id.startservice_btn);
        mStartServiceBtn.setOnClickListener(mStartServiceActionListener);

        mStartBaseFrameBtn = (TextView)findViewById(R.id.start_frame_btn);
        mStartBaseFrameBtn.setOnClickListener(mStartBaseFrameClickListener);

        mStartInviteBtn = (TextView)findViewById(R.id.start_invite_btn);
        mStartInviteBtn.setOnClickListener(mStartInviteClickListener);
        mCalleeText = (EditText)findViewById(R.id.callee_number);

        mAnswerBtn = (TextView)findViewById(R.id.answer_btn);
        mAnswerBtn.setOnClickListener(mAnswerActionListener);

        mHangUpBtn = (TextView)findViewById(R.id.hangup_btn);
        mHangUpBtn.setOnClickListener(mHangupActionListener);
    }

    /**
     * Initializes Eden, NetEngine and TEngine
     */
    private void initNetUtils() {
        //  init Eden
        EdenActive.initialize(new EdenAssist());

        //  init NetEngine
        NetEngine.getInst();

        //  init TEngine
        TEngine.getInst();
    }

    /**
     * Runs activation off the main thread; the flag passed to Activator is true only when a
     * non-empty eden_tp_cookie is stored.
     */
    private void doActivate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "start activate");

                String tpCookie = PrefEssentialUtil.getKeyString("eden_tp_cookie", "");
                Activator.activate(!TextUtils.isEmpty(tpCookie));
            }
        }).start();
    }

    /**
     * Reads the phone number on a worker thread, asks NetEngine for an SMS verify code, and shows
     * the integer result as a toast on the main thread.
     */
    private void doRequestVerifyCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String number = mPhoneNumber.getText().toString();
                final String type = "sms";

                TLog.d(TAG, "number = " + number + ", type = " + type);

                final int result = NetEngine.getInst().requestVerifyCode(number, type);

                TLog.d(TAG, "verify result is " + result);

                mMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast("result = " + result);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the phone number and code to NetEngine.verifyCode and logs the VerifyResult, then
     * calls pushTalkRegister whatever that result was.
     */
    private void doLoginVerify() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String number = mPhoneNumber.getText().toString();
                final String verifyCode = mVerifyCode.getText().toString();

                TLog.d(TAG, "number = " + number);

                final VerifyResult verifyResult = NetEngine.getInst().verifyCode(number, verifyCode);

                TLog.d(TAG, "verifyResult is " + verifyResult);

                int ret = NetEngine.getInst().pushTalkRegister();

                // The toast reports only the registration return value, not the verify result.
                mMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast("register result:" + ret);
                    }
                });
            }
        }).start();
    }

    //  click listener on "Get verify code" button
    private View.OnClickListener mGetVerifyCodeActionListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            // Passes the click to the GrowingIO VdsAgent before any handling; every listener below
            // does the same.
            VdsAgent.onClick(this, v);
            // Only empty text blocks the request; a number made only of spaces is not empty and is
            // still sent.
            if (TextUtils.isEmpty(mPhoneNumber.getText().toString())) {
                ToastUtil.showToast("phone number is empty");
            } else {
                TLog.d(TAG, "click on verify code button");
                doRequestVerifyCode();
            }
        }
    };

    //  click listener on "Login" button
    private View.OnClickListener mLoginActionListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The phone number is checked before the verify code, so with both empty only the
            // phone-number toast appears.
            if (TextUtils.isEmpty(mPhoneNumber.getText().toString())) {
                ToastUtil.showToast("phone number is empty");
            } else {
                if(TextUtils.isEmpty(mVerifyCode.getText().toString())) {
                    ToastUtil.showToast("verify code is empty");
                } else {
                    TLog.d(TAG, "click on login button");
                    doLoginVerify();
                }
            }
        }
    };

    //  click listener on "New Login" button
    private View.OnClickListener mNewLoginActionListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Opens LoginActivity without the INVITE_CODE extra that onCreate forwards.
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    };

    //  click listener on "Start service" button
    private View.OnClickListener mStartServiceActionListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // TService is started before the voip core init action is sent to MicroCallService.
            startService(new Intent(TPApplication.getAppContext(), TService.class));

            //  init the voip core
            MicroCallService.startVoipService(getApplication(), "com.daltedex.andes.voip.action.MICROCALL_CORE_INIT", null);
        }
    };

    //  click listener on "Answer" button
    private View.OnClickListener mAnswerActionListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Sends the answer action with no extras to MicroCallService.
            MicroCallService.startVoipService(getApplication(), "com.daltedex.andes.voip.action.MICROCALL_ANSWER", null);
        }
    };

    //  click listener on "HangUp" button
    private View.OnClickListener mHangupActionListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Sends the hang-up action with no extras to MicroCallService.
            MicroCallService.startVoipService(getApplication(), "com.daltedex.andes.voip.action.MICROCALL_HANGUP", null);
        }
    };

    //  click listener on "StartFrame" button
    private View.OnClickListener mStartBaseFrameClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Opens TTabActivity directly, without the credential checks done in onCreate.
            Intent it = new Intent(MainActivity.this, TTabActivity.class);
            startActivity(it);
        }
    };

    //  click listener on "StartInvite" button
    private View.OnClickListener mStartInviteClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Starts TService first, as the Start service button does, then sends the invite
            // action.
            startService(new Intent(TPApplication.getAppContext(), TService.class));

            Bundle bundle = new Bundle();
            // The callee text is passed without checks; an empty field sends an empty
            // microcall_callee_id.
            bundle.putString("microcall_callee_id", mCalleeText.getText().toString());
            MicroCallService.startVoipService(getApplication(), "com.daltedex.andes.voip.action.MICROCALL_INVITE", bundle);
        }
    };
}
