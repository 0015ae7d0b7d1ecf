/*
 * Runs the screen where a user names a live show before going on air, with a live back-camera
 * preview behind the form. On create it reads any stored room id from preferences. If there is
 * none, only the start button is shown; otherwise the delete and continue buttons are shown and
 * the stored name is prefilled. Each button sends one request through the HTTP command executor,
 * and the callback updates the stored id and name, opens the live room for start and continue, and
 * closes this screen. The camera is opened in onResume and released in onPause, so it is held only
 * while the screen is in the foreground.
 */
package com.daltedex.andes.bibilive.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.daltedex.andes.bibilive.control.BiBiLiveHttpCommandExecutor;
import com.daltedex.andes.bibilive.ui.widgets.TPCameraPreview;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.TagView;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.video.views.VectorIconBasedButton;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class LiveSetupActivity extends Activity {


    private static final String TAG = "LiveSetupActivity";

    /**
     * Owned by this activity from open until stopPreviewAndFreeCamera; null whenever no camera is
     * held.
     */
    private Camera mCamera;

    private TagView mPrepareLiveTag;
    private VectorIconBasedButton mExitActivityButton;
    private EditText mLiveNameEditText;
    private FrameLayout mCameraBackground;
    private Button mStartLiveButton;
    private Button mDeleteLiveButton;
    private Button mContinueLiveButton;
    private View mUpdateCoverButton;
    private View mUploadCoverButton;
    private ImageView mCoverImage;
    /**
     * Room id read from preferences in onCreate; an empty string means no room exists yet, and it
     * is not refreshed while the screen is open.
     */
    private String mLiveRoomId;

    private BiBiLiveHttpCommandExecutor mHttpCommandExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_setup);

        // Must run before setupContent, which uses this id to choose which buttons to show and
        // whether to prefill the name.
        mLiveRoomId = PrefUtil.getKeyString("existing_live_room_id", "");
        setupContent();

        mHttpCommandExecutor = new BiBiLiveHttpCommandExecutor();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Binds the views and click handlers, and picks one of two button layouts from whether a
     * stored room id exists.
     */
    private void setupContent() {

        boolean isLiveRoomExist = !TextUtils.isEmpty(mLiveRoomId);


        mPrepareLiveTag = findViewById(R.id.prepare_live_tag);
        mPrepareLiveTag.setText(getResources().getString(R.string.prepare_live_show));

        mExitActivityButton = findViewById(R.id.exit_button);
        mExitActivityButton.setText(TouchPalTypeface.ICON1,"4");
        mExitActivityButton.setClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton buttonInstance) {
                LiveSetupActivity.this.finish();
            }
        });

        mLiveNameEditText = findViewById(R.id.live_name_edittext);
        // The stored name is copied in only when a room id also exists; the cursor is then placed
        // after its last character.
        if (isLiveRoomExist){
             String liveRoomName = PrefUtil.getKeyString(
                    "existing_live_room_name",
                    "");
            if (!TextUtils.isEmpty(liveRoomName)) {
                mLiveNameEditText.setText(liveRoomName);
                mLiveNameEditText.setSelection(liveRoomName.length());
            }
        }

        mCameraBackground = findViewById(R.id.camera_background);

        mStartLiveButton = findViewById(R.id.start_live_button);
        mStartLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                createLiveShow();
            }
        });
        mDeleteLiveButton = findViewById(R.id.delete_live_show_button);
        mDeleteLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                deleteLiveShow();
            }
        });
        mContinueLiveButton = findViewById(R.id.continue_live_show_button);
        mContinueLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                continueLiveShow();
            }
        });

        // With a room id, start is hidden and delete and continue are shown; without one, the
        // reverse, so only valid actions can be tapped.
        mStartLiveButton.setVisibility(isLiveRoomExist ? View.INVISIBLE : View.VISIBLE);
        mDeleteLiveButton.setVisibility(isLiveRoomExist ? View.VISIBLE : View.INVISIBLE);
        mContinueLiveButton.setVisibility(isLiveRoomExist ? View.VISIBLE : View.INVISIBLE);

    }


    /**
     * Creates a new room from the typed name. Only the name comes from the screen; the other
     * request arguments are passed as empty strings and zeros.
     */
    private void createLiveShow() {

        if (!checkMustHaveLiveFields()) {
            return;
        }

        BiBiLiveHttpCommandExecutor.IHttpCallback httpCallback = new BiBiLiveHttpCommandExecutor.IHttpCallback() {
            @Override
            public void onHttpResponse(String liveRoomId, int resultCode, Object resultObject) {

                // Any code other than 2000 is only logged, so the screen stays open and nothing is
                // stored.
                if (resultCode != 2000) {
                    TLog.d(TAG, "createLiveShow: onHttpResponse, resultCode=[%d]", resultCode);
                    return;
                }
                PrefUtil.setKey("existing_live_room_id", liveRoomId);
                // The name is read again at response time, so text edited while the request was
                // pending is what gets stored.
                PrefUtil.setKey("existing_live_room_name", mLiveNameEditText.getText().toString());

                launchBiBiLiveRoomActivity(liveRoomId);
                finish();
            }
        };

        mHttpCommandExecutor.createLive(
                mLiveNameEditText.getText().toString(),
                "",
                "",
                0, 0,
                httpCallback
        );
    }

    /**
     * Ends the stored room by sending a status of false for it; with no stored id nothing is sent.
     */
    private void deleteLiveShow() {
        if (TextUtils.isEmpty(mLiveRoomId)) {
            return;
        }

        BiBiLiveHttpCommandExecutor.IHttpCallback httpCallback = new BiBiLiveHttpCommandExecutor.IHttpCallback() {
            @Override
            public void onHttpResponse(String liveRoomId, int resultCode, Object resultObject) {

                if (resultCode != 2000) {
                    TLog.d(TAG, "deleteLiveShow: onHttpResponse, resultCode=[%d]", resultCode);
                    return;
                }
                // Both keys are removed on success, so the next visit to this screen shows the
                // start button again.
                PrefUtil.deleteKey("existing_live_room_id");
                PrefUtil.deleteKey("existing_live_room_name");
                finish();
            }
        };

        mHttpCommandExecutor.updateLiveStatus(mLiveRoomId, false, httpCallback);
    }

    /**
     * Renames the existing room and reopens it. The name check runs first so an empty name shows
     * its toast even before the id is checked.
     */
    private void continueLiveShow() {

        if (!checkMustHaveLiveFields()) {
            return;
        }
        if (TextUtils.isEmpty(mLiveRoomId)) {
            return;
        }

        BiBiLiveHttpCommandExecutor.IHttpCallback httpCallback = new BiBiLiveHttpCommandExecutor.IHttpCallback() {
            @Override
            public void onHttpResponse(String liveRoomId, int resultCode, Object resultObject) {

                if (resultCode != 2000) {
                    TLog.d(TAG, "continueLiveShow: onHttpResponse, resultCode=[%d]", resultCode);
                    return;
                }

                // Only the name is stored here, since the room id is already in preferences; the
                // room is opened with the id from the response.
                PrefUtil.setKey("existing_live_room_name", mLiveNameEditText.getText().toString());
                launchBiBiLiveRoomActivity(liveRoomId);
                finish();
            }
        };

        mHttpCommandExecutor.updateLiveInfo(
                mLiveRoomId,
                mLiveNameEditText.getText().toString(),
                "",
                "",
                httpCallback
        );
    }

    /**
     * Returns false and shows a toast when the name field is empty; any other text, even
     * whitespace only, passes.
     */
    private boolean checkMustHaveLiveFields() {
        boolean isAllFieldsValid = true;

        String liveName = mLiveNameEditText.getText().toString();
        if (TextUtils.isEmpty(liveName)) {
            ToastUtil
                    .forceToShowToast(getResources().getString(R.string.bibi_live_name_cannot_be_empty), 50);
            isAllFieldsValid = false;
        }
        return isAllFieldsValid;
    }

    /**
     * Opens the live room for the given id, passed under the live_room_id extra; unlike the list
     * tile, no role extra is added.
     */
    private void launchBiBiLiveRoomActivity(String liveRoomId){
        Intent intent = new Intent(LiveSetupActivity.this, LiveRoomActivity.class);
        intent.putExtra("live_room_id", liveRoomId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new preview view is added on each resume; onPause removes it, so previews do not stack
        // up.
        if (safeCameraOpen()) {
            TPCameraPreview preview = new TPCameraPreview(this, mCamera);
            preview.setBackgroundColor(getResources().getColor(R.color.black_transparency_600));
            mCameraBackground.addView(preview);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPreviewAndFreeCamera();
        mCameraBackground.removeAllViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Frees any camera still held, then opens the default camera and turns its display orientation
     * 90 degrees. Any exception from opening or rotating is logged and reported as false, and then
     * no preview is added.
     */
    private boolean safeCameraOpen() {
        boolean qOpened = false;

        try {
            stopPreviewAndFreeCamera();
            mCamera = Camera.open();
            mCamera.setDisplayOrientation(90);
            qOpened = (mCamera != null);
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }

        return qOpened;
    }

    /**
     * Safe to call when no camera is held; it is called both before each open and in onPause.
     */
    private void stopPreviewAndFreeCamera() {

        if (mCamera != null) {
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();

            // Important: Call release() to release the camera for use by other
            // applications. Applications should release the camera immediately
            // during onPause() and re-open() it during onResume()).
            mCamera.release();

            mCamera = null;
        }
    }
}
