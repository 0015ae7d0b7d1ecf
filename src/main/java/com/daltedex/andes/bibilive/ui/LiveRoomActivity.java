/*
 * Runs the screen for one live room, either as the broadcaster or as a viewer, chosen by intent
 * extras that default to broadcaster. onCreate takes a session for the room id from the shared
 * BiBiLiveEngine, puts a VideoLivePanel into the video frame, and links a comment edit bar and a
 * sliding tab view to the same room id. A broadcaster then shows the panel and starts recording,
 * while a viewer joins the room. Session state changes show or dismiss the panel, the panel's
 * delegate calls switch orientation and resize the video area, and back or dismiss requests ask
 * for confirmation while recording. onDestroy undoes the role-specific setup, unregisters the
 * panel and removes the session from the engine.
 */
package com.daltedex.andes.bibilive.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.bibilive.control.BiBiLiveEngine;
import com.daltedex.andes.bibilive.ui.widgets.BiBiLiveSlidingTabView;
import com.daltedex.andes.bibilive.ui.widgets.LiveCommentEditBar;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.InterceptTouchLayout;
import com.daltedex.andes.ui.widgets.chatpanel.ChatPanelControlDelegateType;
import com.daltedex.andes.ui.widgets.chatpanel.IChatAssembleViewDelegate;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.video.engine.AudioVideoPeacemaker;
import com.daltedex.andes.video.engine.VideoLiveSession;
import com.daltedex.andes.video.widget.VideoLivePanel;
import com.daltedex.walkietalkie.R;

