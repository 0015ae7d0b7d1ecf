/*
 * Nickname editor. The field starts with the stored nickname, and a text watcher trims and
 * length-limits input and toggles the save action and the clear button. Saving hands the trimmed
 * text to PersonalInfoManager. Upload callbacks are registered only between onStart and onStop.
 * Each result is passed to PersonalInfoUtils, and a successful one closes the screen.
 */
package com.daltedex.andes.ui.activity.personalinfo;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.IPersonalInfoUploadCallback;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUploadTask;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class SetNicknameActivity extends TPBaseSettingActivity implements IPersonalInfoUploadCallback{
    private EditText mNickname;
    private TextView mDelete;
    private ImageView mLoadingView;

    private final static String TAG = "SET_NICKNAME_ACTIVITY";
    private AndesNormalHeadBar mHeadBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_set_nickname);
        ScreenSizeUtil.initStatusBarBackground(this);
        // initHeadView must run first, because initView calls mHeadBar.setActionEnable.
        initHeadView();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering only while started means an upload that finishes after the screen stops
        // neither reaches PersonalInfoUtils from here nor closes it.
        PersonalInfoManager.getInst().registerUploadCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PersonalInfoManager.getInst().unregisterUploadCallback(this);
    }

    private void initView() {
        mNickname = (EditText) findViewById(R.id.nickname);
        mDelete = (TextView) findViewById(R.id.delete);
        mDelete.setTypeface(TouchPalTypeface.ICON1);

        mLoadingView = (ImageView) findViewById(R.id.loading_view);

        String nickName = PersonalInfoManager.getInst().getNickname();
        if (!TextUtils.isEmpty(nickName)) {
            mNickname.setText(nickName);
            mDelete.setVisibility(View.VISIBLE);
        } else{
            mDelete.setVisibility(View.GONE);
        }
        // Places the cursor after the prefilled nickname, so typing appends to it.
        mNickname.setSelection(nickName.length());

        // The nickname was set before the watcher was added, so save stays disabled until the user
        // edits the field, even when a nickname is already shown.
        mHeadBar.setActionEnable(false);

        mDelete.setOnClickListener(deleteOnclickListener);

        mNickname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks use the trimmed text, so input of only spaces counts as empty: save is
                // disabled and the clear button is hidden.
                String textAfterChanged = s.toString().trim();
                if (!TextUtils.isEmpty(textAfterChanged)){
                    String limitSubstring = PersonalInfoManager.getInst().getLimitNickName(textAfterChanged);
                    // When getLimitNickName returns a different non-empty string, the field is
                    // replaced with it and the cursor moved to its end. That setText fires this
                    // watcher again with the shortened text.
                    if (!TextUtils.isEmpty(limitSubstring) && !limitSubstring.equals(textAfterChanged)) {
                        mNickname.setText(limitSubstring);
                        mNickname.setSelection(limitSubstring.length());
                    }

                    mHeadBar.setActionEnable(true);
                    mDelete.setVisibility(View.VISIBLE);
                } else {
                    mHeadBar.setActionEnable(false);
                    mDelete.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initHeadView(){
        mHeadBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        mHeadBar.setTitle(getString(R.string.user_info_nickname_string));
        mHeadBar.setBackIcon("1");
        mHeadBar.setBackClickListener(new View.OnClickListener(){
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                SetNicknameActivity.this.finish();
            }
        });
        // Save is an icon action wired to saveOnclickListener and stays disabled until the watcher
        // sees text.
        mHeadBar.setActionIcon("3");
        mHeadBar.setActionClickListener(saveOnclickListener);
        mHeadBar.setActionEnable(false);
    }

    View.OnClickListener saveOnclickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The trimmed text is saved; the screen stays open until the upload callback reports
            // success.
            String nickname = mNickname.getText().toString().trim();
            PersonalInfoManager.getInst().setNickname(nickname);

            // The chosen nickname itself is recorded as the usage value.
            UsageUtils.record("/UI/PAGE_ME/", "CHOOSE_NICKNAME", nickname);
        }
    };

    View.OnClickListener deleteOnclickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Clearing the field fires the watcher, which hides this button and disables save.
            mNickname.setText("");
        }
    };

    @Override
    public void onUploadPersonalInfoStart(int taskType) {
        TLog.d(TAG, String.format("onUploadPersonalInfoStart: taskType=[%d]", taskType));
    }

    @Override
    public void onUploadPersonalInfoFinished(int taskType, int errorCode, String result) {
        // Every result, success or failure, is passed to PersonalInfoUtils with its task type and
        // error code; only success closes the screen.
        PersonalInfoUtils.handlePersonalInfoUploadResult(this, taskType, errorCode);
        if (errorCode == PersonalInfoUploadTask.ERROR_CODE_SUCCESS) {
            finish();
        }
    }
}
