/*
 * Builds a settings page of SettingItemCell rows, all routed through one shared click listener
 * that switches on the view id. Clicks open sub-settings activities, start an update check, or
 * copy contact details to the clipboard. onCreate fills the rows, and onResume refreshes the
 * volume-mode row from the stored preference so a change made in the sub-screen shows on return. A
 * touch listener on the head bar counts quick taps and shows the channel code after five, keeping
 * its state in two fields between touch events.
 */
package com.daltedex.andes.ui.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.update.AppUpdaterNew;
import com.daltedex.andes.ui.activity.setting.BlackListMemberActivity;
import com.daltedex.andes.ui.activity.setting.LongPressVolumeActivity;
import com.daltedex.andes.ui.activity.setting.NewMessageSettingActivity;
import com.daltedex.andes.ui.widgets.SettingItemCell;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ChannelCodeUtils;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;

public class PreferenceSettingActivity extends TPBaseActivity {
    /**
     * Maximum gap in milliseconds between one touch-down and the next for the taps to keep
     * counting toward the channel-code toast.
     */
    private static final int QUICK_CLICK_INTERVAL_THRESHOLD = 1000;

    /**
     * Assigned in initViewData during onCreate, which runs before onResume reads it.
     */
    SettingItemCell mSoundView;

    /**
     * Shared by the head bar back control and every row; an id not listed in the switch does
     * nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.switch_volumn_mode:
                    Intent intent = new Intent(PreferenceSettingActivity.this,
                            LongPressVolumeActivity.class);
                    startActivity(intent);
                    break;
                case R.id.notification_setting:
                    Intent notificationSettingIntent = new Intent(PreferenceSettingActivity.this,
                            NewMessageSettingActivity.class);
                    startActivity(notificationSettingIntent);
                    break;
                case R.id.black_list_member:
                    Intent blackListMemberIntent = new Intent(PreferenceSettingActivity.this,
                            BlackListMemberActivity.class);
                    startActivity(blackListMemberIntent);
                    break;

                case R.id.update_setting:
                    AppUpdaterNew.getInst().preCheck(PreferenceSettingActivity.this);
                    UsageUtils.record("/UI/PAGE_ME/", "BUTTON_UPGRADE_APP", "CLICK");
                    break;

                case R.id.contact_us_item:
                    //copy info to clipboard
                    setClipboard(PreferenceSettingActivity.this, getString(R.string.contact_us_qq));
                    ToastUtil.forceToShowToast(getString(R.string.copied_to_clipboard), 30);
                    break;
            }
        }
    };

    /**
     * Tap count and time of the last touch-down; they are read and written only by the head bar
     * touch listener, which runs on the UI thread.
     */
    private int mTouchCount = 0;
    private long mPrevTouchDownTimestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SkinManager.getInst().inflate(this, R.layout.setting_layout));
        ScreenSizeUtil.initStatusBarBackground(this);
        initViewData();
        setupChannelCodeTeller();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The volumn_mode preference defaults to true when never stored, so a fresh install shows
        // the enabled text.
        if (PrefUtil.getKeyBoolean("volumn_mode", true)) {
            mSoundView.setFlagText(getString(R.string.chat_panel_hang_up_group));
        } else {
            mSoundView.setFlagText(getString(R.string.chat_panel_hang_up_group_disabled));
        }
    }

    private void initViewData() {
        AndesNormalHeadBar headbar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headbar.setBackClickListener(mClickListener);
        headbar.setTitle(getString(R.string.preference_setting));

        // These two rows exist in the shared layout but are hidden on this page.
        findViewById(R.id.input_gain_setting).setVisibility(View.GONE);
        findViewById(R.id.audio_mode_setting).setVisibility(View.GONE);

        SettingItemCell notificationSetting = (SettingItemCell) findViewById(R.id.notification_setting);
        notificationSetting.setOnClickListener(mClickListener);
        notificationSetting.setMainText(getString(R.string.notification_setting));

        SettingItemCell blackListMember = (SettingItemCell) findViewById(R.id.black_list_member);
        blackListMember.setOnClickListener(mClickListener);
        blackListMember.setMainText(getString(R.string.black_list_member_setting));

        SettingItemCell update = (SettingItemCell) findViewById(R.id.update_setting);
        update.setOnClickListener(mClickListener);
        update.setMainText(getString(R.string.update_setting));
        // With version name 2.1 the text is formatted with V2.1. When a build timestamp is
        // present, the version code and timestamp are appended, so code 210 and timestamp T add "
        // (210 T)".
        String updateInfo = getString(R.string.version_info, "V" + TPApplication.getCurVersionName());
        String buildTime = TPApplication.getAppBuildTimestamp();
        if (!TextUtils.isEmpty(buildTime)) {
            updateInfo += (" (" + TPApplication.getCurVersionCode() + " " + buildTime + ")");
        }
        update.setAttrText(updateInfo);
        update.setAllowVisibility(View.GONE);

        SettingItemCell contactUsItem = (SettingItemCell) findViewById(R.id.contact_us_item);
        contactUsItem.setOnClickListener(mClickListener);
        contactUsItem.setMainText(getString(R.string.contact_us_title));
        // Shows the same contact string that a click on this row copies to the clipboard.
        contactUsItem.setAttrText(getString(R.string.contact_us_details, getString(R.string.contact_us_qq)));
        contactUsItem.setAllowVisibility(View.GONE);

        mSoundView = (SettingItemCell) findViewById(R.id.switch_volumn_mode);
        mSoundView.setOnClickListener(mClickListener);
        mSoundView.setMainText(getString(R.string.switch_volumn_maintext));
        mSoundView.setAttrText(getString(R.string.switch_volumn_mode));
    }

    @SuppressWarnings("deprecation")
    private void setClipboard(Context context, String text) {
        // Below Honeycomb only the older text ClipboardManager is available and takes plain text;
        // newer releases wrap the text in a ClipData labelled Copied Text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    private void setupChannelCodeTeller() {
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        // Without a head bar no listener is attached, so the channel code cannot be revealed.
        if (headBar != null) {
            headBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    long currentTimestamp = System.currentTimeMillis();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A touch-down more than one second after the previous one starts a new
                        // sequence. The first touch always resets, because the stored time starts
                        // at 0.
                        if (currentTimestamp - mPrevTouchDownTimestamp > QUICK_CLICK_INTERVAL_THRESHOLD) {
                            mTouchCount = 0;
                        }

                        mPrevTouchDownTimestamp = currentTimestamp;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Counting on release or cancel adds one per gesture. Five taps, each
                        // starting under 1000 ms after the previous touch-down, reach 5 on the
                        // fifth release.
                        mTouchCount += 1;

                        if (mTouchCount >= 5) {
                            ToastUtil.forceToShowToast(ChannelCodeUtils.getChannelCode(PreferenceSettingActivity.this), 40);

                            // Setting the stored time back to 0 makes the next touch-down begin a
                            // fresh count.
                            mTouchCount = 0;
                            mPrevTouchDownTimestamp = 0;
                        }
                    }

                    // Returning true claims the gesture, so the head bar keeps delivering the UP
                    // or CANCEL event that completes each counted tap.
                    return true;
                }
            });
        }
    }
}
