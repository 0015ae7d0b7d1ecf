/*
 * Collects a free-text problem description, hands it to BugReportUploader and gets the result back
 * through onUploadFinished. The head bar's send action is enabled only while the trimmed text is
 * non-empty. Pressing send starts the upload and a spinning loading image, which is cleared when a
 * result arrives or the activity is destroyed. A success shows a toast and closes the screen; each
 * of the two failure codes shows its numeric value in a toast.
 */
package com.daltedex.andes.ui.activity.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;

import com.daltedex.andes.actionmanager.facility.bugreport.BugReportUploader;
import com.daltedex.andes.actionmanager.facility.bugreport.IBugReportUploadListener;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class BugReportActivity extends Activity implements IBugReportUploadListener {
    private static final String TAG = "BugReportActivity";

    private AndesNormalHeadBar mHeadBar;
    private EditText mReasonTextView;

    private ImageView mLoadingView;

    private BugReportUploader mBugReportUploader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);
        ScreenSizeUtil.initStatusBarBackground(this);
        // The content views must be found before the header is set up, because initHeaderView
        // reads mReasonTextView to set the starting enabled state. The text watcher touches
        // mHeadBar only on later edits, after both fields are assigned.
        initContentView();
        initHeaderView();

        mBugReportUploader = new BugReportUploader();
    }

    private void initContentView() {
        mReasonTextView = (EditText) findViewById(R.id.feedback_reason_content);
        mLoadingView = (ImageView) findViewById(R.id.loading_view);

        mReasonTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String textAfterChanged = editable.toString().trim();
                boolean isTextEmpty = TextUtils.isEmpty(textAfterChanged);
                mHeadBar.setActionEnable(!isTextEmpty);
            }
        });
    }

    private void initHeaderView() {
        mHeadBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        mHeadBar.setTitle(getString(R.string.send_email));
        mHeadBar.setBackIcon("1");
        mHeadBar.setBackClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                finish();
            }
        });
        mHeadBar.setActionText(getResources().getString(R.string.send_feedback_email));
        mHeadBar.setActionClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The untrimmed text is sent; trimming only decides whether the action is enabled.
                String reasonText = mReasonTextView.getText().toString();
                mBugReportUploader.uploadBugReport(reasonText, BugReportActivity.this);
                startLoadingAnimation();
            }
        });
        // Sets the starting state to match the current text, since the watcher fires only on later
        // changes.
        mHeadBar.setActionEnable(!TextUtils.isEmpty(mReasonTextView.getText().toString().trim()));


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelLoadingAnimation();
        // Stops any upload still running once the screen is destroyed.
        mBugReportUploader.cancelUpload();
    }

    @Override
    public void onUploadFinished(int resultCode) {
        // The spinner stops for every result code, including unlisted ones, which otherwise do
        // nothing.
        cancelLoadingAnimation();
        switch (resultCode) {
            case BugReportUploader.RET_CODE_SUCCESS:
                ToastUtil.forceToShowToast(getResources().getString(R.string.send_feedback_email_success), 60);
                finish();
                break;
            case BugReportUploader.RET_CODE_FAILED_TO_UPLOAD:
            case BugReportUploader.RET_CODE_FAILED_TO_NOTIFY_SERVER:
                ToastUtil.forceToShowToast(String.format("error code: %d", resultCode), 60);
                break;
            default:
                break;
        }
    }

    private void startLoadingAnimation() {
        // Turns the image a full circle about its own centre (pivots at 0.5 of width and height)
        // once every 1000 ms at constant speed, repeating until cleared.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1000);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.startAnimation(rotateAnimation);
    }

    private void cancelLoadingAnimation() {
        mLoadingView.clearAnimation();
        mLoadingView.setVisibility(View.GONE);
    }

}
