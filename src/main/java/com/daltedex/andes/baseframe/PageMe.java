/*
 * Builds the Me tab: a header with nickname, phone number and avatar, plus a column of setting
 * rows that each start an activity, open a dialog or flip the debug-server switch through one
 * shared click listener. inflateBodyView must run first, because it assigns the header views and
 * the paopao row. initHeaderContent then fills those views from the personal-info manager and
 * preferences when the page comes in, on each resume, and after a personal-info upload finishes
 * with code 200. The page registers itself as the manager's upload callback while inflating the
 * body and unregisters in onPageDestroy.
 */
package com.daltedex.andes.baseframe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.TService;
import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.actionmanager.personalinfo.IPersonalInfoUploadCallback;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.permission.PermissionGuideAcitivity;
import com.daltedex.andes.permission.SamSungS6PermissionGuide;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.ui.activity.PreferenceSettingActivity;
import com.daltedex.andes.ui.activity.customring.CustomRingFriendActivity;
import com.daltedex.andes.ui.activity.downloadvoicemoticon.DownloadVoiceEmoticonShowActivity;
import com.daltedex.andes.ui.activity.personalinfo.LargeAvatarActivity;
import com.daltedex.andes.ui.activity.personalinfo.PersonalInfoActivity;
import com.daltedex.andes.ui.activity.setting.BugReportActivity;
import com.daltedex.andes.ui.activity.setting.FloatGuideActivity;
import com.daltedex.andes.ui.widgets.SettingItemCell;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.FormatterUtil;
import com.daltedex.andes.utils.LoginUtil;
import com.daltedex.andes.utils.OSUtil;
import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import de.hdodenhof.circleimageview.CircleImageView;

public class PageMe extends AbsPage implements IPersonalInfoUploadCallback {
    private static final String TAG = "PageMe";
    /**
     * Header views are assigned in initUserInfoView and read by initHeaderContent, which therefore
     * depends on the body having been inflated.
     */
    private CircleImageView mAddPhoto;
    private TextView mPhoneNumber;
    private TextView mNickname;
    private ImageView mSticker;
    /**
     * Held as a field so onPageResume can refresh its flag text from the paopao preference.
     */
    private SettingItemCell mPaopaoView;

    public PageMe(Activity activity) {
        super(activity);
    }