public class LiveRoomActivity extends TPBaseActivity implements VideoLiveSession.ISessionStateListener,
        IChatAssembleViewDelegate {

    private static final String TAG = "LiveRoomActivity";

    // 0 - recorder
    public static final int LIVE_ROLE_RECORDER = 0;

    // 1 - audience
    public static final int LIVE_ROLE_AUDIENCE = 1;

    /**
     * Room id from the intent; it stays null if the extra is absent and is passed on as null to
     * the engine, the edit bar and the tab view.
     */
    private String mLiveRoomId;

    /**
     * Either LIVE_ROLE_RECORDER or LIVE_ROLE_AUDIENCE; any other value skips both role branches in
     * onCreate and onDestroy.
     */
    private int mLiveRole;

    private VideoLivePanel mVideoLivePanel;

    private FrameLayout mVideoRootView;

    private BiBiLiveEngine mLiveEngine;

    private VideoLiveSession mLiveSession;

    private BiBiLiveSlidingTabView mSlidingTabView;

    private LiveCommentEditBar mLiveCommentEditBar;

    private boolean mIsFullScreen = true;

    /**
     * Index of the selected tab page; page 0 is the only page on which the comment bar is shown in
     * portrait.
     */
    private int mSelectedPage = 0;

    public static final String INTENT_EXTRA_LIVE_ROOM_ID = "live_room_id";

    public static final String INTENT_EXTRA_LIVE_ROLE = "live_role";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TLog.d(TAG, "onCreate");
        // Must run before the engine lookup and the widget setup below, which all use the room id
        // and role it sets.
        parseIntentInfo(getIntent());

        setContentView(R.layout.activity_live_room);

        setupInterceptTouchListener();

        mLiveEngine = BiBiLiveEngine.getInstance();
        // The session is fetched by room id here and released with removeSession at the end of
        // onDestroy.
        mLiveSession = mLiveEngine.getLiveSession(mLiveRoomId);

        mVideoLivePanel = new VideoLivePanel(this, mLiveEngine, true);
        mVideoLivePanel.setSessionStateChangeListener(this);
        mVideoLivePanel.setAssembleViewDelegate(this);
        mVideoRootView = (FrameLayout) findViewById(R.id.video_panel_root_view);
        mVideoRootView.addView(mVideoLivePanel.getRootView());

        mLiveCommentEditBar =
                (LiveCommentEditBar) findViewById(R.id.live_comment_edit_bar);
        mLiveCommentEditBar.updateLiveRoomId(mLiveRoomId);
        mLiveCommentEditBar.setBackgroundColor(getResources().getColor(R.color.white));

        mSlidingTabView =
                (BiBiLiveSlidingTabView) findViewById(R.id.bibi_live_sliding_tab_view);
        mSlidingTabView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly while pages move: the bar is shown only while the reported
                // position is page 0, and the keyboard is closed on each call.
                mLiveCommentEditBar.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                doHideKeyboard();
            }

            @Override
            public void onPageSelected(int position) {
                // Saved so that changeScreenOrientation can restore the correct bar visibility
                // when the screen returns to portrait.
                mSelectedPage = position;
                mLiveCommentEditBar.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

                /**
                 * Try to hide keyboard every time the {@link ViewPager#setCurrentItem(int)} method is invoked.
                 */
                doHideKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mSlidingTabView.updateLiveRoomId(mLiveRoomId);

        // Keeps the soft keyboard closed when the window first appears, even though the comment
        // bar is present.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /**
         * In horizontal orientation, hide the comment list panel
         */
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mSlidingTabView.setVisibility(View.GONE);
        } else {
            mSlidingTabView.setVisibility(View.VISIBLE);
        }

        // Peer info of type PEER_TYPE_LIVE, keyed by the room id, identifies this room to the
        // panel for both roles.
        PeerInfo selfInfo = new PeerInfo(PeerInfo.PEER_TYPE_LIVE,
                mLiveRoomId);
        mVideoLivePanel.onPeerInfoUpdated(selfInfo);

        // A broadcaster shows the panel at once and starts recording; a viewer only joins here,
        // and its panel is shown by onVideoSessionStateChanged once a play or record state
        // arrives.
        if (mLiveRole == LIVE_ROLE_RECORDER) {
            showLivePanel();
            mVideoLivePanel.startRecord();
        } else if (mLiveRole == LIVE_ROLE_AUDIENCE) {
            mLiveEngine.joinLiveRoom(mLiveSession);
        }

        // Registered after the panel is fully configured; it is unregistered in onDestroy.
        AudioVideoPeacemaker.getInst().registerVideoTerminal(mVideoLivePanel);
    }

    private void parseIntentInfo(Intent intent) {
        // If the intent is null, both fields keep their defaults: a null room id and role 0, the
        // broadcaster.
        if (intent != null) {
            mLiveRoomId = intent.getStringExtra(INTENT_EXTRA_LIVE_ROOM_ID);
            // A missing role extra means broadcaster.
            mLiveRole = intent.getIntExtra(INTENT_EXTRA_LIVE_ROLE, LIVE_ROLE_RECORDER);
        }
    }

    private void setupInterceptTouchListener() {
        InterceptTouchLayout videoRootView = (InterceptTouchLayout) findViewById(R.id.video_root_view);
        videoRootView.setInterceptTouchListener(new InterceptTouchLayout.InterceptTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                doHideKeyboard();
                // Returning false never takes the touch, so child views still receive it after the
                // keyboard is hidden.
                return false;
            }
        });
    }

    private void doHideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view in this window would give the same token; the edit bar's token is used.
        imm.hideSoftInputFromWindow(mLiveCommentEditBar.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TLog.d(TAG, "onResume");

        mSlidingTabView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TLog.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        TLog.d(TAG, "onDestroy");
        super.onDestroy();

        // The broadcaster reports its stream status on the session before its panel is dismissed;
        // a viewer leaves the room instead.
        if (mLiveRole == LIVE_ROLE_RECORDER) {
            mLiveEngine.reportStreamStatus(mLiveSession);
            mVideoLivePanel.dismissPanel();
        } else if (mLiveRole == LIVE_ROLE_AUDIENCE) {
            mLiveEngine.quitLiveRoom(mLiveSession);
        }

        AudioVideoPeacemaker.getInst().unregisterVideoTerminal(mVideoLivePanel);

        // Runs for both roles after the panel is unregistered.
        mVideoLivePanel.dismissPanel();

        mSlidingTabView.onDestroy();

        // Removed last, after the role-specific calls that still use the session.
        mLiveEngine.removeSession(mLiveRoomId);
    }

    @Override
    public void onVideoSessionStateChanged(VideoLiveSession.State state) {
        TLog.d(TAG, "onVideoSessionStateChanged: state=[%s]", state);

        /**
         * Consider to show video-panel when session is ready to play
         */
        switch (state) {

            // Any record or play state shows the panel, IDLE and INIT dismiss it, and any other
            // state leaves the panel as it is.
            case RECORD_APPLYING:
            case RECORD_READY:
            case RECORDING:
            case PLAY_READY:
            case PLAYING:
                showLivePanel();
                break;

            case IDLE:
            case INIT:
                dismissLivePanel();
                break;
            default:
                break;
        }
    }

    @Override
    public void dismissChatPanel() {
        // Called by the panel as its delegate: while recording the user must confirm first;
        // otherwise the screen closes unless it is already finishing.
        if (mVideoLivePanel.isRecording()) {
            showStopRecordDialog();
        } else if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onHideVideoPanel() {

    }

    @Override
    public void onBackPressed() {
        // If in horizontal orientation, touch back button will change screen orientation.
        if (getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mVideoLivePanel.switchOrientation(false);
            return;
        }
        // In portrait, pressing back during recording needs confirmation; otherwise the default
        // back handling closes the activity.
        if (mVideoLivePanel.isRecording()) {
            showStopRecordDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showStopRecordDialog() {
        final TDialog dialog = TDialog.getDefaultDialog(this,
                2, getString(R.string.video_back_alert_title), getString(R.string.video_back_alert_recorder_msg));
        // The negative button dismisses the dialog and finishes the activity; the positive button,
        // labelled with the continue-recording string, only closes the dialog.
        dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveBtnText(getString(R.string.video_button_record_continue));
        dialog.setNegativeBtnText(getString(R.string.video_back_alert_title));
        dialog.show();
    }

    private void showLivePanel() {
        PeerInfo selfInfo = new PeerInfo(PeerInfo.PEER_TYPE_LIVE,
                mLiveRoomId);
        // Called from onCreate for broadcasters and from session state changes; a new PeerInfo is
        // built on each call.
        mVideoLivePanel.showPanel(selfInfo, mVideoRootView);
    }

    private void dismissLivePanel() {
        mVideoLivePanel.dismissPanel();
    }

    @Override
    public boolean isAssembleViewShown() {
        // Reports that no assemble view is shown; dismissAssembleView is empty to match.
        return false;
    }

    @Override
    public void dismissAssembleView() {

    }

    @Override
    public ChatPanelControlDelegateType getType() {
        return ChatPanelControlDelegateType.ACTIVITY;
    }

    @Override
    public Context getDelegateContext() {
        return this;
    }

    /**
     * Change activity horizontal or vertical
     * @param landScreen which screen orientation you want to change activity
     */
    @Override
    public void changeScreenOrientation(boolean landScreen) {
        TLog.d(TAG, "changeScreenOrientation: landScreen = " + landScreen + ", getRequestedOrientation() = " + getRequestedOrientation());
        // A new orientation is requested only when it differs from the current request. Example:
        // landScreen true while already in landscape makes no request, but the visibility and
        // height below are still updated.
        if (landScreen && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (!landScreen && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mSlidingTabView.setVisibility(landScreen ? View.GONE : View.VISIBLE);
        // Example: returning to portrait with mSelectedPage 1 keeps the bar hidden; with page 0
        // the bar reappears.
        mLiveCommentEditBar.setVisibility(landScreen || mSelectedPage != 0 ? View.GONE : View.VISIBLE);
        FrameLayout videoRootView = (FrameLayout) findViewById(R.id.video_root_view);
        if (videoRootView != null) {
            // The parent of the video root is expected to be a RelativeLayout, because its layout
            // params are cast to that type.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoRootView.getLayoutParams();
            if (landScreen) {
                // Landscape fills the parent's height; portrait uses the fixed panel-height
                // dimension, truncated to whole pixels.
                lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else {
                lp.height = (int) getResources().getDimension(R.dimen.bibi_live_portrait_live_panel_height);
            }
            videoRootView.setLayoutParams(lp);
        }
    }

    @Override
    public int getOrientation() {
        // Returns the requested orientation, which onBackPressed compares with landscape.
        return getRequestedOrientation();
    }
}
