/*
 * Plays a chat video replay from a URL passed in the launching intent, with a preview image and a
 * spinner shown until playback starts. processIntent stores the extras, initView sizes the views
 * to a 4:3 box and builds the VideoReplayPanel, and onStart hands that panel the URL and an
 * emptied player frame. The panel reports back through the listener callbacks below, which swap
 * placeholder and video, close the screen at the end, or offer a retry dialog on connection
 * errors. A screen-state flag and a foreground wake lock are held from creation or a new intent
 * until onDestroy.
 */
package com.daltedex.andes.ui.activity.chatmessage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.WakeLockManager;
import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.video.player.VideoPlayerErrorCode;
import com.daltedex.andes.video.widget.VideoReplayPanel;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ChatMessageVideoReplayActivity extends TPBaseActivity implements VideoReplayPanel.VideoReplayListener {
    private FrameLayout mPlayerFrame;
    private VideoReplayPanel mVideoReplayPanel;
    private TextView mDefaultBg;
    private ImageView mImageView;
    private View mHintView;
    private ProgressBar mProgressBar;
    private String mReplayUrl;
    private String mScreenUrl;

    /**
     * Null until the panel first reports a start; onVideoStartPlay resets it to NONE and
     * onErrorReport overwrites it with every reported code, so onVideoPlayFinish closes the screen
     * only after a start with no error since.
     */
    private VideoPlayerErrorCode mError;

    /**
     * Intent extra keys: SCREEN_URL names the preview image and REPLAY_URL the video; a missing or
     * empty REPLAY_URL makes processIntent close the screen.
     */
    public static final String SCREEN_URL = "screen_url";
    public static final String REPLAY_URL = "replay_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = SkinManager.getInst().inflate(this, R.layout.activity_chatmessage_video_replay);
        setContentView(view);
        // A click that reaches the root view closes the replay.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ChatMessageVideoReplayActivity.this.finish();
            }
        });
        ScreenSizeUtil.initStatusBarBackground(this);
        // processIntent must run before initView, which reads mScreenUrl; when processIntent calls
        // finish, onCreate still goes on, so the views and panel exist for onStart and onDestroy.
        processIntent();
        initView();
        // Paired with onDestroy, which clears the flag and releases the wake lock.
        ScreenStateUtil.setsChatReplayActivity(true);
        WakeLockManager.getInst().acquireForegroundLock();
    }

    /**
     * A new intent delivered to this running instance replaces the stored one, so processIntent
     * reads its extras, and the current playback is stopped and restarted on mReplayUrl.
     */
    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        setIntent(intent);
        processIntent();
        restartPlay();
        ScreenStateUtil.setsChatReplayActivity(true);
        WakeLockManager.getInst().acquireForegroundLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoReplayPanel.stopPlay();
        WakeLockManager.getInst().releaseWakeLock();
        ScreenStateUtil.setsChatReplayActivity(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The frame is emptied so no view from an earlier play is left in it when the panel
        // starts.
        mPlayerFrame.removeAllViews();
        mVideoReplayPanel.startPlay(mReplayUrl, mPlayerFrame);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing here means the replay never resumes from the background, so onStart runs once
        // per instance.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps a 4:3 video box: in landscape the height fills and the width is the screen width
        // times 4/3 (1080 gives 1440); otherwise the width fills and the height is the screen
        // width times 3/4 (1080 gives 810). All three stacked views get the same size.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPlayerFrame.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            mImageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            mDefaultBg.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            mPlayerFrame.getLayoutParams().width = ScreenSizeUtil.getScreenSize().widthPixels * 4 / 3;
            mImageView.getLayoutParams().width = ScreenSizeUtil.getScreenSize().widthPixels * 4 / 3;
            mDefaultBg.getLayoutParams().width = ScreenSizeUtil.getScreenSize().widthPixels * 4 / 3;
        } else {
            mPlayerFrame.getLayoutParams().height = ScreenSizeUtil.getScreenSize().widthPixels * 3 / 4;
            mImageView.getLayoutParams().height = ScreenSizeUtil.getScreenSize().widthPixels * 3 / 4;
            mDefaultBg.getLayoutParams().height = ScreenSizeUtil.getScreenSize().widthPixels * 3 / 4;
            mPlayerFrame.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mImageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mDefaultBg.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Used by onNewIntent and by the retry button of the error dialog; stopping first keeps a
     * single playback running.
     */
    private void restartPlay() {
        mVideoReplayPanel.stopPlay();
        mPlayerFrame.removeAllViews();
        mVideoReplayPanel.startPlay(mReplayUrl, mPlayerFrame);
    }

    /**
     * With an empty or missing replay URL it shows a toast and finishes, leaving both fields
     * unchanged; otherwise both fields take the new extras, the screen URL possibly being null.
     */
    private void processIntent() {
        String replayUrl = getIntent().getStringExtra(REPLAY_URL);
        String screenUrl = getIntent().getStringExtra(SCREEN_URL);
        if (TextUtils.isEmpty(replayUrl)) {
            ToastUtil.forceToShowToast("It is an unknown url");
            finish();
        } else {
            mReplayUrl = replayUrl;
            mScreenUrl = screenUrl;
        }
    }

    private void initView() {
        mPlayerFrame = (FrameLayout) findViewById(R.id.play_frame);
        mImageView = (ImageView) findViewById(R.id.start_image);
        mDefaultBg = (TextView) findViewById(R.id.default_bg);
        mPlayerFrame.getLayoutParams().height = ScreenSizeUtil.getScreenSize().widthPixels * 3 / 4;
        mImageView.getLayoutParams().height = ScreenSizeUtil.getScreenSize().widthPixels * 3 / 4;
        mDefaultBg.getLayoutParams().height = ScreenSizeUtil.getScreenSize().widthPixels * 3 / 4;
        // The preview image is loaded only when a screen URL was given.
        if (!TextUtils.isEmpty(mScreenUrl)) {
            AvatarLoadUtils.loadAvatar(this, mScreenUrl, mImageView);
        }
        mHintView = findViewById(R.id.hint);
        mVideoReplayPanel = new VideoReplayPanel(this, this);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        mDefaultBg.setTypeface(TouchPalTypeface.ICON2);
        mDefaultBg.setText("s");
    }

    @Override
    public void onVideoStartPlay() {
        // Clearing the error here lets a later finish callback close the screen; the spinner and
        // placeholders are hidden so the video shows.
        mError = VideoPlayerErrorCode.NONE;
        mProgressBar.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        mDefaultBg.setVisibility(View.GONE);
    }

    @Override
    public void onVideoPlayFinish() {
        // Skips the close when the last report was an error, leaving the dialog from onErrorReport
        // in control.
        if (mError == VideoPlayerErrorCode.NONE) {
            mVideoReplayPanel.stopPlay();
            finish();

            ToastUtil.forceToShowToast(getString(R.string.video_replay_complete));
        }
    }

    @Override
    public void onVideoCeconnecting() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onErrorReport(VideoPlayerErrorCode errorCode) {
        // Only these three connection errors bring back the placeholders and spinner and show a
        // dialog: its positive button retries through restartPlay, while its negative button or
        // cancelling it closes the screen. Other codes are only recorded.
        if (errorCode == VideoPlayerErrorCode.CONNECT_BREAK ||
          errorCode == VideoPlayerErrorCode.CONNECT_FAILED ||
          errorCode == VideoPlayerErrorCode.DNS_PARSE_FAILED) {
            mDefaultBg.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            final TDialog dialog = TDialog.getDefaultDialog(this, 2, TPApplication.getAppContext().getString(R.string.video_replay_break_title),
              TPApplication.getAppContext().getString(R.string.video_connect_break_message_player));
            dialog.setPositiveBtnText(TPApplication.getAppContext().getString(R.string.video_replay_failed_goon));
            dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    dialog.dismiss();
                    restartPlay();
                }
            });
            dialog.setNegativeBtnText(TPApplication.getAppContext().getString(R.string.video_replay_failed_cancel));
            dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }
        // Recorded for every code, so a finish callback that follows an error does not close the
        // screen.
        mError = errorCode;
    }
}
