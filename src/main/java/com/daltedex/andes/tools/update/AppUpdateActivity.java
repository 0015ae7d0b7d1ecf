/*
 * Shows an update dialog, taking update data from an intent extra or else from a JSON string
 * stored in preferences. Before any views are built, exitWeakUpdate uses preference counters to
 * decide whether a weak update should be suppressed. When shown, the layout gets a random title
 * image, a description, a close control and an update button, plus change-log lines parsed from
 * the content JSON. The update button either installs an APK that is already present or starts a
 * download through the shared AppUpdaterNew instance. Download callbacks are posted to mHander,
 * which switches the screen between the progress bar and the button.
 */
package com.daltedex.andes.tools.update;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltedex.andes.model.basic.AppUpdateData;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateActivity extends TPBaseActivity {
    /**
     * Intent extra keys: force upgrades the type to forced, show_weak_update lets a weak dialog
     * pass the daily cap, update_data carries a parcelled AppUpdateData, and show_type tells where
     * the screen was opened from.
     */
    public static final String EXTRA_FORCE = "force";
    public static final String EXTRA_SHOW_WEAK_UPDATE = "show_weak_update";
    public static final String EXTRA_UPDATE_DATA = "update_data";
    public static final String EXTRA_SHOW_TYPE = "show_type";
    /**
     * Values for EXTRA_SHOW_TYPE; SHOWTYPE_UNKNOW is the default when the extra is absent.
     */
    public static final int SHOWTYPE_STARTUP = 1;
    public static final int SHOWTYPE_SETTING = 2;
    public static final int SHOWTYPE_UNKNOW = 3;

    private final String TAG = AppUpdateActivity.class.getSimpleName();
    /**
     * The most times a weak-update dialog may appear within one 24-hour window unless
     * EXTRA_SHOW_WEAK_UPDATE is set.
     */
    private final int MAX_WEAK_DIALOG_TIMES = 3;

    /**
     * Five title images; initTitleView picks one at random with an index from 0 to 4.
     */
    private final int[] mTitleResIds = new int[]{
            R.drawable.app_update_title_1,
            R.drawable.app_update_title_2,
            R.drawable.app_update_title_3,
            R.drawable.app_update_title_4,
            R.drawable.app_update_title_5};

    private AppUpdateData mUpdateData;
    private LinearLayout mContainer;
    private AppUpdaterNew mAppUpdater;
    private Handler mHander;
    private TextView mUpdateView;
    private ProgressBar mProcessView;
    /**
     * Becomes true once a download has been started from the button or found running in onResume;
     * it decides what the close button does.
     */
    private boolean mClickDowload;
    private boolean mShowWeakUpdate;
    private int mShowType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.d(TAG, "onCreate");

        // Missing show type falls back to SHOWTYPE_UNKNOW, so only an explicit SHOWTYPE_SETTING
        // bypasses weak-update suppression.
        mShowType = getIntent().getIntExtra(EXTRA_SHOW_TYPE, SHOWTYPE_UNKNOW);
        mUpdateData = getIntent().getParcelableExtra(EXTRA_UPDATE_DATA);
        mShowWeakUpdate = getIntent().getBooleanExtra(EXTRA_SHOW_WEAK_UPDATE, false);
        // The stored JSON is used only if no AppUpdateData arrived in the intent.
        String updateInfo = PrefUtil.getKeyString("app_updater_info_manual", null);
        // These four flags are set on every creation, even when the screen then finishes without
        // showing anything.
        PrefUtil.setKey("app_updater_setting_manual_new", true);
        PrefUtil.setKey("need_update_super_dialer_container", true);
        PrefUtil.setKey("app_updater_menu", true);
        PrefUtil.setKey("app_updater_setting", true);

        // With neither source of data there is nothing to show, so the dialog type is cleared and
        // the activity finishes.
        if (updateInfo == null && mUpdateData == null) {
            clearUpdateInfo();
            return;
        }
        initUpdateData(updateInfo);
        mHander = new Handler();
        // exitWeakUpdate is called before the show-type check, so its preference updates happen
        // for every show type; a settings launch still builds the dialog.
        if (mUpdateData != null && (!exitWeakUpdate() || mShowType == SHOWTYPE_SETTING)) {
            TLog.d(TAG, "onCreate show Dilaog = " + mUpdateData.updateType);
            // The shared updater gets this activity as its context before any view calls into it.
            mAppUpdater = AppUpdaterNew.getInst();
            mAppUpdater.setConext(this);
            View rootView = SkinManager.getInst().inflate(this, R.layout.scr_update);
            setContentView(rootView);
            initTitleView();
            initCloseView();
            initDescView();
            initUpdateView();
            mContainer = (LinearLayout) findViewById(R.id.container);
            createContentView(mContainer, mUpdateData.content);
        } else {
            TLog.d(TAG, "onCreate show Dilaog exit......");
        }
    }

    /**
     * Removes the stored dialog type, turns off the weak-can-show flag, then closes the screen.
     */
    private void clearUpdateInfo() {
        PrefUtil.deleteKey("app_update_dialog_type");
        PrefUtil.setKey("app_dialog_weak_can_show", false);
        finish();
    }

    /**
     * The activity is finished first in both branches. For a forced update, default back handling
     * is replaced by a broadcast carrying the finish-activity command.
     */
    @Override
    public void onBackPressed() {
        finish();

        if (mUpdateData != null && mUpdateData.updateType == AppUpdaterNew.UPDATE_FORCE) {
            Intent i = new Intent();
            i.setAction("com.daltedex.andes.tools.tpbaseactivity.action_activity_command");
            i.putExtra("action_command", "command_finish_activity");
            TLog.d(TAG, "broadcastFinishAllActivityCommand");
            sendBroadcast(i);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * mAppUpdater is null when no dialog was built. If a download is already running, the progress
     * view is restored and the callback is registered again so the bar keeps updating.
     */
    @Override
    protected void onResume() {
        super.onResume();

        TLog.d(TAG, "onResume");
        if (mAppUpdater == null) {
            return;
        }
        if (mAppUpdater.isDownloading()) {
            mProcessView.setVisibility(View.VISIBLE);
            mProcessView.setProgress(mAppUpdater.downloadProcess());
            mUpdateView.setVisibility(View.INVISIBLE);
            TLog.d(TAG, "onResume set callback.....");
            mClickDowload = true;
            mAppUpdater.setDownLoadCallback(callback);
        }
    }

    /**
     * 弱更新时判断本次是否不再展示弹窗，返回true表示不展示
     */
    private boolean exitWeakUpdate() {

        // Weak update from startup: the activity finishes, the can-show flag is set and the dialog
        // is suppressed. Otherwise the count applies. With count 3 inside the window and no
        // override, it is suppressed and the count stays 3. With the override it is shown and the
        // count becomes 4. With the stored time still 0, the gap exceeds 24h, so the time is
        // stamped and the count reset to 1.
        if (mUpdateData.updateType == AppUpdaterNew.UPDATE_WEAK) {
            if (mShowType == SHOWTYPE_STARTUP) {
                finish();
                PrefUtil.setKey("app_dialog_weak_can_show", true);
                return true;
            }
            int times = PrefUtil.getKeyInt("update_dialog_appear_count", 0);
            long inter = System.currentTimeMillis() - PrefUtil.getKeyLong("update_dialog_appear_time", 0); //86400000ms = 24h
            TLog.d(TAG, "exitWeakUpdate = " + times + ",inter=" + inter);
            if (inter < 86400000) {
                if (!mShowWeakUpdate) {
                    if (times >= MAX_WEAK_DIALOG_TIMES) {
                        finish();
                        return true;
                    } else if (times == 0) {
                        PrefUtil.setKey("update_dialog_appear_time", System.currentTimeMillis());
                    }
                }
                // Every dialog that is not suppressed inside the window raises the count by one.
                PrefUtil.setKey("update_dialog_appear_count", times + 1);
            } else {
                PrefUtil.setKey("update_dialog_appear_time", System.currentTimeMillis());
                PrefUtil.setKey("update_dialog_appear_count", 1);
            }
        } else {
            // Non-weak updates always show and clear the weak-can-show flag.
            PrefUtil.setKey("app_dialog_weak_can_show", false);
        }
        return false;
    }

    private void initTitleView() {
        int i = new Random().nextInt(5);
        ImageView tmp = (ImageView) findViewById(R.id.title);
        tmp.setImageResource(mTitleResIds[i]);
    }

    private void initUpdateView() {
        mUpdateView = (TextView) findViewById(R.id.update);
        mUpdateView.setOnClickListener(mClickListener);
        mProcessView = (ProgressBar) findViewById(R.id.process);
        // If an APK is already present, the button text switches to the install wording.
        if (AppUpdaterNew.getInst().extisApk()) {
            mUpdateView.setText(getString(R.string.update_download_apk_extis));
        }
    }

    private void initDescView() {
        TextView tx = (TextView) findViewById(R.id.desc);
        if (AppUpdaterNew.getInst().extisApk()) {
            tx.setText(getString(R.string.update_download_apk_extis_desc));
        } else {
            // Otherwise the download size from the update data is formatted into the description.
            tx.setText(String.format(getString(R.string.update_download_apk_desc), mUpdateData.size));
        }
    }

    private void initCloseView() {
        TextView tmp = (TextView) findViewById(R.id.close);
        tmp.setTypeface(TouchPalTypeface.ICON1);
        tmp.setText("4");
        tmp.setOnClickListener(mClickListener);
        // A forced update hides the close control, so the user cannot dismiss the dialog this way.
        tmp.setVisibility(mUpdateData.updateType == AppUpdaterNew.UPDATE_FORCE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Parcelled data takes priority; the stored JSON is parsed only when none arrived, and a parse
     * error is ignored. EXTRA_FORCE then overrides the type, and the final type is saved to
     * preferences.
     */
    private void initUpdateData(String updateInfo) {
        if (mUpdateData == null) {
            try {
                TLog.d(TAG, "initUpdateData = " + updateInfo);
                JSONObject obj = new JSONObject(updateInfo);
                if (obj != null) {
                    mUpdateData = new AppUpdateData(obj);
                }
            } catch (JSONException e) {
            }
        }
        if (getIntent().getBooleanExtra(EXTRA_FORCE, false)) {
            mUpdateData.updateType = AppUpdaterNew.UPDATE_FORCE;
        }
        PrefUtil.setKey("app_update_dialog_type", mUpdateData.updateType);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            // The click is passed to the instrumentation agent before the handling below.
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.close:
                    // Closing during an unfinished download shows a warning toast but still
                    // finishes. Closing before any download, with no APK present, hands the URL to
                    // the updater's background Wi-Fi download.
                    if (mClickDowload && !mAppUpdater.isDownloaded()) {
                        VdsAgent.showToast(Toast.makeText(AppUpdateActivity.this, R.string.download_apk_close_tips, Toast.LENGTH_LONG));
                    } else if (!mClickDowload && !mAppUpdater.extisApk()) {
                        mAppUpdater.setBackgroundWifiDownload(mUpdateData.url);
                    }
                    finish();
                    break;
                case R.id.update:
                    // Tapping update resets the weak-dialog count, so the cap starts over.
                    PrefUtil.deleteKey("update_dialog_appear_count");
                    if (AppUpdaterNew.getInst().extisApk()) {
                        mAppUpdater.installApk(AppUpdateActivity.this);
                    } else {
                        TLog.d(TAG, "onClick update ......");
                        mClickDowload = true;
                        // The background URL is cleared before the foreground download starts,
                        // with callback receiving progress.
                        mAppUpdater.setBackgroundWifiDownload(null);
                        mAppUpdater.download(mUpdateData.url, false, callback);
                    }
                    break;
            }

        }
    };

    /**
     * Each key of the content object begins with a digit giving its 1-based display position; one
     * trailing "*" is removed and the line reads "key  value". Example: {"2 Speed*":"up","1
     * Fix":"crash"} yields "1 Fix  crash" then "2 Speed  up".
     */
    @SuppressLint("UseSparseArrays")
    private void createContentView(LinearLayout contentView, String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject cell = new JSONObject(content);
            Iterator<String> it = cell.keys();
            TextView tv;
            HashMap<Integer, TextView> map = new HashMap<Integer, TextView>();
            while (it.hasNext()) {
                tv = getContentTextView();
                String key = it.next();
                String value = cell.optString(key);
                String desc;
                if (key.endsWith("*")) {
                    desc = String.format("%s  %s", key.substring(0, key.length() - 1), value).toString();
                } else {
                    desc = String.format("%s  %s", key, value).toString();
                }
                // The first character of the key, minus one, becomes the map index, so keys
                // sharing a leading digit overwrite each other.
                int index = Integer.valueOf(key.substring(0, 1)) - 1;
                tv.setText(desc);
                map.put(index, tv);
            }

            // Views are added by ascending index, which is why the map is filled first and then
            // walked.
            for (int i = 0; i < map.size(); i++) {
                contentView.addView(map.get(i), LayoutParaUtil.wrapVertical());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one multi-line change-log line in white text, with a pixel size taken from a
     * dimension and line spacing of 1.4.
     */
    private TextView getContentTextView() {
        TextView tv = new TextView(this);
        tv.setLayoutParams(LayoutParaUtil.wrapVertical());
        tv.setSingleLine(false);
        tv.setTextColor(SkinManager.getInst().getColor(R.color.white));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_6));
        tv.setLineSpacing(0, 1.4f);
        return tv;
    }

    /**
     * Each event is posted to mHander, so view changes run on the thread that created it in
     * onCreate.
     */
    private AppUpdaterNew.UpdateCallback callback = new AppUpdaterNew.UpdateCallback() {
        @Override
        public void onDownloadSuccess() {
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    setDownloadStatus(true);
                }
            });
        }

        @Override
        public void onDownloadStart() {
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    // The bar starts at the updater's current progress rather than zero.
                    mProcessView.setProgress(mAppUpdater.downloadProcess());
                    mProcessView.setVisibility(View.VISIBLE);
                    mUpdateView.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void onDownloadProgress(final int progress) {
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    mProcessView.setProgress(progress);
                }
            });
        }

        @Override
        public void onDownloadFailed() {
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    setDownloadStatus(false);
                }
            });
        }

        @Override
        public void onDownloadCanceled() {
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    setDownloadStatus(false);
                }
            });
        }

    };

    /**
     * Success closes the screen. Failure and cancel hide and reset the bar, show the update button
     * again so a retry is possible, and show a failure toast.
     */
    private void setDownloadStatus(boolean success) {
        if (success) {
            finish();
        } else {
            mProcessView.setVisibility(View.INVISIBLE);
            mProcessView.setProgress(0);
            mUpdateView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getString(R.string.download_failed_message), false, AppUpdateActivity.this);
        }
    }

    /**
     * Missing keys leave the int fields at 0 and the String fields empty, because of optInt and
     * optString.
     */
    class UpdateInfo {
        public int version;
        public String type;
        public String title;
        public String date;
        public String url;
        public String content;
        public int updateType;
        public String size;

        public UpdateInfo(JSONObject obj) {
            version = obj.optInt("version");
            type = obj.optString("type");
            title = obj.optString("title");
            date = obj.optString("date");
            url = obj.optString("url");
            content = obj.optString("content");
            updateType = obj.optInt("update_type");
            size = obj.optString("size");
        }
    }
}
