/*
 * Drives the overlay controls of a live video session, keeping which buttons show in step with a
 * four-value panel state. Recording and player events come in through onStartRecord, onStopRecord
 * and onPlayerStateChanged. Each is funneled into updateControlPanelState, the one place that
 * shows or hides the start, pause, mute and upvote widgets. Taps are checked against the current
 * state and then forwarded to the control delegate. The delegate also supplies the peer info that
 * decides whether the comment bar and landscape styling apply, and every call to it first checks
 * it for null.
 */
package com.daltedex.andes.video.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.bibilive.ui.widgets.LiveCommentEditBar;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.PeriscopeLayout;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.video.player.VideoPlayerState;
import com.daltedex.andes.video.views.LivePanelControlButton;
import com.daltedex.andes.video.views.LivePanelStartPlayButton;
import com.daltedex.andes.video.views.VectorIconBasedButton;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class LiveControlPanel extends FrameLayout {

    private static final String TAG = "LiveControlPanel";

    /**
     * Panel states; the start button shows only in PAUSE, the pause button only in PLAYING and the
     * mute button only in RECORDING.
     */
    public enum LiveControlState {
        IDLE,
        RECORDING,
        PLAYING,
        PAUSE
    }

    /**
     * Starts as null, which equals no enum value, so the first updateControlPanelState call always
     * applies and every state-gated click is ignored until then.
     */
    private LiveControlState mCurrentState;
    /**
     * Mirrors the mute icon; it is reset to false whenever the panel enters RECORDING.
     */
    private boolean mIsMuteRecording = false;

    private ProgressBar mLoadingProgressIndicator;
    private PeriscopeLayout mUpvoteEffectView;
    private LivePanelStartPlayButton mStartPlayButton;
    private LivePanelControlButton mLivePanelPauseButton;
    private LivePanelControlButton mLivePanelMuteButton;
    private ImageView mUpvoteHeartView;
    private TextView mUpvoteCountTextView;
    private LiveCommentEditBar mCommentEditBar;
    private ILivePanelControlDelegate mControlDelegate;
    private VideoSpeakerButton mVideoSpeakerButton;

    public LiveControlPanel(Context context) {
        super(context);
        setupContentView();
    }

    public LiveControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContentView();
    }

    public LiveControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContentView();
    }

    /**
     * Called from every constructor; the casts assume the inflated layout holds views of these
     * types under these ids.
     */
    private void setupContentView() {
        inflate(getContext(), R.layout.live_control_panel, this);
        mLoadingProgressIndicator = (ProgressBar) findViewById(R.id.loading_progress_indicator);

        mUpvoteEffectView = (PeriscopeLayout) findViewById(R.id.upvote_effect_view);
        mStartPlayButton = (LivePanelStartPlayButton) findViewById(R.id.start_play_button);
        mStartPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Playback can only be resumed from PAUSE; a tap in any other state is logged and
                // dropped.
                if (mCurrentState != LiveControlState.PAUSE) {
                    TLog.w(TAG, "click on mStartPlayButton: mCurrentState=[%s]", mCurrentState);
                    return;
                }

                startPlay();
            }
        });

        mLivePanelPauseButton = (LivePanelControlButton) findViewById(R.id.live_panel_pause_button);
        mLivePanelPauseButton.setButtonContent(TouchPalTypeface.ICON2, "3");
        mLivePanelPauseButton.setRightDividerVisibility(false);
        mLivePanelPauseButton.setButtonClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                if (mCurrentState != LiveControlState.PLAYING) {
                    TLog.w(TAG, "click on mLivePanelPauseButton: mCurrentState=[%s]", mCurrentState);
                    return;
                }

                pausePlay();
            }
        });

        mLivePanelMuteButton = (LivePanelControlButton) findViewById(R.id.live_panel_mute_button);
        mLivePanelMuteButton.setRightDividerVisibility(false);
        mLivePanelMuteButton.setButtonClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                if (mCurrentState != LiveControlState.RECORDING) {
                    TLog.w(TAG, "click on mLivePanelMuteButton: mCurrentState=[%s]", mCurrentState);
                    return;
                }

                switchRecordMuteMode(!mIsMuteRecording);
            }
        });
        // Puts the mute button on its unmuted glyph and clears the flag before any state change
        // happens.
        onAudioMuteStateChanged(false);

        mUpvoteHeartView = (ImageView) findViewById(R.id.upvote_heart_icon);

        mUpvoteHeartView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mCurrentState != LiveControlState.PLAYING) {
                    TLog.w(TAG, "click on mUpvoteHeartView: mCurrentState=[%s]", mCurrentState);
                    return;
                }

                doUpvoteOperation();
                showUpvoteEffect();
            }
        });
        mUpvoteCountTextView = (TextView) findViewById(R.id.upvote_count_textview);

        mCommentEditBar = (LiveCommentEditBar) findViewById(R.id.comment_edit_bar);
        // Kept hidden until updateControlDelegate or onScreenOrientationChanged decides it
        // applies.
        mCommentEditBar.setVisibility(INVISIBLE);

        mVideoSpeakerButton = (VideoSpeakerButton) findViewById(R.id.video_speaker_button);
        // The cast needs the button's parent to be a RelativeLayout; width and height get the same
        // value, so the button is square.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoSpeakerButton.getLayoutParams();
        params.width = ScreenSizeUtil.getVideoSpeakerButtonLandscreenSize();
        params.height = ScreenSizeUtil.getVideoSpeakerButtonLandscreenSize();
        mVideoSpeakerButton.setLayoutParams(params);

        // peer type 2 is a BiBi live room
        setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // A tap on empty panel area upvotes only while PLAYING and when the screen is
                // portrait or the peer is not a live room. For a live room in landscape the tap
                // does nothing, leaving that space for the comment bar. Peer info is not
                // null-checked here.
                if (mControlDelegate != null && mCurrentState == LiveControlState.PLAYING && (mControlDelegate.getCurrentOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || mControlDelegate.getPeerInfo().peerType != PeerInfo.PEER_TYPE_LIVE)) {
                    doUpvoteOperation();
                    showUpvoteEffect();
                }
            }
        });
    }

    /**
     * The state changes first, so the start button is hidden and the pause button shown at once.
     * The spinner shown at animation start stays up until onPlayerStateChanged reports PLAYING.
     */
    private void startPlay() {
        updateControlPanelState(LiveControlState.PLAYING);
        if (mControlDelegate != null) {
            mControlDelegate.startPlay();
        }

        // updateControlPanelState has just cleared the button's animation and reset its layout
        // params, so this animation starts from the default size; the panel's measured size is
        // passed as its bounds.
        mStartPlayButton.animateWhenLiveStart(new LivePanelStartPlayButton.AnimationConfig(getMeasuredWidth(), getMeasuredHeight()), new LivePanelStartPlayButton.IAnimationListener() {
            @Override
            public void onAnimationStart() {
                mLoadingProgressIndicator.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd() {

            }
        });
    }

    /**
     * Mirror of startPlay: the state moves to PAUSE, which reveals the start button before the
     * pause animation runs.
     */
    private void pausePlay() {
        updateControlPanelState(LiveControlState.PAUSE);
        if (mControlDelegate != null) {
            mControlDelegate.pausePlay();
        }

        mStartPlayButton.animateWhenLivePause(new LivePanelStartPlayButton.AnimationConfig(getMeasuredWidth(), getMeasuredHeight()), new LivePanelStartPlayButton.IAnimationListener() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationEnd() {

            }
        });
    }

    /**
     * The local flag and icon change even when no delegate is set.
     */
    private void switchRecordMuteMode(boolean isMute) {
        if (mControlDelegate != null) {
            mControlDelegate.setAudioMute(isMute);
        }
        onAudioMuteStateChanged(isMute);
    }

    private void doUpvoteOperation() {
        if (mControlDelegate != null) {
            mControlDelegate.upvote();
        }
    }

    /**
     * Adds one heart per call; callers repeat it for several.
     */
    private void showUpvoteEffect() {
        mUpvoteEffectView.addHeart();
    }

    /**
     * For a live room the comment bar gets the room id; otherwise it is hidden. A null delegate or
     * null peer info leaves the bar as it was.
     */
    public void updateControlDelegate(ILivePanelControlDelegate controlDelegate) {
        mControlDelegate = controlDelegate;
        if (mControlDelegate != null && mControlDelegate.getPeerInfo() != null) {
            if (mControlDelegate.getPeerInfo().peerType == PeerInfo.PEER_TYPE_LIVE) {
                mCommentEditBar.updateLiveRoomId(mControlDelegate.getLiveRoomId());
            } else {
                mCommentEditBar.setVisibility(INVISIBLE);
            }
        }
    }

    public void onStartRecord() {
        updateControlPanelState(LiveControlState.RECORDING);
    }

    public void onStopRecord() {
        updateControlPanelState(LiveControlState.IDLE);
    }

    /**
     * 接收播放器状态变化，转换并更新控制面板状态
     * @param currentState
     */
    public void onPlayerStateChanged(VideoPlayerState currentState) {
        // Maps player states onto panel states: PLAYING to PLAYING, the five listed
        // connection/lifecycle states to IDLE, and any other value to PAUSE. A null argument makes
        // the enum switch throw NullPointerException.
        LiveControlState controlState;
        switch (currentState) {
            case PLAYING:
                controlState = LiveControlState.PLAYING;
                break;
            case INIT:
            case FINISH:
            case IDLE:
            case DISCONNECTING:
            case RECONNECTING:
                controlState = LiveControlState.IDLE;
                break;
            default:
                controlState = LiveControlState.PAUSE;
                break;
        }
        updateControlPanelState(controlState);

        // The spinner is hidden only when the player reports PLAYING; leaving PLAYING hides it in
        // updateControlPanelState.
        if (currentState == VideoPlayerState.PLAYING) {
            mLoadingProgressIndicator.setVisibility(INVISIBLE);
        }
    }

    /**
     * Public so the delegate side can report mute changes; the glyph shown is picked from the icon
     * typeface.
     */
    public void onAudioMuteStateChanged(boolean isMute) {
        mIsMuteRecording = isMute;
        String contentText = isMute ? "Y" : "z";
        mLivePanelMuteButton.setButtonContent(TouchPalTypeface.ICON1, contentText);
    }

    public void onScreenOrientationChanged(boolean isLandscapeMode) {
        // Computed once and reused for every layout decision below.
        boolean isBiBiLive = mControlDelegate != null && mControlDelegate.getPeerInfo() != null && mControlDelegate.getPeerInfo().peerType == PeerInfo.PEER_TYPE_LIVE;
        if (isBiBiLive) {
            mCommentEditBar.setVisibility(isLandscapeMode ? View.VISIBLE : INVISIBLE);
        } else {
            mCommentEditBar.setVisibility(INVISIBLE);
        }

        // Looked up on each call and null-checked, so layouts without this id are tolerated.
        RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        if (bottomBar != null) {
            // A dark background is used only for a live room in landscape; every other case is
            // transparent.
            int bgColorRes = isLandscapeMode && isBiBiLive ? R.color.black_transparency_700 : R.color.transparent;
            bottomBar.setBackgroundColor(getResources().getColor(bgColorRes));
        }
        mLivePanelPauseButton.setRightDividerVisibility(isLandscapeMode && isBiBiLive);

        RelativeLayout upvoteWidgets = (RelativeLayout) findViewById(R.id.rate_view_group);
        if (upvoteWidgets != null && isBiBiLive) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) upvoteWidgets.getLayoutParams();
            // In landscape the upvote group is lifted by the control button width dimension;
            // portrait resets it to 0. For non-live peers the margins are left untouched.
            layoutParams.bottomMargin = isLandscapeMode ? (int) getResources().getDimension(R.dimen.bibi_live_control_button_width_portrait) : 0;
            upvoteWidgets.setLayoutParams(layoutParams);
        }

        if (mUpvoteEffectView != null && isBiBiLive) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mUpvoteEffectView.getLayoutParams();
            layoutParams.bottomMargin = isLandscapeMode ? (int) getResources().getDimension(R.dimen.bibi_live_control_button_width_portrait) : 0;
            mUpvoteEffectView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Repeating the current state is a no-op. For example, startPlay sets PLAYING, and the later
     * onPlayerStateChanged(PLAYING) then skips this block, so the running start animation is not
     * cleared.
     */
    public void updateControlPanelState(LiveControlState state) {
        TLog.d(TAG, "updateControlPanelState: mCurrentState=[%s], state=[%s]", mCurrentState, state);

        if (mCurrentState != state) {
            mCurrentState = state;
            mStartPlayButton.clearAnimation();
            mStartPlayButton.resetButtonLayoutParams();
            mStartPlayButton.setVisibility(mCurrentState == LiveControlState.PAUSE ? VISIBLE : INVISIBLE);
            mLivePanelPauseButton.setVisibility(mCurrentState == LiveControlState.PLAYING ? VISIBLE : INVISIBLE);
            mLivePanelMuteButton.setVisibility(mCurrentState == LiveControlState.RECORDING ? VISIBLE : INVISIBLE);
            // Leaving PLAYING always drops the spinner, so a pause or disconnect never leaves it
            // spinning.
            if (mCurrentState != LiveControlState.PLAYING) {
                mLoadingProgressIndicator.setVisibility(INVISIBLE);
            }
            if (mCurrentState == LiveControlState.RECORDING || mCurrentState == LiveControlState.PLAYING) {
                mUpvoteHeartView.setVisibility(VISIBLE);
                mUpvoteCountTextView.setVisibility(VISIBLE);
            } else {
                mUpvoteHeartView.setVisibility(INVISIBLE);
                mUpvoteCountTextView.setVisibility(INVISIBLE);
            }
            // Each new recording starts unmuted in the UI; the delegate is not told here.
            if (state == LiveControlState.RECORDING) {
                onAudioMuteStateChanged(false);
            }
        }
    }

    /**
     * A total of 0 hides both the count and the heart whatever the panel state; a positive total
     * shows them and the number as text.
     */
    public void onUpvoteCountChanged(final int totalCount, final int newCount) {
        TLog.d(TAG, "onUpvoteCountChanged: totalCount=[%d], newCount=[%d]", totalCount, newCount);
        mUpvoteCountTextView.setVisibility(totalCount > 0 ? VISIBLE : INVISIBLE);
        mUpvoteCountTextView.setText(totalCount > 0 ? (totalCount+"") : "");
        mUpvoteHeartView.setVisibility(totalCount > 0 ? VISIBLE : INVISIBLE);
        // Animates at most three hearts. For example, newCount 5 gives 3 hearts, 2 gives 2, and
        // zero or negative gives none.
        for (int index=0;index < Math.min(newCount, 3);index++) {
            showUpvoteEffect();
        }
    }

    /**
     * Clean mode hides only the bottom bar; other widgets keep their visibility.
     */
    public void updateCleanMode(boolean isCleanMode) {
        RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        if (bottomBar != null) {
            bottomBar.setVisibility(isCleanMode ? INVISIBLE : VISIBLE);
        }
    }

    public boolean canSwitchToCleanMode() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return false;
    }

    public boolean isMuteRecording() {
        return mIsMuteRecording;
    }

    /**
     * Hiding uses GONE, so the button's space is released, unlike the INVISIBLE used elsewhere. If
     * needShow is true but no delegate is set, the button becomes visible yet onDismiss is called,
     * since onShown needs the delegate's peer info.
     */
    public void updateSpeakerButtonVisibility(boolean needShow) {
        mVideoSpeakerButton.setVisibility(needShow ? VISIBLE : GONE);

        if (needShow && mControlDelegate != null) {
            mVideoSpeakerButton.onShown(mControlDelegate.getPeerInfo());
        } else {
            mVideoSpeakerButton.onDismiss();
        }
    }
}
