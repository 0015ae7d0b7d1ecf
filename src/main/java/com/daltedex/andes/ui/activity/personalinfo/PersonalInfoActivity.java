/*
 * Profile screen listing the user's nickname, avatar, gender and constellation. initContent reads
 * these values from PersonalInfoManager during view setup, on each resume and after each
 * successful upload callback. The callbacks are registered in onCreate and unregistered in
 * onDestroy. Tapping a row opens SetNicknameActivity, LargeAvatarActivity or the avatar chooser,
 * whose results are routed through onActivityResult. The gender and constellation rows instead
 * open a dialog that writes the value straight to PersonalInfoManager and updates the row text at
 * once.
 */
package com.daltedex.andes.ui.activity.personalinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.actionmanager.personalinfo.IPersonalInfoUploadCallback;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUploadTask;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.constants.PersonalInfoConstants;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Personal Info Activity
 */
public class PersonalInfoActivity extends TPBaseSettingActivity implements IPersonalInfoUploadCallback {
    private static final String TAG = "PersonalInfoActivity";

    /**
     * Display views filled by initContent; they are assigned in initViews, so initContent must not
     * run before that.
     */
    private TextView mGender;
    private TextView mConstellation;
    private TextView mNickname;
    private CircleImageView mAvatar;
    /**
     * Clickable rows, all sharing onClickListener, which tells them apart by view id.
     */
    private View mItemAvatar;
    private View mItemNickname;
    private View mItemSex;
    private View mItemConstellation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.d(TAG, "onCreate");
        setContentView(R.layout.activity_user_info);
        ScreenSizeUtil.initStatusBarBackground(this);
        initHeadView();
        initViews();