    @Override
    protected View inflateHeadView() {
        // Inflates with the application context and no parent, so the layout root's own layout
        // params are not applied until the caller attaches the view.
        LayoutInflater inflater = (LayoutInflater) TPApplication.getAppContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.page_four_head, null);
        return v;
    }

    @Override
    protected View inflateBodyView() {
        LayoutInflater inflater = (LayoutInflater) TPApplication.getAppContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.page_four_body, null);
        // Must come before anything that calls initHeaderContent, since it assigns the header
        // fields.
        initUserInfoView(v);

        SettingItemCell voiceEmoticonView = (SettingItemCell) v.findViewById(R.id.voice_emoticon);
        voiceEmoticonView.setOnClickListener(mClickListener);
        voiceEmoticonView.setIcon("9", TouchPalTypeface.ICON1);
        voiceEmoticonView.setMainText(mActivity.getString(R.string.emoji_download_title));

        mPaopaoView = (SettingItemCell)v.findViewById(R.id.switch_paopao_enable);
        mPaopaoView.setOnClickListener(mClickListener);
        mPaopaoView.setIcon("X", TouchPalTypeface.ICON1);
        mPaopaoView.setMainText(mActivity.getString(R.string.paopao_enable));
        // The preference defaults to true when unset, so a fresh install shows the enabled label;
        // onPageResume repeats this check so a change made while away shows on return.
        if(PrefUtil.getKeyBoolean("paopao_enable", true)){
            mPaopaoView.setFlagText(mActivity.getString(R.string.chat_panel_hang_up_group));
        } else {
            mPaopaoView.setFlagText(mActivity.getString(R.string.chat_panel_hang_up_group_disabled));
        }

        SettingItemCell shareSetting = (SettingItemCell) v.findViewById(R.id.share_setting);
        shareSetting.setOnClickListener(mClickListener);
        shareSetting.setIcon("v", TouchPalTypeface.ICON1);
        shareSetting.setMainText(mActivity.getString(R.string.share));

        SettingItemCell ringSetting = (SettingItemCell) v.findViewById(R.id.ring_setting);
        ringSetting.setOnClickListener(mClickListener);
        ringSetting.setIcon("e", TouchPalTypeface.ICON2);
        ringSetting.setMainText(mActivity.getString(R.string.ring_config));

        SettingItemCell preferenceSetting = (SettingItemCell) v.findViewById(R.id.preference_setting);
        preferenceSetting.setOnClickListener(mClickListener);
        preferenceSetting.setIcon("q", TouchPalTypeface.ICON1);
        preferenceSetting.setMainText(mActivity.getString(R.string.preference_setting));

        SettingItemCell permission = (SettingItemCell) v.findViewById(R.id.permission_setting);
        // On models OSUtil does not flag, the row is hidden and gets no listener, text or icon.
        if (OSUtil.isModelNeedPermissionGuide()) {
            permission.setOnClickListener(mClickListener);
            permission.setIcon("l", TouchPalTypeface.ICON2);
            permission.setMainText(mActivity.getString(R.string.permission_setting));
        } else {
            permission.setVisibility(View.GONE);
        }

        SettingItemCell sendEmail = (SettingItemCell) v.findViewById(R.id.sending_email);
        sendEmail.setOnClickListener(mClickListener);
        sendEmail.setIcon("U", TouchPalTypeface.ICON1);
        sendEmail.setMainText(mActivity.getString(R.string.send_email));

        View logout = v.findViewById(R.id.logout_setting);
        logout.setOnClickListener(mClickListener);

        TextView logoutIcon = (TextView) logout.findViewById(R.id.logout_icon);
        logoutIcon.setTypeface(TouchPalTypeface.ICON1);

        View debugMode = v.findViewById(R.id.switch_debug_mode);
        debugMode.setOnClickListener(mClickListener);
        TextView debugModeText = (TextView) debugMode.findViewById(R.id.switch_icon);
        debugModeText.setTypeface(TouchPalTypeface.ICON1);

        CheckBox debugModeSwitch = (CheckBox) debugMode.findViewById(R.id.debug_mode_switch);
        debugModeSwitch.setChecked(PrefUtil.getKeyBoolean("use_debug_edge_server", false));
        // Stores the choice first, then deinitialises the VoIP core, starts TService and
        // initialises the core again, so the restart runs after the new preference value is
        // written.
        debugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                PrefUtil.setKey("use_debug_edge_server", isChecked);
                Context appCtx = TPApplication.getAppContext();
                MicroCallService.startVoipService(appCtx, "voip_action_deinit_voipcore", null);
                appCtx.startService(new Intent(TPApplication.getAppContext(), TService.class));
                MicroCallService.startVoipService(appCtx, "com.daltedex.andes.voip.action.MICROCALL_CORE_INIT", null);
            }
        });

        // Both rows are built and wired above but hidden here, so their click handlers run only if
        // something makes these views visible again.
        debugMode.setVisibility(View.GONE);
        logout.setVisibility(View.GONE);


        // Paired with the unregister in onPageDestroy; from here on upload results reach
        // onUploadPersonalInfoFinished.
        PersonalInfoManager.getInst().registerUploadCallback(this);

        return v;
    }


    /**
     * Assigns the header view fields, applies the pre-KitKat padding adjustment and makes the area
     * beside the avatar open the personal-info screen.
     */
    private void initUserInfoView(View v) {
        View personLayout = v.findViewById(R.id.person_layout);
        View personLayout_except_avatar = v.findViewById(R.id.person_layout_except_avatar);

        TextView moreTextView = (TextView) v.findViewById(R.id.more_icon);
        moreTextView.setTypeface(TouchPalTypeface.ICON1);

        mAddPhoto = (CircleImageView) v.findViewById(R.id.add_photo);
        mPhoneNumber = (TextView) v.findViewById(R.id.phone_number);
        mNickname = (TextView) v.findViewById(R.id.nickname);
        mSticker =(ImageView) v.findViewById(R.id.customavatar_sticker);

        // 针对4.4以下的系统，topbar需要特殊处理
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            int dim = DimentionUtil.getDimen(R.dimen.me_header_margin_top_under_19);
            personLayout.setPadding(0, dim, 0, 0);
            // Takes the added top padding out of the declared height, e.g. a height of 200 with a
            // dim of 20 gives padding 20 and height 180.
            personLayout.getLayoutParams().height -= dim;
        }

        // Only the area outside the avatar opens personal info; avatar clicks are handled
        // separately in initHeaderContent.
        personLayout_except_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(mActivity, PersonalInfoActivity.class);
                mActivity.startActivity(intent);
                UsageUtils.record("/UI/PAGE_ME/", "BUTTON_PERSON_INFO", "CLICK");
            }
        });
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    protected void onPageIn() {
        TLog.d(TAG, "onPageIn");
        initHeaderContent();
        UsageUtils.record("/UI/TAB_PAGE/", "PAGE_ME", "SHOW");
    }

    @Override
    protected void onPageResume() {
        TLog.d(TAG, "onPageResume");
        initHeaderContent();
        if(PrefUtil.getKeyBoolean("paopao_enable", true)){
            mPaopaoView.setFlagText(mActivity.getString(R.string.chat_panel_hang_up_group));
        } else {
            mPaopaoView.setFlagText(mActivity.getString(R.string.chat_panel_hang_up_group_disabled));
        }
    }

    @Override
    protected void onPagePause() {
        TLog.d(TAG, "onPagePause");
    }

    @Override
    protected void onPageOut() {
        TLog.d(TAG, "onPageOut");
    }

    @Override
    protected void onPageDestroy() {
        TLog.d(TAG, "onPageDestroy");
        PersonalInfoManager.getInst().unregisterUploadCallback(this);
    }

    /**
     * Refreshes the header from current data; it is called on page in, on resume and after a
     * successful upload, so it must tolerate running many times.
     */
    public void initHeaderContent() {
        String userName = PersonalInfoManager.getInst().getNickname();
        // An empty or null nickname falls back to the default nickname string.
        if (TextUtils.isEmpty(userName)) {
            userName = mActivity.getResources().getString(R.string.user_info_default_nickname_string);
        }

        mNickname.setText(userName);
        // Reads the stored account number (empty if unset), normalises it, then formats it for
        // display.
        mPhoneNumber.setText(FormatterUtil.formatPhoneNumber(PhoneNumberUtil.getCleanedNormalized(PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "")), true));

        String url = PersonalInfoManager.getInst().getAvatarInfo();

        int avatarType = PersonalInfoUtils.getHostAvatarType();
        // Unset and system avatars show the sticker overlay, and unset uses the bundled default
        // image; customized avatars hide the sticker and load the url. Any other type leaves the
        // views unchanged.
        switch (avatarType) {
            case PersonalInfoUtils.AVATAR_TYPE_NOT_SET:
                mSticker.setVisibility(View.VISIBLE);
                AvatarLoadUtils.loadAvatar(mActivity, R.drawable.default_avatar, mAddPhoto);
                break;
            case PersonalInfoUtils.AVATAR_TYPE_SYSTEM:
                mSticker.setVisibility(View.VISIBLE);
                AvatarLoadUtils.loadAvatar(mActivity, url, mAddPhoto);
                break;
            case PersonalInfoUtils.AVATAR_TYPE_CUSTOMIZED: {
                mSticker.setVisibility(View.GONE);
                AvatarLoadUtils.loadAvatar(mActivity, url, mAddPhoto);
            }
            break;
            default:
                break;
        }

        // Reassigned on every refresh; the listener checks the avatar type at click time, so it
        // always reflects the current type.
        mAddPhoto.setOnClickListener(mToChooseAvatarListener);

    }

    private View.OnClickListener mToLargeAvatarListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Intent intent = new Intent(mActivity, LargeAvatarActivity.class);
            mActivity.startActivity(intent);
        }
    };

    private View.OnClickListener mToChooseAvatarListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // A customized avatar opens the enlarged view; any other type opens the choose-avatar
            // dialog. The click is recorded in both cases.
            if (PersonalInfoUtils.getHostAvatarType() == PersonalInfoUtils.AVATAR_TYPE_CUSTOMIZED) {
                Intent intent = new Intent(mActivity, LargeAvatarActivity.class);
                mActivity.startActivity(intent);
            } else {
                PersonalInfoUtils.showChooseAvatarDialog(mActivity);
            }
            UsageUtils.record("/UI/PAGE_ME/", "BUTTON_SETUP_AVATAR", "CLICK");
        }
    };

    /**
     * One listener for every setting row; it dispatches on the clicked view's id and ignores ids
     * it does not handle.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Intent intent = null;
            switch (v.getId()) {
                case R.id.voice_emoticon:
                    intent = new Intent(mActivity, DownloadVoiceEmoticonShowActivity.class);
                    mActivity.startActivity(intent);
                    UsageUtils.record("/UI/PAGE_ME/", "BUTTON_VOICE_EMOTION", "CLICK");
                    break;
                case R.id.preference_setting:
                    intent = new Intent(mActivity, PreferenceSettingActivity.class);
                    mActivity.startActivity(intent);
                    UsageUtils.record("/UI/PAGE_ME/", "BUTTON_SETTINGS", "CLICK");
                    break;
                case R.id.permission_setting:
                    // The dedicated guide is used only when all three checks pass (a
                    // case-insensitive maker match, a case-insensitive model pattern and an
                    // installed system package); otherwise the generic permission guide opens.
                    if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)
                            && Build.MODEL.matches("(?i).*SM-G920.*")
                            && PackageUtil.isPackageInstalled("com.samsung.android.sm"))
                    {
                        intent = new Intent(mActivity, SamSungS6PermissionGuide.class);
                    }
                    else
                    {
                        intent = new Intent(mActivity, PermissionGuideAcitivity.class);
                    }
                    // Both guides get the same extra and NEW_TASK flag, set after either branch
                    // has chosen the target class.
                    intent.putExtra("can_close", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                    UsageUtils.record("/UI/PAGE_ME/", "BUTTON_PERMISSION", "CLICK");
                    break;

                case R.id.switch_debug_mode:
                    // Clicking the row forwards to the checkbox; performClick toggles it and fires
                    // the checked-change listener set in inflateBodyView, and the null check skips
                    // a row that has no checkbox.
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.debug_mode_switch);
                    if (checkBox != null) {
                        checkBox.performClick();
                    }
                    break;

                case R.id.share_setting:
                    ShareUtil.showInviteShareDialog(mActivity, null, true, null, "PAGE_ME_SHARE_TO_FRIEND");
                    break;

                case R.id.ring_setting:
                    UsageUtils.record("/UI/CUSTOM_RING/", "PAGE_ME_ENTER", "CLICK");
                    Intent intentRing = new Intent(mActivity, CustomRingFriendActivity.class);
                    mActivity.startActivity(intentRing);
                    break;

                case R.id.logout_setting:
                    // Clears login state, opens the login screen and finishes the host activity,
                    // so Back does not return to this page.
                    LoginUtil.logoutClean(mActivity);
                    Intent it = new Intent(mActivity, LoginActivity.class);
                    mActivity.startActivity(it);
                    mActivity.finish();
                    break;
                case R.id.switch_paopao_enable:
                    intent = new Intent(mActivity, FloatGuideActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                    break;
                case R.id.sending_email:
                    intent = new Intent(mActivity, BugReportActivity.class);
                    mActivity.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onUploadPersonalInfoStart(int taskType) {
        TLog.d(TAG, String.format("onUploadPersonalInfoStart: taskType=[%d]", taskType));
    }

    @Override
    public void onUploadPersonalInfoFinished(int taskType, int errorCode, String result) {
        // Logs the start of an upload for the given task type.
        TLog.d(TAG, "onUploadPersonalInfoFinished: taskType=[%d], errorCode=[%d], result=[%s]", taskType,
                errorCode, result);

        // Every result is passed to the shared handler first; only code 200 then refreshes the
        // header with the updated nickname and avatar.
        PersonalInfoUtils.handlePersonalInfoUploadResult(mActivity, taskType, errorCode);

        if (errorCode == 200) {
            initHeaderContent();
        }
    }

}
