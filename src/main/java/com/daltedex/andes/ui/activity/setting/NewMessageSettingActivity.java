/*
 * Settings screen for message and call alerts: three rows toggle new-message sound, new-message
 * vibration and incoming vibration, and two seek bars pick a beep volume and a vibration level,
 * all stored through PrefUtil under string keys. onCreate inflates the skinned layout, then
 * initViewData loads each stored value into its view and attaches listeners, then
 * setupChannelCodeTeller hooks the head bar. Each seek bar shows twice the stored level and is
 * snapped to even steps while moving, and the level is saved only when the user lets go. Five
 * quick taps on the head bar show the channel code in a toast.
 */
package com.daltedex.andes.ui.activity.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.utils.ChannelCodeUtils;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class NewMessageSettingActivity extends TPBaseActivity {

    /**
     * Dispatches on view id: back closes the screen, switch_volumn_mode opens
     * LongPressVolumeActivity, and any other id does nothing. Only the head bar's back button is
     * given this listener here.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            // Reports the click to the GrowingIO agent before handling it, as the click handlers
            // in this file do.
            VdsAgent.onClick(this, view);
            switch (view.getId()){
                case R.id.back:
                    finish();
                    break;
                case R.id.switch_volumn_mode:
                    Intent intent = new Intent(NewMessageSettingActivity.this, LongPressVolumeActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener mNotificationSoundClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
        }
    };

    /**
     * Shared by both seek bars; onStopTrackingTouch tells them apart by view id.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Snaps to even progress so that progress / 2 is a whole level: 0–1 become 0, 2–3
            // become 2, 4 stays 4, and 5 or more become 6. For example, a drag to 5 lands on 6 and
            // is saved as level 3. The setProgress call fires this method again with the snapped
            // value, which maps to itself.
            if(progress < 2){
                seekBar.setProgress(0);
            }else if(progress < 4){
                seekBar.setProgress(2);
            }else if(progress < 5){
                seekBar.setProgress(4);
            }else{
                seekBar.setProgress(6);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        @Instrumented
        public void onStopTrackingTouch(SeekBar seekBar) {
            VdsAgent.onStopTrackingTouch(this, seekBar);
            // Runs once the finger lifts, so dragging writes nothing; the preference and the
            // preview are touched only when the level really changed.
            switch (seekBar.getId()){
                case R.id.bibi_seekbar:
                    // Progress is twice the level, so the snapped values 0, 2, 4 and 6 give levels
                    // 0, 1, 2 and 3.
                    int bibiVolume = seekBar.getProgress() / 2;
                    // Compares with the stored level, falling back to the resource default; if
                    // they are equal, nothing is saved and no beep plays.
                    if(bibiVolume != PrefUtil.getKeyIntRes("bibi_volume", R.integer.pref_bibi_volumn_default)){
                        PrefUtil.setKey("bibi_volume", bibiVolume);
                        // Plays a beep so the user hears the new volume.
                        StateEngine.getInst().getBeepSoundPlayer().playBiBi();
                    }
                    break;
                case R.id.vibrate_setting_seekbar:
                    int vibrate = seekBar.getProgress() / 2;
                    if(vibrate != PrefUtil.getKeyIntRes("vibrate_setting", R.integer.pref_vibrate_default)){
                        PrefUtil.setKey("vibrate_setting", vibrate);
                        // Vibrates once with the RING_SAMPLE pattern as a preview of the new
                        // level.
                        VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.RING_SAMPLE);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViewData and setupChannelCodeTeller look up their
        // views by id.
        setContentView(SkinManager.getInst().inflate(this, R.layout.notification_setting_layout));

        ScreenSizeUtil.initStatusBarBackground(this);

        initViewData();

        setupChannelCodeTeller();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViewData(){
        AndesNormalHeadBar headbar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headbar.setBackClickListener(mClickListener);
        headbar.setTitle(getString(R.string.notification_setting));

        RelativeLayout enableNewMessageSound = (RelativeLayout) findViewById(R.id.new_message_sound);
        // Each toggle row keeps its on/off state in the checkbox view's selected flag; a tap flips
        // the flag and writes the new value under the row's key.
        final View enableNewMessageSoundCheckbox = findViewById(R.id.new_message_sound_checkbox);
        enableNewMessageSound.setOnClickListener(new View.OnClickListener(){
            @Override
            @Instrumented
            public void onClick(View view){
                VdsAgent.onClick(this, view);
                boolean isChecked = enableNewMessageSoundCheckbox.isSelected();
                enableNewMessageSoundCheckbox.setSelected(!isChecked);
                PrefUtil.setKey("enable_group_member_online_notification_sound", !isChecked);
            }
        });
        // The stored value, defaulting to true, is loaded after the listener is set; setSelected
        // does not fire the click listener, so loading writes nothing back.
        enableNewMessageSoundCheckbox.setSelected(PrefUtil.getKeyBoolean("enable_group_member_online_notification_sound",true));

        RelativeLayout enableNewMessageVibrate = (RelativeLayout) findViewById(R.id.new_message_vibrate);
        final View enableNewMessageVibrateCheckbox = findViewById(R.id.new_message_vibrate_checkbox);
        enableNewMessageVibrate.setOnClickListener(new View.OnClickListener(){
            @Override
            @Instrumented
            public void onClick(View view){
                VdsAgent.onClick(this, view);
                boolean isChecked = enableNewMessageVibrateCheckbox.isSelected();
                enableNewMessageVibrateCheckbox.setSelected(!isChecked);
                PrefUtil.setKey("enable_new_message_vibrate", !isChecked);
            }
        });
        enableNewMessageVibrateCheckbox.setSelected(PrefUtil.getKeyBoolean("enable_new_message_vibrate",true));

        RelativeLayout incomingVibrateSettings = (RelativeLayout) findViewById(R.id.incoming_vibrate_enable);
        final View incomingVibrateCheckbox = findViewById(R.id.incoming_vibrate_enable_checkbox);
        incomingVibrateSettings.setOnClickListener(new View.OnClickListener(){
            @Override
            @Instrumented
            public void onClick(View view){
                VdsAgent.onClick(this, view);
                boolean isChecked = incomingVibrateCheckbox.isSelected();
                incomingVibrateCheckbox.setSelected(!isChecked);
                PrefUtil.setKey("enable_incoming_vibrate", !isChecked);
            }
        });
        // The incoming-vibrate checkbox also gets its own listener that does the same flip, so a
        // tap on either the box or its row toggles the setting.
        incomingVibrateCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                boolean isChecked = incomingVibrateCheckbox.isSelected();
                incomingVibrateCheckbox.setSelected(!isChecked);
                PrefUtil.setKey("enable_incoming_vibrate", !isChecked);
            }
        });
        incomingVibrateCheckbox.setSelected(PrefUtil.getKeyBoolean("enable_incoming_vibrate",true));

        SeekBar bibiSeek = (SeekBar)findViewById(R.id.bibi_seekbar);
        // The bar shows twice the stored level, for example level 2 as progress 4.
        final int bibiProgress = PrefUtil.getKeyIntRes("bibi_volume", R.integer.pref_bibi_volumn_default) * 2;
        bibiSeek.setProgress(bibiProgress);
        // Progress is set before the listener is attached, so the initial value is not run through
        // the snapping code.
        bibiSeek.setOnSeekBarChangeListener(mSeekBarChangeListener);

        SeekBar vibrateSeek = (SeekBar)findViewById(R.id.vibrate_setting_seekbar);
        final int vibrate_progress = PrefUtil.getKeyIntRes("vibrate_setting", R.integer.pref_vibrate_default) * 2;
        vibrateSeek.setProgress(vibrate_progress);
        vibrateSeek.setOnSeekBarChangeListener(mSeekBarChangeListener);

        // The shared layout also holds input-gain and audio-mode rows, which this screen hides.
        findViewById(R.id.input_gain_setting).setVisibility(View.GONE);
        findViewById(R.id.audio_mode_setting).setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setClipboard(Context context, String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData
                    .newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    // Longest gap between touch-downs that still counts as quick tapping
    private static final int QUICK_CLICK_INTERVAL_THRESHOLD = 1000;

    /**
     * Time of the last touch-down in milliseconds from System.currentTimeMillis; 0 means there was
     * no recent tap.
     */
    private long mPrevTouchDownTimestamp = 0; // UNIX Timestamp

    /**
     * Number of taps finished by UP or CANCEL in the current quick series.
     */
    private int mTouchCount = 0;

    private void setupChannelCodeTeller() {
        final AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);

        // If the layout has no head bar, the channel-code tap is simply not set up.
        if (headBar == null) {
            return;
        }

        headBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long currentTimestamp = System.currentTimeMillis();
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    // A gap above 1000 ms starts a new series. For example, downs at 0, 800 and
                    // 1500 ms keep counting, while a down at 2600 ms drops the count to 0.
                    if (currentTimestamp - mPrevTouchDownTimestamp > QUICK_CLICK_INTERVAL_THRESHOLD) {
                        // Reset to invalid state if users are not quickly touching this view
                        mTouchCount = 0;
                    }

                    mPrevTouchDownTimestamp = currentTimestamp;
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL){
                    // CANCEL counts as a finished tap, just as UP does. Five taps, each within a
                    // second of the one before, show the toast on the fifth release.
                    mTouchCount++;
                    if (mTouchCount >= 5) {
                        ToastUtil.forceToShowToast(
                                ChannelCodeUtils.getChannelCode(
                                        NewMessageSettingActivity.this), 40);

                        // Reset the state
                        mTouchCount = 0;
                        // Clearing the timestamp as well makes the next tap start a fresh series,
                        // however soon it comes.
                        mPrevTouchDownTimestamp = 0;
                    }
                }
                // Returning true consumes every event, so the rest of the gesture after DOWN keeps
                // reaching this listener.
                return true;
            }
        });
    }
}
