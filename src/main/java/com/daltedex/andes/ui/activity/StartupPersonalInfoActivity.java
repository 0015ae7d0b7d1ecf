/*
 * Collects the user's avatar, gender, constellation and nickname on a startup screen, reading and
 * writing every value through the shared PersonalInfoManager singleton. onCreate reads the invite
 * extras and may skip the screen at once, then binds the views and registers this activity for
 * upload callbacks, which onDestroy unregisters. Clicks write choices into the manager, and
 * updateContent redraws the avatar, gender and constellation from it. The commit button stays
 * disabled until isInputComplete holds. After commit, the screen moves to TTabActivity, passing on
 * the invite extras, only when an upload callback later reports success.
 */
package com.daltedex.andes.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.actionmanager.personalinfo.IPersonalInfoUploadCallback;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUploadTask;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.constants.PersonalInfoConstants;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.ui.activity.personalinfo.LargeAvatarActivity;
import com.daltedex.andes.ui.widgets.chatpanel.ChatPanelControlDelegateType;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class StartupPersonalInfoActivity extends TPBaseActivity implements IPersonalInfoUploadCallback
{
    /**
     * Log tag for every TLog call in this activity.
     */
    private static final java.lang.String TAG = "StartupPersonalInfoActivity";
    // bundle param for if only need to check
    public static final String NEED_TO_CHECK = "NEED_TO_CHECK";

    private TextView mCommit;
    private EditText mNickname;
    private CircleImageView mAvatar;
    private TextView mConstellation;
    private View mItemSex;
    private View mItemNickname;
    private View mItemAvatar;
    private View mItemConstellation;
    private TextView mItemMan;
    private TextView mItemIconMan;
    private TextView mItemWoman;
    private TextView mItemIconWoman;
    private TextView mItemIconCamera;
    // Group Invite information
    private String mInviteCode;
    private String mInviteMemberId;
    private String mInviteGroupId;
    /**
     * Set by the commit click and not cleared anywhere in this class, so every successful upload
     * reported after a commit moves on to the tab screen.
     */
    private boolean mCommitted = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TLog.d(TAG, "onCreate");
        
        // extract intent argument
        processIntent(getIntent());
        
        setContentView(R.layout.activity_startup_user_info);
        
        ScreenSizeUtil.initStatusBarBackground(this);

        initHeadView();

        initViews();
        
        // Paired with the unregister in onDestroy.
        PersonalInfoManager.getInst().registerUploadCallback(this);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        TLog.d(TAG, "onDestroy");
        PersonalInfoManager.getInst().unregisterUploadCallback(this);
        // The check flag is cleared only when the manager holds complete data, so leaving the
        // screen early keeps it set.
        if (hasCompleteInfo()) {
             PrefUtil.setKey("personal_need_to_check", false);
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Offline shows an error dialog but does not stop the refresh below.
        if (NetworkUtil.getNetworkType() == NetworkUtil.NetworkType.TYPE_NO_CONNECTION) {
            DialogUtils.showNetworkAccessErrorDialog(this, ChatPanelControlDelegateType.ACTIVITY);
        }
        // Re-reads the manager on each resume, so values changed while another screen was on top
        // are shown.
        updateContent();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    private void initHeadView() {

        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headBar.setTitle(getString(R.string.startup_user_info_title));
        headBar.setBackClickListener(null);
    }

    private void processIntent(Intent intent)
    {
        if (intent != null){
            mInviteCode = intent.getStringExtra("INVITE_CODE");
            mInviteMemberId = intent.getStringExtra("INVITE_MEMBER_ID");
            mInviteGroupId = intent.getStringExtra("INVITE_GROUP_ID");
            // check personal info need to check or not
            if (intent.getBooleanExtra(NEED_TO_CHECK, false) && hasCompleteInfo()) {
                onInputSuccess();
            }
        }
    }
    
    /**
     * Complete means the manager has an avatar path, one gender icon is selected, the
     * constellation label is non-empty and the nickname field is non-empty. Gender is read from
     * view state, not from the manager, so it must be called only after initViews has bound the
     * views.
     */
    public boolean isInputComplete()
    {
        PersonalInfoManager personalInfoManager = PersonalInfoManager.getInst();
        return (!TextUtils.isEmpty(personalInfoManager.getAvatarInfo()) &&
                (mItemIconMan.isSelected() || mItemIconWoman.isSelected()) &&
                !TextUtils.isEmpty(mConstellation.getText()) &&
                !TextUtils.isEmpty(mNickname.getText()));
    }
    
    private boolean hasCompleteInfo() {
        PersonalInfoManager personalInfoManager = PersonalInfoManager.getInst();
        return personalInfoManager.hasCompleteInfo();
    }
    
    private void onInputSuccess()
    {
        // Forwards the invite extras, which may be null if the launching intent lacked them.
        Intent it = new Intent(StartupPersonalInfoActivity.this, TTabActivity.class);
        it.putExtra("INVITE_CODE", mInviteCode);
        it.putExtra("INVITE_MEMBER_ID", mInviteMemberId);
        it.putExtra("INVITE_GROUP_ID", mInviteGroupId);

        startActivity(it);
        // Finishing removes this screen from the back stack.
        finish();
    }

    private void initViews()
    {
        mCommit = findViewById(R.id.commit);
        mNickname = findViewById(R.id.nickname);
        mAvatar = findViewById(R.id.avatar);
        mConstellation = findViewById(R.id.constellation);
        mItemSex = findViewById(R.id.item_sex);
        mItemNickname = findViewById(R.id.item_nickname);
        mItemAvatar = findViewById(R.id.item_avatar);
        mItemConstellation = findViewById(R.id.item_constellation);
        mItemMan = findViewById(R.id.sex_man);
        mItemIconMan = findViewById(R.id.icon_sex_man);
        mItemIconMan.setTypeface(TouchPalTypeface.ICON2);
        mItemIconMan.setText("o");
        mItemWoman = findViewById(R.id.sex_woman);
        mItemIconWoman = findViewById(R.id.icon_sex_woman);
        mItemIconWoman.setTypeface(TouchPalTypeface.ICON1);
        mItemIconWoman.setText("P");
        mItemIconCamera = findViewById(R.id.icon_camera);
        mItemIconCamera.setTypeface(TouchPalTypeface.ICON1);
        mItemIconCamera.setText("k");

        // One shared listener handles every clickable item; its switch picks the action by view
        // id.
        mNickname.setOnClickListener(mOnClickListener);
        mCommit.setOnClickListener(mOnClickListener);
        mItemSex.setOnClickListener(mOnClickListener);
        mItemAvatar.setOnClickListener(mOnClickListener);
        mConstellation.setOnClickListener(mOnClickListener);
        mItemMan.setOnClickListener(mOnClickListener);
        mItemIconMan.setOnClickListener(mOnClickListener);
        mItemWoman.setOnClickListener(mOnClickListener);
        mItemIconWoman.setOnClickListener(mOnClickListener);


        // Content is filled before the first commit-state check so that a saved profile can enable
        // the button at once.
        initContent();
        updateCommitStatus();

        mNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s){
                // The limit is applied to the trimmed text. For example, typing "  abc " gives
                // "abc"; if the manager returns "abc" unchanged, the field is left alone and keeps
                // its spaces.
                String textAfterChanged = s.toString().trim();
                if (!android.text.TextUtils.isEmpty(textAfterChanged)){
                    String limitSubstring = PersonalInfoManager.getInst().getLimitNickName(textAfterChanged);
                    if (!android.text.TextUtils.isEmpty(limitSubstring) && !limitSubstring.equals(textAfterChanged)){
                        // setText fires this watcher again with the shortened text, and
                        // setSelection puts the cursor at the end instead of the start.
                        mNickname.setText(limitSubstring);
                        mNickname.setSelection(limitSubstring.length());
                    }
                }
                updateCommitStatus();
            }
        });
    }
    
    private void initContent()
    {
        PersonalInfoManager personalInfoManager = PersonalInfoManager.getInst();
        String nickName = personalInfoManager.getNickname();
        // Only a non-empty saved nickname overwrites the field, so an empty value from the manager
        // leaves the layout's default text.
        if (!TextUtils.isEmpty(nickName)) {
            mNickname.setText(nickName);
        }
        updateContent();
    }
    
    private void updateContent()
    {
        PersonalInfoManager personalInfoManager = PersonalInfoManager.getInst();
        String avatarPath = personalInfoManager.getAvatarInfo();
        // Gender comes from the manager here, but updateGenderUI resets both icons for any value
        // other than "male" or "female".
        String gender = personalInfoManager.getGenderId();
        String constellation = PersonalInfoUtils.getConstellationDisplayText(
                this, personalInfoManager.getConstellationId(), true);
        
        updateGenderUI(gender);
        // load avatar
        if (!TextUtils.isEmpty(avatarPath)) {
            AvatarLoadUtils.loadAvatar(this, avatarPath, mAvatar);
        } else {
            AvatarLoadUtils.loadAvatar(this, R.drawable.default_avatar_light, mAvatar);
        }
        mConstellation.setText(constellation);
    }
    
    private void updateCommitStatus()
    {
        mCommit.setEnabled(isInputComplete());
    }
    
    private void showChooseConstellationDialog() {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.constellation_list_full_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped index is used directly in CONSTELLATION_LIST, so that list must keep
                // the same order and length as the constellation_list_full_name array.
                String constellationId = PersonalInfoConstants.CONSTELLATION_LIST.get(which).toString();
                String constellationDisplayText = PersonalInfoUtils.getConstellationDisplayText(
                        StartupPersonalInfoActivity.this, constellationId, true);
                // The choice is stored in the manager, but updateCommitStatus is not called here;
                // the button refreshes on the next text change or upload callback.
                PersonalInfoManager.getInst().setConstellation(constellationId);
                mConstellation.setText(constellationDisplayText);
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        // The window attributes are changed after show, once the dialog window exists.
        dialog.show();
        WindowManager manager = getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams params =  dialog.getWindow().getAttributes();
        manager.getDefaultDisplay().getMetrics(displayMetrics);
        // Caps the dialog at half the screen height; for example, a 1920-pixel display gives a
        // 960-pixel dialog.
        params.height = (int)(displayMetrics.heightPixels * 0.5);
        dialog.onWindowAttributesChanged(params);
    }

    
    private void updateGenderUI(String gender)
    {
        // Tracks whether a known gender was applied; otherwise both icons are cleared.
        boolean init = false;
        if(!TextUtils.isEmpty(gender)) {
            if(gender.equals("male")) {
                mItemIconMan.setSelected(true);
                mItemIconWoman.setSelected(false);
                init = true;
            } else if(gender.equals("female")) {
                mItemIconMan.setSelected(false);
                mItemIconWoman.setSelected(true);
                init = true;
            }
        } 
        if(!init) {
            mItemIconMan.setSelected(false);
            mItemIconWoman.setSelected(false);
        }
    }
    
    private void setGender(String gender)
    {
        // An empty gender is not written, so the manager keeps its earlier value.
        if (!TextUtils.isEmpty(gender)) {
            PersonalInfoManager.getInst().setGender(gender);
        }
    }
    
    private void hideKeyboard(View v)
    {
        // Callers pass only mNickname; the cast assumes an EditText.
        EditText editText = (EditText) v;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        // Hiding the cursor marks the field as not editing, which showKeyboard checks.
        editText.setCursorVisible(false);
        editText.setSelection(0);
    }
    
    private void showKeyboard(View v) {

        EditText editText = (EditText) v;

        // Only on entering editing mode is the keyboard opened and the cursor moved to the end;
        // taps while already editing leave the cursor where it is.
        if (!editText.isCursorVisible()) {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);

            int length = editText.getText().toString().length();
            editText.setSelection(length, length);
        }

        editText.setCursorVisible(true);

    }
    
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Any tap outside the nickname field closes the keyboard and leaves editing mode.
            if (v.getId() != R.id.nickname) {
                hideKeyboard(mNickname);
            }
            // The warning dialog appears, but the click is still handled below.
            if (NetworkUtil.getNetworkType() == NetworkUtil.NetworkType.TYPE_NO_CONNECTION) {
                DialogUtils.showNetworkAccessErrorDialog(StartupPersonalInfoActivity.this, ChatPanelControlDelegateType.ACTIVITY);
            }
            switch (v.getId()) {
                case R.id.commit:
                    String nickName = mNickname.getText().toString().trim();
                    // Commit only stores the nickname and sets mCommitted; leaving the screen
                    // waits for a successful upload callback.
                    PersonalInfoManager.getInst().setNickname(nickName); // set nick name even it's empty
                    mCommitted = true;
                    break;
                case R.id.item_avatar:
                    // With a customized avatar, the tap opens the large avatar screen; otherwise
                    // it offers the chooser dialog.
                    if (PersonalInfoUtils.getHostAvatarType() == PersonalInfoUtils.AVATAR_TYPE_CUSTOMIZED){
                        Intent intent = new Intent(StartupPersonalInfoActivity.this, LargeAvatarActivity.class);
                        startActivity(intent);
                    } else {
                        PersonalInfoUtils.showChooseAvatarDialog(StartupPersonalInfoActivity.this);
                    }
                    break;
                case R.id.nickname:
                    showKeyboard(mNickname);
                    break;
                case R.id.constellation:
                    showChooseConstellationDialog();
                    break;
                case R.id.icon_sex_man:
                case R.id.sex_man:
                    // The label and the icon share each case, so both targets select the same
                    // gender; the icons change before the manager is updated.
                    updateGenderUI("male");
                    setGender("male");
                    break;
                case R.id.icon_sex_woman:
                case R.id.sex_woman:
                    updateGenderUI("female");
                    setGender("female");
                    break;
            }
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from screens opened by the avatar chooser are passed to PersonalInfoUtils, which
        // keeps that handling in one place.
        PersonalInfoUtils.handleActivityResult(this, requestCode, resultCode, data);
    }


    @Override
    public void onUploadPersonalInfoStart(int taskType) {

    }

    @Override
    public void onUploadPersonalInfoFinished(int taskType, int errorCode, String result) {
        TLog.d(TAG, "onUploadPersonalInfoFinished: taskType=[%d], errorCode=[%d], result=[%s], mCommitted=[%s]", taskType, errorCode, result, mCommitted);

        // On failure the view is not refreshed, and a network-failure toast shows instead.
        if (errorCode == PersonalInfoUploadTask.ERROR_CODE_SUCCESS) {
            updateContent();
        } else {
            ToastUtil.forceToShowToast(getResources().getString(R.string.startup_personal_info_setup_network_failed), 30);
        }
        // Refreshed on both outcomes, since a successful upload may complete the required fields.
        updateCommitStatus();
        // Both a prior commit and success are needed; a success before commit only refreshes the
        // screen.
        if (mCommitted && errorCode == PersonalInfoUploadTask.ERROR_CODE_SUCCESS) {
            onInputSuccess();
            ToastUtil.forceToShowToast(getResources().getString(R.string.startup_personal_info_setup_success), 30);
        }
    }
}
