/*
 * Shows the user's avatar full width, with a head bar action to replace it. onCreate sizes the
 * image as a square and registers for personal-info upload callbacks, which onDestroy releases.
 * onResume and each successful upload reload the image from PersonalInfoManager. The action opens
 * the avatar chooser, whose camera, album and crop results come back through onActivityResult and
 * are handed to PersonalInfoUtils.
 */
package com.daltedex.andes.ui.activity.personalinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.actionmanager.personalinfo.IPersonalInfoUploadCallback;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUploadTask;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Large Avatar Activity
 */
public class LargeAvatarActivity extends TPBaseActivity implements IPersonalInfoUploadCallback {
    private static final String TAG = "LargeAvatarActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.d(TAG, "onCreate");
        setContentView(R.layout.activity_user_info_avatar_large);
        ScreenSizeUtil.initStatusBarBackground(this);
        initHeadView();
        ImageView largeAvatar = (ImageView) findViewById(R.id.avatar_large);
        if (largeAvatar != null) {
            // The cast assumes the image sits directly inside a RelativeLayout; any other parent
            // would make this line throw ClassCastException.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) largeAvatar.getLayoutParams();
            // Width and height both take the screen width, so the avatar is a square as wide as
            // the screen, e.g. 1080 x 1080 pixels on a 1080-pixel-wide display.
            lp.width = ScreenSizeUtil.getScreenSize().widthPixels;
            lp.height = ScreenSizeUtil.getScreenSize().widthPixels;
            largeAvatar.setLayoutParams(lp);
        }

        // Registration lasts until onDestroy, so uploads that finish while the activity is in the
        // background still refresh the image.
        PersonalInfoManager.getInst().registerUploadCallback(this);
    }

    private void initHeadView(){
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headBar.setTitle(getString(R.string.user_info_avatar_large_string));
        headBar.setBackIcon("1");
        headBar.setBackClickListener(new View.OnClickListener(){
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                LargeAvatarActivity.this.finish();
            }
        });
        headBar.setActionText(getString(R.string.user_info_change_avatar));
        headBar.setActionEnable(true);
        headBar.setActionClickListener(new View.OnClickListener(){
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The chooser is started with this activity as its context, so its results arrive
                // in this class's onActivityResult below.
                PersonalInfoUtils.showChooseAvatarDialog(LargeAvatarActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TLog.d(TAG, "onResume");
        // Reloading on every resume picks up an avatar that was changed while this screen was
        // hidden.
        setupContentView();
    }

    private void setupContentView() {
        ImageView largeAvatar = (ImageView) findViewById(R.id.avatar_large);
        if (largeAvatar != null) {
            AvatarLoadUtils.loadAvatar(this, PersonalInfoManager.getInst().getAvatarInfo(), largeAvatar);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TLog.d(TAG, "onDestroy");
        PersonalInfoManager.getInst().unregisterUploadCallback(this);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the capture, album and crop request codes are forwarded, each with identical
        // arguments; any other request code is ignored.
        switch (requestCode){
            case PersonalInfoUtils.REQUEST_CODE_CAPTURE:
            {
                PersonalInfoUtils.handleActivityResult(this, requestCode, resultCode, data);
            }
            break;
            case PersonalInfoUtils.REQUEST_CODE_ALBUM:
            {
                PersonalInfoUtils.handleActivityResult(this, requestCode, resultCode, data);
            }
            break;
            case PersonalInfoUtils.REQUEST_CODE_CROP:
            {
                PersonalInfoUtils.handleActivityResult(this, requestCode, resultCode, data);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onUploadPersonalInfoStart(int taskType) {

    }

    @Override
    public void onUploadPersonalInfoFinished(int taskType, int errorCode, String result) {
        TLog.d(TAG, "onUploadPersonalInfoFinished: taskType=[%d], errorCode=[%d], result=[%s]",
                taskType, errorCode, result);
        // Only a successful upload reloads the image; a failure is logged and leaves the current
        // picture in place.
        if (errorCode == PersonalInfoUploadTask.ERROR_CODE_SUCCESS) {
            setupContentView();
        }
    }
}