        // Paired with the unregister in onDestroy, so upload results reach this screen for its
        // whole lifetime, even while another activity is on top.
        PersonalInfoManager.getInst().registerUploadCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TLog.d(TAG, "onDestroy");
        PersonalInfoManager.getInst().unregisterUploadCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reading on resume shows edits made in SetNicknameActivity or LargeAvatarActivity once
        // the user returns.
        initContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Back closes the screen; this head bar gets no action button.
     */
    private void initHeadView(){
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headBar.setTitle(getString(R.string.user_info_title));
        headBar.setBackIcon("1");
        headBar.setBackClickListener(new View.OnClickListener(){
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                PersonalInfoActivity.this.finish();
            }
        });
    }

    private void initViews(){
        TextView moreIcon1 = ((TextView) findViewById(R.id.more_icon1));
        // The four row-end icons are drawn with the ICON1 icon typeface.
        moreIcon1.setTypeface(TouchPalTypeface.ICON1);
        TextView moreIcon2 = ((TextView) findViewById(R.id.more_icon2));
        moreIcon2.setTypeface(TouchPalTypeface.ICON1);
        TextView moreIcon3 = ((TextView) findViewById(R.id.more_icon3));
        moreIcon3.setTypeface(TouchPalTypeface.ICON1);
        TextView moreIcon4 = ((TextView) findViewById(R.id.more_icon4));
        moreIcon4.setTypeface(TouchPalTypeface.ICON1);

        mNickname = (TextView) findViewById(R.id.nickname);
        mAvatar = (CircleImageView) findViewById(R.id.avatar);
        mGender = (TextView) findViewById(R.id.sex);
        mConstellation = (TextView) findViewById(R.id.constellation);
        // The four text views must be bound above before this call, since initContent writes to
        // all of them.
        initContent();

        mItemSex = this.findViewById(R.id.item_sex);
        mItemSex.setOnClickListener(onClickListener);
        mItemNickname = this.findViewById(R.id.item_nickname);
        mItemNickname.setOnClickListener(onClickListener);
        mItemAvatar = this.findViewById(R.id.item_avatar);
        mItemAvatar.setOnClickListener(onClickListener);
        mItemConstellation = this.findViewById(R.id.item_constellation);
        mItemConstellation.setOnClickListener(onClickListener);
    }

    private void initContent(){
        PersonalInfoManager personalInfoManager = PersonalInfoManager.getInst();
        String nickName = personalInfoManager.getNickname();
        String avatarPath = personalInfoManager.getAvatarInfo();
        String gender = personalInfoManager.getGenderId();
        // PersonalInfoUtils turns the stored constellation id into display text before any view is
        // touched.
        String constellation = PersonalInfoUtils.getConstellationDisplayText(this, personalInfoManager.getConstellationId(), true);

        // An empty or missing nickname shows the default nickname string instead.
        if (TextUtils.isEmpty(nickName)) {
            nickName = getResources().getString(R.string.user_info_default_nickname_string);
        }
        mNickname.setText(nickName);

        // Only the exact id "male" shows the male label. Any other non-empty id, such as "female",
        // shows the female label, and an empty id shows the default gender text.
        if (!TextUtils.isEmpty(gender)) {
            if (gender.equals("male")) {
                gender = getResources().getString(R.string.user_info_sex_male_string);
            } else {
                gender = getResources().getString(R.string.user_info_sex_female_string);
            }
        } else {
            gender = getResources().getString(R.string.user_info_default_gender_string);
        }
        mGender.setText(gender);

        // A stored avatar path is passed to AvatarLoadUtils; when there is none, the bundled
        // default_avatar_light drawable is shown.
        if (!TextUtils.isEmpty(avatarPath)) {
            AvatarLoadUtils.loadAvatar(this, avatarPath, mAvatar);
        } else {
            AvatarLoadUtils.loadAvatar(this, R.drawable.default_avatar_light, mAvatar);
        }

        mConstellation.setText(constellation);
    }


    /**
     * Shared by all four rows; each branch opens the matching editor or dialog and then records
     * the tap under /UI/PAGE_ME/ with a button name and CLICK.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.item_nickname:
                    {  // nickname
                        Intent intentNickname = new Intent(getApplicationContext(), SetNicknameActivity.class);
                        PersonalInfoActivity.this.startActivity(intentNickname);
                        UsageUtils.record("/UI/PAGE_ME/", "BUTTON_SETUP_NICKNAME", "CLICK");
                    }
                    break;
                case R.id.item_avatar:
                    {  // avatar
                        // Users with a customized avatar first see it enlarged, where they can
                        // change it; others go straight to the chooser dialog.
                        if(PersonalInfoUtils.getHostAvatarType() == PersonalInfoUtils.AVATAR_TYPE_CUSTOMIZED){
                            Intent intent = new Intent(PersonalInfoActivity.this, LargeAvatarActivity.class);
                            PersonalInfoActivity.this.startActivity(intent);
                        }
                        else{
                            PersonalInfoUtils.showChooseAvatarDialog(PersonalInfoActivity.this);
                        }
                        UsageUtils.record("/UI/PAGE_ME/", "BUTTON_SETUP_AVATAR", "CLICK");
                    }
                    break;
                case R.id.item_sex:
                    {   // sex
                        PersonalInfoActivity.this.showChooseSexDialog();
                        UsageUtils.record("/UI/PAGE_ME/", "BUTTON_SETUP_GENDER", "CLICK");
                    }
                    break;
                case R.id.item_constellation:
                    {  // constellation
                        PersonalInfoActivity.this.showChooseConstellationDialog();
                        UsageUtils.record("/UI/PAGE_ME/", "BUTTON_SETUP_CONSTELLATION", "CLICK");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 显示选择星座对话框
     */
    private void showChooseConstellationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The tapped position i indexes PersonalInfoConstants.CONSTELLATION_LIST, so
        // constellation_list_full_name must list entries in the same order. For example, tapping
        // the third item stores CONSTELLATION_LIST.get(2).
        builder.setItems(R.array.constellation_list_full_name,
            new DialogInterface.OnClickListener()
            {
                @Override
                @Instrumented
                public void onClick(DialogInterface di, int i)
                {
                    VdsAgent.onClick(this, di, i);
                    String constellationId = PersonalInfoConstants.CONSTELLATION_LIST.get(i).toString();
                    String constellationDisplayText = PersonalInfoUtils.getConstellationDisplayText(PersonalInfoActivity.this, constellationId, true);
                    // The id is saved through PersonalInfoManager and the row text is updated
                    // directly, without waiting for an upload callback.
                    PersonalInfoManager.getInst().setConstellation(constellationId);
                    mConstellation.setText(constellationDisplayText);
                    di.dismiss();
                }
            }
        );
        AlertDialog dialog = builder.create();
        if (!(dialog instanceof AlertDialog)) {
            dialog.show();
        } else {
            VdsAgent.showDialog(dialog);
        }

        // After the dialog is shown, its window height is set to half the screen height, e.g. 960
        // pixels on a 1920-pixel-tall display; the width keeps its value.
        WindowManager manager = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        manager.getDefaultDisplay().getMetrics(dm);
        p.height = (int) (dm.heightPixels * 0.5); // 高度设置为屏幕的0.5
        // Passing the modified attributes back makes the already visible window apply the new
        // height.
        dialog.onWindowAttributesChanged(p);
    }

    /**
     * 显示选择性别对话框
     */
    public void showChooseSexDialog() {
        @SuppressWarnings("deprecation")
        String gender = PersonalInfoManager.getInst().getGenderId();

        // Builds a custom two-option dialog from a skinned layout. It marks the current gender,
        // and picking an option saves it and closes the dialog.
        View root = SkinManager.getInst().inflate(this,R.layout.dlg_personal_info_choose_sex);
        final AlertDialog dialog = new AlertDialog.Builder(this)
        .setView(root).create();
        final View maleChooseView = root.findViewById(R.id.sex_male);
        final View femaleChooseView = root.findViewById(R.id.sex_female);
        final TextView maleCheckTextView = (TextView) root.findViewById(R.id.sex_man_check_text);
        final TextView femaleCheckTextView = (TextView) root.findViewById(R.id.sex_woman_check_text);
        maleCheckTextView.setTypeface(TouchPalTypeface.ICON1);
        femaleCheckTextView.setTypeface(TouchPalTypeface.ICON1);

        // With a stored gender of "male" or "female", only that check mark is visible; any other
        // value leaves both marks as the layout defines them.
        if (TextUtils.equals(gender, "male")) {
            maleCheckTextView.setVisibility(View.VISIBLE);
            femaleCheckTextView.setVisibility(View.INVISIBLE);
        } else if(TextUtils.equals(gender, "female")) {
            maleCheckTextView.setVisibility(View.INVISIBLE);
            femaleCheckTextView.setVisibility(View.VISIBLE);
        }

        maleChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                maleCheckTextView.setVisibility(View.VISIBLE);
                femaleCheckTextView.setVisibility(View.INVISIBLE);
                // Tapping an option updates the row text and stores the plain id "male" or
                // "female", the same ids initContent compares against.
                mGender.setText(R.string.user_info_sex_male_string);
                PersonalInfoManager.getInst().setGender("male");
                dialog.dismiss();
            }
        });

        femaleChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                maleCheckTextView.setVisibility(View.INVISIBLE);
                femaleCheckTextView.setVisibility(View.VISIBLE);
                mGender.setText(R.string.user_info_sex_female_string);
                PersonalInfoManager.getInst().setGender("female");
                dialog.dismiss();
            }
        });

        if (!(dialog instanceof AlertDialog)) {
            dialog.show();
        } else {
            VdsAgent.showDialog(dialog);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, goes to PersonalInfoUtils; this is where the
        // avatar chooser started from this screen reports back.
        PersonalInfoUtils.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onUploadPersonalInfoStart(int taskType) {

    }

    @Override
    public void onUploadPersonalInfoFinished(int taskType, int errorCode, String result) {
        TLog.d(TAG, "onUploadPersonalInfoFinished: taskType=[%d], errorCode=[%d], result=[%s]",
                taskType, errorCode, result);
        // A successful upload re-reads every field, so the avatar and texts match what the manager
        // now holds; a failure changes nothing on screen.
        if (errorCode == PersonalInfoUploadTask.ERROR_CODE_SUCCESS) {
            initContent();
        }
    }
}
