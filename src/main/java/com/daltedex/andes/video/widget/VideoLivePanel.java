/*
 * Drives a video panel that either streams the local camera or plays a remote stream for a single
 * chat, a group or a live room. It switches between the two according to the state of the session
 * it gets from the live video engine. showPanel attaches the view to a container and binds the
 * peer's session, with this panel as the session's delegate. Session callbacks then start the
 * streamer, switch to play mode, and update wake locks, the top bar and the control panel. The
 * control panel and top bar call back through the control-delegate methods, while talk and listen
 * events force a temporary mute and later restore the saved one.
 */
package com.daltedex.andes.video.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.WakeLockManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.bibilive.model.BiBiCommentItem;
import com.daltedex.andes.bibilive.ui.widgets.CommentDanmakuItem;
import com.daltedex.andes.integration.glide.imageloader.GlideImageLoader;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.InterceptTouchLayout;
import com.daltedex.andes.tools.uitools.TagView;
import com.daltedex.andes.ui.widgets.chatpanel.IChatAssembleViewDelegate;
import com.daltedex.andes.ui.widgets.danmaku.DanmakuFrame;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.video.engine.AudioVideoPeacemaker;
import com.daltedex.andes.video.engine.ILiveVideoEngine;
import com.daltedex.andes.video.engine.VideoEngine;
import com.daltedex.andes.video.engine.VideoLiveSession;
import com.daltedex.andes.video.player.VideoPlayerErrorCode;
import com.daltedex.andes.video.player.VideoPlayerState;
import com.daltedex.andes.video.player.media.VideoMediaPlayer;
import com.daltedex.andes.video.player.media.VideoMediaStreamer;
import com.daltedex.andes.video.views.LivePanelErrorPlaceholder;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class VideoLivePanel implements VideoLiveSession.SessionDelegate,
        ILivePanelControlDelegate, AudioVideoPeacemaker.IAudioVideoConflictTerminal {
    private static final String TAG = "VideoLivePanel";
    /**
     * True when the panel drives the streamer and false when it drives the player. checkRecordMode
     * recomputes it from the session state, and it starts true in the constructor.
     */
    private boolean mRecordMode;
    private VideoMediaStreamer mVideoStreamer;
    private VideoMediaPlayer mVideoPlayer;
    private VideoLiveSession mSession;
    private Context mContext;
    private ILiveVideoEngine mLiveVideoEngine;
    private ImageView mSnapshotImageView;
    private PeerInfo mPeerInfo;
    private IChatAssembleViewDelegate mChatAssembleViewDelegate;

    /**
     * Gate set through setEnable. While it is false, session state changes are ignored and
     * showPanel does nothing. updateMode also passes it on to the session.
     */
    private boolean mEnabled;
    //判断布局显示,false为竖屏模式，true为横屏模式
    private boolean mIsLandscapeMode = false;
    //干净模式
    private boolean mIsCleanMode = false;

    /**
     * Idle delay in milliseconds (3 * 1000 = 3000) between the last landscape touch and entering
     * clean mode.
     */
    private static final int CLEAN_MODE_TIMEOUT_THRESHOLD = 3 * 1000;
    /**
     * Bound to the looper of the constructing thread. mCleanModeRunnable is removed before each
     * repost, so only the countdown from the latest touch stays pending.
     */
    private Handler mHandler = new Handler();
    private Runnable mCleanModeRunnable = new Runnable() {
        @Override
        public void run() {
            updateCleanMode(true);
        }
    };

    private InterceptTouchLayout mRootView;
    private LiveControlPanel mControlPanel;
    private FrameLayout mStreamRootView;
    private TagView mRoomIdTagView;

    //判断事件冲突时候的并对应解决事件，用来备份房间主播说话状态
    private boolean mIsOriginalMuteMode = false;

    /**
     * Owner id cached when playback becomes ready or starts, and cleared to an empty string when
     * the session goes IDLE. For groups, getOwnerDisplayName prefers it over the session's owner.
     */
    private String mCurrentOwnerId;

    /**
     * When set, non-live peers get a top padding of the status-bar height on the root view.
     */
    private boolean mIsInActivity;

    /**
     * Last reported player error. A repeated report of the same code is dropped until some path
     * resets this to NONE.
     */
    private VideoPlayerErrorCode mLastErrorCode = VideoPlayerErrorCode.NONE;

    private LivePanelErrorPlaceholder mErrorPlaceholder;
    private DanmakuFrame mDanmakuFrame;

    private LivePanelTopBar mTopBar;

    /**
     * True from a successful showPanel until dismissPanel. It blocks a second attach and decides
     * whether getLiveVideoStatus can report RECORDING or PLAYING.
     */
    private boolean mIsShowing;

    private VideoLiveSession.ISessionStateListener mSessionStateListener;
    /**
     * DISCONNECT when video cannot be enabled for the peer, RECORDING or PLAYING only while the
     * panel is shown, and IDLE otherwise.
     */
    public enum LiveVideoStatus{
        DISCONNECT,
        IDLE,
        RECORDING,
        PLAYING,
    }

    /**
     * Both the streamer and the player are created up front, so a mode switch only stops one side
     * and retargets listeners. Views are inflated here, but no session is bound until
     * onPeerInfoUpdated runs.
     */
    public VideoLivePanel(Context context, ILiveVideoEngine liveVideoEngine, boolean inActivity) {
        mContext = context;
        mLiveVideoEngine = liveVideoEngine;
        mVideoStreamer = new VideoMediaStreamer(context);
        mVideoPlayer = new VideoMediaPlayer(context);
        mRecordMode = true;
        mIsShowing = false;
        mIsInActivity = inActivity;
        initViews();
    }

    private void updateCleanMode(boolean cleanMode) {
        // The change is applied only when it differs from the current mode and the control panel
        // allows the switch. Any other call is dropped without effect.
        boolean shouldUpdateCleanMode = cleanMode != mIsCleanMode;
        shouldUpdateCleanMode = shouldUpdateCleanMode && mControlPanel.canSwitchToCleanMode();
        if (shouldUpdateCleanMode) {
            mIsCleanMode = cleanMode;
            mTopBar.setVisibility(cleanMode ? View.INVISIBLE : View.VISIBLE);
            mControlPanel.updateCleanMode(cleanMode);
        }
    }

    private void initViews() {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so showPanel can attach it to whatever container it receives.
        mRootView = (InterceptTouchLayout)inflater.inflate(R.layout.live_panel_view, null);


        mRootView.setInterceptTouchListener(new InterceptTouchLayout.InterceptTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Observes every touch but returns false, so children still receive the event.
                ScreenSizeUtil.ScreenSize screenSize = ScreenSizeUtil.getScreenSize();
                if (mIsLandscapeMode) {
                    // In landscape, heightPixels gives the horizontal extent and widthPixels the
                    // vertical one. A touch in the right quarter and within two control-button
                    // widths of the bottom leaves clean mode untouched. Example: with widthPixels
                    // 1080 and heightPixels 1920, X must exceed 1920*3/4 = 1440 and Y must exceed
                    // 1080 minus twice the button width.
                    boolean isUpvoting = (event.getX() > (screenSize.heightPixels*3)/4) && (event.getY() > (screenSize.widthPixels - 2 * mContext.getResources().getDimension(R.dimen.bibi_live_control_button_width_portrait)));
                    if (!isUpvoting){
                        // Any other landscape touch leaves clean mode at once. If the panel is not
                        // in clean mode, the touch restarts the three-second countdown instead.
                        if (mIsCleanMode) {
                            updateCleanMode(false);
                        } else {
                            mHandler.removeCallbacks(mCleanModeRunnable);
                            mHandler.postDelayed(mCleanModeRunnable, CLEAN_MODE_TIMEOUT_THRESHOLD);
                        }
                    }
                }
                return false;
            }
        });



        mTopBar = (LivePanelTopBar) mRootView.findViewById(R.id.top_bar);

        mDanmakuFrame = (DanmakuFrame) mRootView.findViewById(R.id.danmaku_frame);
        // Four danmaku channels. Animation starts disabled because the panel starts in portrait,
        // and only switchOrientation(true) or changeDanmakuState(true) enable it.
        mDanmakuFrame.setChannelCount(4);
        mDanmakuFrame.disablePlayAnimation();

        mStreamRootView = (FrameLayout) mRootView.findViewById(R.id.stream_root_view);
        mErrorPlaceholder = (LivePanelErrorPlaceholder) mRootView.findViewById(R.id.error_placeholder);
        mSnapshotImageView = (ImageView) mRootView.findViewById(R.id.snapshot_image_view);
        mControlPanel = (LiveControlPanel) mRootView.findViewById(R.id.control_panel);
        mRoomIdTagView = (TagView) mRootView.findViewById(R.id.room_id_tag);
        mRoomIdTagView.setTextColor(mContext.getResources().getColor(R.color.bibi_live_room_id_tag));
    }

    public void setSessionStateChangeListener(VideoLiveSession.ISessionStateListener listener) {
        mSessionStateListener = listener;
    }

    /**
     * Re-running updateMode pushes the flag into the bound session and re-selects the streamer or
     * the player.
     */
    public void setEnable(boolean enable) {
        TLog.d(TAG, "setEnable: enable=[%s]", enable);
        mEnabled = enable;
        updateMode();
    }

    public boolean isRecordMode() {
        return mRecordMode;
    }

    public void checkRecordMode() {
        // Play mode is chosen only when a session is bound and reports a play state. With no
        // session, or in any other state, the panel falls back to record mode.
        if (mSession != null && isPlayingState()) {
            mRecordMode = false;
        } else {
            mRecordMode = true;
        }
    }

    private void updateMode() {
        // The mode is recomputed from the session first, so a value just set by changeToRecordMode
        // or changeToPlayMode is replaced by what the session reports. The inactive side is then
        // stopped, and the active side gets the session (null if none is bound) as its player
        // listener.
        checkRecordMode();
        if (mSession != null) {
            mSession.setEnable(mEnabled);
        }
        if (isRecordMode()) {
            mVideoPlayer.stop();
            mVideoStreamer.setVideoPlayerListener(mSession);
        } else {
            mVideoStreamer.stop();
            mVideoPlayer.setVideoPlayerListener(mSession);
        }
    }

    private void changeToRecordMode() {
        mRecordMode = true;
        updateMode();
    }

    private void changeToPlayMode() {
        mRecordMode = false;
        // The streamer is stopped here only while the session still reports a record state.
        if (mSession.isRecordState()){
            mVideoStreamer.stop();
        }
        updateMode();
    }

    public void startRecord() {
        TLog.i(TAG, "VideoLivePanel::startVideoRecord");
        // Order matters here. The mode switch comes first so the streamer listens to the session,
        // then a stream is requested before the camera preview is placed in the stream container.
        // Pushing starts later, when onVideoSessionStateChanged sees RECORD_READY and starts the
        // streamer with the session URL.
        changeToRecordMode();
        mSession.applyStream();
        mVideoStreamer.startPreview(mStreamRootView);
        mControlPanel.onStartRecord();
        // The snapshot only serves playback, so it is hidden during the camera preview.
        mSnapshotImageView.setVisibility(View.GONE);
        // peer types: 0 = user, 1 = group, 2 = community
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP || mPeerInfo.peerType == PeerInfo.PEER_TYPE_LIVE) {
            updateAudienceCount(mSession.getAudienceCount());
            updateRecorderAvatar(mSession.getOwnerId());
        }


    }

    public void stopRecord() {
        TLog.i(TAG, "VideoLivePanel::stopVideoRecord");
        // Raw audio is detached from the engine before the streamer stops. The session's stream is
        // released only while the session still reports a record state.
        onAudioRecordStopped();
        mVideoStreamer.stop();
        mVideoStreamer.stopPreview();

        if (mSession.isRecordState()) {
            mSession.releaseStream();
        }
        mControlPanel.onStopRecord();
    }

    @Override
    public String getLiveRoomId() {
        // The live room id is the peer id.
        return mPeerInfo.peerId;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return mPeerInfo;
    }

    @Override
    public void startPlay() {
        // Without a URL from the session, nothing starts. Otherwise the snapshot stays visible
        // until onVideoPlayerStateChanged reports PLAYING and hides it.
        if (TextUtils.isEmpty(mSession.getUrl())) {
            TLog.w(TAG, "VideoLivePanel::startPlay failed: no play url");
            return;
        }

        TLog.i(TAG, "VideoLivePanel::startPlay");
        mSnapshotImageView.setVisibility(View.VISIBLE);
        mVideoPlayer.start(mSession.getUrl(), mStreamRootView);
    }

    @Override
    public void pausePlay() {
        mVideoPlayer.pause();
    }

    @Override
    public void upvote() {
        // Each call sends an upvote count of one.
        mSession.upvote(1);
    }

    @Override
    public int getCurrentOrientation() {
        return mChatAssembleViewDelegate.getOrientation();
    }

    @Override
    public void switchOrientation(boolean isLandscapeMode) {
        TLog.d(TAG, "switchOrientation: isLandscapeMode=[%s]", isLandscapeMode);
        mIsLandscapeMode = isLandscapeMode;
        if (mChatAssembleViewDelegate != null) {
            mChatAssembleViewDelegate.changeScreenOrientation(mIsLandscapeMode);
        }
        // The speaker button follows the orientation only for non-live peers.
        if (mPeerInfo.peerType != PeerInfo.PEER_TYPE_LIVE) {
            mControlPanel.updateSpeakerButtonVisibility(isLandscapeMode);
        }

        FrameLayout rootView = (FrameLayout) mRootView.findViewById(R.id.live_content_view);
        // Landscape adds 100 pixels of padding on each side; portrait adds none.
        int horizontalPadding = isLandscapeMode ? 100 : 0;
        rootView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        if (mIsLandscapeMode) {
            mDanmakuFrame.enableAnimation();
        } else {
            mDanmakuFrame.disablePlayAnimation();
        }

        ScreenSizeUtil.ScreenSize screenSize = ScreenSizeUtil.getScreenSize();
        // The danmaku frame spans heightPixels in landscape and widthPixels in portrait.
        int contentWidth = mIsLandscapeMode ? screenSize.heightPixels : screenSize.widthPixels;
        mDanmakuFrame.setFrameWidth(contentWidth);


        // The third argument is true in portrait, and the fourth marks the session as not idle.
        mTopBar.updateTopBarLayout(mPeerInfo, mSession.getOwnerId(), !mIsLandscapeMode, false);
        mControlPanel.onScreenOrientationChanged(mIsLandscapeMode);

        // Portrait always leaves clean mode. The pending countdown is then removed, and a new
        // three-second one starts only in landscape.
        if (!mIsLandscapeMode) {
            updateCleanMode(false);
        }
        mHandler.removeCallbacks(mCleanModeRunnable);
        if (mIsLandscapeMode) {
            mHandler.postDelayed(mCleanModeRunnable, CLEAN_MODE_TIMEOUT_THRESHOLD);
        }
    }

    @Override
    public void switchCamera() {
        mVideoStreamer.switchCamera();
    }

    @Override
    public void setAudioMute(boolean isMute) {
        // While the user is talking, mute requests from the controls are ignored. They also never
        // touch the saved mute mode that setMute restores.
        if (!isTalking()) {
            mVideoStreamer.setMuted(isMute);
            mVideoPlayer.setMuted(isMute);
        }
    }

    @Override
    public void changeDanmakuState(boolean enable) {
        if (enable) {
            mDanmakuFrame.enableAnimation();
        } else {
            mDanmakuFrame.disablePlayAnimation();
        }
    }

    @Override
    public void quitLiveRoom() {
        // Leaving the room has no effect while the user is talking.
        if (!isTalking()) {
            mSessionStateListener.dismissChatPanel();
        }
    }

    private void stopPlay() {
        TLog.i(TAG, "VideoLivePanel::stopPlay");
        mVideoPlayer.stop();

        // The session is told to stop only while it still reports a play state.
        if (mSession.isPlayState()) {
            mSession.stopPlayVideo();
        }
    }

    public VideoLiveSession.State getState() {
        // With no session bound, the state is reported as IDLE.
        return mSession == null ? VideoLiveSession.State.IDLE : mSession.getSessionState();
    }

    public LiveVideoStatus getLiveVideoStatus(PeerInfo peerInfo) {
        LiveVideoStatus videoStatus = LiveVideoStatus.IDLE;
        if (!canEnableVideo(peerInfo)) {
            videoStatus = LiveVideoStatus.DISCONNECT;
        } else if (mIsShowing) {
            if (isRecordState()) {
                videoStatus = LiveVideoStatus.RECORDING;
            } else if (isPlayingState()) {
                videoStatus = LiveVideoStatus.PLAYING;
            }
        }
        return videoStatus;
    }

    private void onAudioRecordStarted() {
        // Routes the streamer's raw microphone data to the video engine. onAudioRecordStopped
        // removes the listener and turns raw data back on in the engine.
        mVideoStreamer.setAudioRawDataListener(VideoEngine.getInst());
    }

    private void onAudioRecordStopped() {
        mVideoStreamer.setAudioRawDataListener(null);
        VideoEngine.getInst().setAudioRawDataEnable(true);
    }

    public View getRootView() {
        return mRootView;
    }

    public void showPanel(PeerInfo peerInfo, ViewGroup container) {
        TLog.d(TAG, "showPanel: peerInfo=[%s], parentView=[%s], mIsShowing=[%s], mEnabled=[%s]", peerInfo, container, mIsShowing, mEnabled);
        // The panel attaches only when it is not already showing, a container is given and it is
        // enabled. Callers must therefore call setEnable(true) before the first show, since the
        // onPeerInfoUpdated call below comes after this check.
        if (!mIsShowing && container != null && mEnabled) {

            // Silent groups are refused. This expects a group call interface to exist for the
            // group's peer id.
            boolean isGroupSilent = peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP && MicroCallActionManager.getInst().getGroupCallInterface(peerInfo.peerId).isSilent();
            if (isGroupSilent) {
                TLog.w(TAG, "showPanel: group is silent, return");
                return;
            }

            // Detaches the root view from any previous parent so it sits in exactly one container,
            // then brings it to the front.
            if (mRootView.getParent() != container) {
                if (mRootView.getParent() != null) {
                    ((ViewGroup) mRootView.getParent()).removeView(mRootView);
                }
                container.addView(mRootView);
                container.bringChildToFront(mRootView);
            }
            mRootView.setVisibility(View.VISIBLE);

            mIsShowing = true;

            mPeerInfo = peerInfo;
            // After the session is rebound, the control panel's mute choice is reapplied as a
            // lasting mute. That also stores it as the mode to restore after talking.
            onPeerInfoUpdated(peerInfo);
            setMute(mControlPanel.isMuteRecording(), false);
            mStreamRootView.setVisibility(View.VISIBLE);
            mErrorPlaceholder.setVisibility(View.INVISIBLE);
        }
    }

    public void dismissPanel() {
        TLog.d(TAG, "dismissPanel");

        // Stops whichever side the current mode drives.
        if (mRecordMode) {
            stopRecord();
        } else {
            stopPlay();
        }

        mControlPanel.updateSpeakerButtonVisibility(false);
        if (mSessionStateListener != null) {
            mSessionStateListener.onHideVideoPanel();
        }
        mIsShowing = false;
        WakeLockManager.getInst().releaseWakeLock();
        // Live rooms keep the view attached and show the error placeholder; other peers detach the
        // view from its parent.
        if (mPeerInfo.peerType != PeerInfo.PEER_TYPE_LIVE && mRootView.getParent() != null) {
            ((ViewGroup)mRootView.getParent()).removeView(mRootView);
        }
        mStreamRootView.setVisibility(View.GONE);
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_LIVE) {
            mErrorPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        TLog.d(TAG, "onPeerInfoUpdated: peerInfo=[%s]", peerInfo);
        mPeerInfo = peerInfo;
        // Every update rebinds mSession to the engine's session for this peer id and becomes its
        // delegate. The session != mSession checks then drop callbacks from any session bound
        // earlier.
        mSession = mLiveVideoEngine.getLiveSession(mPeerInfo.peerId);
        mSession.setDelegate(this);
        // setEnable runs updateMode, so record or play mode is settled from the new session before
        // the snapshot choice below.
        setEnable(canEnableVideo(peerInfo));
        updateAudienceCount(mSession.getAudienceCount());
        updateVoteCount(mSession.getUpvoteCount());
        mTopBar.updateLivePanelControlDelegate(this);
        mControlPanel.updateControlDelegate(this);

        // In play mode, a PLAY_READY session shows the snapshot and puts the controls in the PAUSE
        // state until playback starts.
        if (!mRecordMode && isReadyToPlay()) {
            mSnapshotImageView.setVisibility(View.VISIBLE);
            mControlPanel.updateControlPanelState(LiveControlPanel.LiveControlState.PAUSE);
        } else {
            mSnapshotImageView.setVisibility(View.GONE);
        }
        if (mIsInActivity && peerInfo.peerType != PeerInfo.PEER_TYPE_LIVE) {
            mRootView.setPadding(0, ScreenSizeUtil.getStatusBarHeight(), 0, 0);
        }

        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_LIVE) {
            mRoomIdTagView.setVisibility(View.VISIBLE);
            mRoomIdTagView.setText(String.format(mContext.getString(R.string.bibi_live_room_id), getLiveRoomId()));
        } else {
            mRoomIdTagView.setVisibility(View.GONE);
        }


    }

    /**
     * Single chats need an existing micro call interface, while groups and live rooms are always
     * allowed. A null peer or any other type yields false.
     */
    private boolean canEnableVideo(PeerInfo peerInfo) {
        boolean ret = false;
        if (peerInfo != null) {
            String peerId = peerInfo.peerId;
            MicroCallActionManager microCallActionManager = MicroCallActionManager.getInst();
            if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                MicroCallInterface microCallInterface = microCallActionManager.getMicroCallInterface(peerId);
                if (microCallInterface != null) {
                    ret = true;
                }
            } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                ret = true;
            } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_LIVE) {
                ret = true;
            }
        }
        return ret;
    }

    private void updateAudienceCount(int currentAudienceCount) {
        mTopBar.updateAudienceCount(currentAudienceCount);
    }

    private void updateVoteCount(int count) {
        // A new count of -1 passes only the total, whereas onUpvoteChanged passes both the total
        // and the new count.
        mControlPanel.onUpvoteCountChanged(count, -1);
    }

    private void updateRecorderAvatar(String userId) {
        // Empty ids leave the current avatar in place.
        if (!TextUtils.isEmpty(userId)) {
            mTopBar.updateRecorderAvatar(userId);
        }
    }

    public boolean isPlayingState() {
        // These state queries read the bound session and require one to be bound.
        return mSession.isPlayState();
    }

    public boolean isReadyToPlay() {
        return mSession.getSessionState() == VideoLiveSession.State.PLAY_READY;
    }

    public boolean isRecording() {
        return mSession.getSessionState() == VideoLiveSession.State.RECORDING;
    }

    public boolean isPlaying() {
        return mSession.getSessionState() == VideoLiveSession.State.PLAYING;
    }
    public boolean isRecordState(){
        return mSession.isRecordState();
    }

    public boolean isIdleState() {
        // Idle means the session is in neither a play state nor a record state.
        return !isPlayingState() && !isRecordState();
    }

    public void setAssembleViewDelegate(IChatAssembleViewDelegate delegate) {
        mChatAssembleViewDelegate = delegate;
    }

    @Override
    public void onVideoSessionStateChanged(VideoLiveSession session, VideoLiveSession.State oldState, VideoLiveSession.State newState) {
        // Ignores callbacks from any session other than the bound one, every change while
        // disabled, and transitions into the same state.
        if (session != mSession || !mEnabled) {
            return;
        }

        if (oldState == newState) {
            return;
        }

        TLog.d(TAG, String.format("VideoLivePanel::onVideoSessionStateChanged: oldState = [%s], newState = [%s]", oldState, newState));
        if (newState == VideoLiveSession.State.RECORDING) {
            WakeLockManager.getInst().acquireForegroundLock();
        } else if (newState == VideoLiveSession.State.RECORD_READY) {
            // RECORD_READY starts pushing the camera stream to the session's URL.
            mVideoStreamer.start(mSession.getUrl());
        } else if (newState == VideoLiveSession.State.PLAY_READY) {
            // PLAY_READY remembers the owner, resets the audience count to zero until the player
            // reports PLAYING, puts the controls in PAUSE and switches to play mode.
            mCurrentOwnerId = session.getOwnerId();
            updateAudienceCount(0);
            updateRecorderAvatar(isRecordState() ? ContactManager.getInst().getHostUserId() : mSession.getOwnerId());
            mControlPanel.updateControlPanelState(LiveControlPanel.LiveControlState.PAUSE);
            changeToPlayMode();
        } else if (newState == VideoLiveSession.State.IDLE) {
            // IDLE tears down the record side. If playback was ending while the chat panel is
            // shown, it toasts the owner's name a quarter of the screen width from the top and
            // returns to portrait.
            stopRecord();
            if ((oldState == VideoLiveSession.State.PLAYING || oldState == VideoLiveSession.State.PLAY_READY) && mChatAssembleViewDelegate != null
                    && mChatAssembleViewDelegate.isAssembleViewShown() && mIsShowing) {
                String ownerDisplayName = getOwnerDisplayName();
                String message = mContext.getString(R.string.video_finish_format, ownerDisplayName);
                int offsetY = ScreenSizeUtil.getScreenSize().widthPixels / 4;
                ToastUtil.forceToShowToastInChatPanelAtTop(mChatAssembleViewDelegate.getType(), message, offsetY);
                switchOrientation(false);
            }
            mCurrentOwnerId = "";
            WakeLockManager.getInst().releaseWakeLock();
        }

        if (mSessionStateListener != null) {
            mSessionStateListener.onVideoSessionStateChanged(newState);
        }
        // INIT also counts as idle for the top bar layout.
        boolean isIdleState = (newState == VideoLiveSession.State.IDLE || newState == VideoLiveSession.State.INIT);
        mTopBar.updateTopBarLayout(mPeerInfo, mSession.getOwnerId(), !mIsLandscapeMode, isIdleState);

    }

    @Override
    public void onVideoPlayerStateChanged(VideoLiveSession session, VideoPlayerState oldState, VideoPlayerState newState) {
        // Player changes are ignored while the session is in a record state.
        if (session != mSession || isRecordState()) {
            return;
        }
        TLog.d(TAG, String.format("VideoLivePanel::onVideoPlayerStateChanged: oldState = [%s], newState = [%s]", oldState, newState));
        // PLAYING hides the snapshot and takes the foreground wake lock. PAUSE only releases the
        // lock, and any other state shows the snapshot again and releases it.
        if (newState == VideoPlayerState.PLAYING) {
            mSnapshotImageView.setVisibility(View.GONE);
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP || mPeerInfo.peerType == PeerInfo.PEER_TYPE_LIVE) {
                mTopBar.updateAudienceCount(mSession.getAudienceCount());
                updateAudienceCount(mSession.getAudienceCount());
                updateRecorderAvatar(isRecordState() ? ContactManager.getInst().getHostUserId() : mSession.getOwnerId());
            }
            WakeLockManager.getInst().acquireForegroundLock();

            mCurrentOwnerId = session.getOwnerId();
        } else if (newState == VideoPlayerState.PAUSE) {
            WakeLockManager.getInst().releaseWakeLock();
        } else {
            mSnapshotImageView.setVisibility(View.VISIBLE);
            WakeLockManager.getInst().releaseWakeLock();
        }
        mControlPanel.onPlayerStateChanged(newState);
    }

    @Override
    public void onAudienceChanged(VideoLiveSession session, int totalCount) {
        if (session != mSession) {
            return;
        }
        TLog.i(TAG, String.format("VideoLivePanel::onAudienceChanged totalCount=[%d]", totalCount));
        updateAudienceCount(totalCount);
        // The avatar shows the host user's own id while recording, and the session owner's
        // otherwise.
        updateRecorderAvatar(isRecordState() ? ContactManager.getInst().getHostUserId() : mSession.getOwnerId());
    }

    @Override
    public void onUpvoteChanged(VideoLiveSession session, int totalCount, int newCount) {
        if (session != mSession) {
            return;
        }
        TLog.d(TAG, String.format("VideoLivePanel::onUpvoteChanged totalCount=[%d] newCount=[%d]", totalCount, newCount));
        mControlPanel.onUpvoteCountChanged(totalCount, newCount);
    }

    @Override
    public void onCommentResult(VideoLiveSession session, ArrayList<BiBiCommentItem> commentItemArrayList, boolean isInit) {
        if (session != mSession) {
            return;
        }
        TLog.d(TAG, "onCommentResult: session=[%s], commentList=[%s]", session, commentItemArrayList);
        // Empty lists, portrait mode and the initial batch add no danmaku. Comments that arrive in
        // portrait are not kept for later.
        if (commentItemArrayList == null || commentItemArrayList.isEmpty()) {
            return;
        }

        if (!mIsLandscapeMode) {
            return;
        }
        // 初始化的时候不显示评论
        if (!isInit) {
            for (BiBiCommentItem item : commentItemArrayList) {
                CommentDanmakuItem danmakuItem = new CommentDanmakuItem(mContext, item);
                mDanmakuFrame.addDanmaku(danmakuItem);
            }

        }
    }

    @Override
    public void onVideoSnap(VideoLiveSession session, String url) {
        if (session != mSession) {
            return;
        }
        TLog.d(TAG, String.format("VideoLivePanel::onVideoSnap url=[%s]", url));
        // The snapshot image is loaded from the given URL into the placeholder view.
        GlideImageLoader.loadFromUrl(mContext, url, mSnapshotImageView);
    }

    @Override
    public void onQuit(VideoLiveSession session) {
        if (session != mSession) {
            return;
        }
        TLog.i(TAG, "VideoLivePanel::onQuit");
        // Stops both sides and reports INIT straight to the listener, without passing through
        // onVideoSessionStateChanged.
        mVideoPlayer.stop();
        mVideoStreamer.stop();
        mSessionStateListener.onVideoSessionStateChanged(VideoLiveSession.State.INIT);
    }

    @Override
    public void onVideoPlayerError(VideoLiveSession session, final VideoPlayerErrorCode errorCode) {
        if (session != mSession) {
            return;
        }

        // Example: two CONNECT_BREAK reports in a row while playing show one dialog. Once that
        // dialog's runnable resets the code to NONE, the next CONNECT_BREAK shows the dialog
        // again.
        if(mLastErrorCode == errorCode){
            TLog.w(TAG, String.format("onVideoPlayerError: same error code, mLastErroCode = [%s]", mLastErrorCode));
            return;
        }

        mLastErrorCode = errorCode;

        TLog.i(TAG, String.format("VideoLivePanel::onVideoPlayerError errorCode=[%s]", errorCode.toString()));
        // For a camera permission or capture failure, confirming the dialog broadcasts the video
        // guide intent, clears the code and dismisses the panel. With no chat delegate, no dialog
        // appears and the code stays set.
        if (errorCode == VideoPlayerErrorCode.CAMERA_AUTH_DENIED || errorCode == VideoPlayerErrorCode.CAMERA_CAPTURE_FAILED) {
            Runnable verifyListener = new Runnable() {
                @Override
                public void run() {

                    Intent it = new Intent("com.daltedex.andes.permission.video_guide");
                    mContext.sendBroadcast(it);
                    mLastErrorCode = VideoPlayerErrorCode.NONE;
                    dismissPanel();
                }
            };

            if(mChatAssembleViewDelegate != null){
                DialogUtils.showDialogInChatPanel(mChatAssembleViewDelegate.getType(), mContext,
                        mContext.getString(R.string.video_permission_dialog_title),
                        mContext.getString(R.string.video_permission_dialog_content),
                        2,
                        mContext.getString(R.string.video_permission_dialog_ok),
                        null,
                        verifyListener,
                        null);
            }

        } else if (errorCode == VideoPlayerErrorCode.CONNECT_BREAK) {
            // A connection break shows a player message or a recorder message, and each dialog's
            // runnable clears the code. If the session is in neither state, the code stays set.
            if(isPlayingState()){
                Runnable verifyListener = new Runnable() {
                    @Override
                    public void run() {
                        mLastErrorCode = VideoPlayerErrorCode.NONE;
                    }
                };
                if(mChatAssembleViewDelegate != null){
                    DialogUtils.showDialogInChatPanel(mChatAssembleViewDelegate.getType(), mContext,
                            mContext.getString(R.string.video_connect_break_title),
                            mContext.getString(R.string.video_connect_break_message_player),
                            1,
                            mContext.getString(R.string.video_connect_break_ok),
                            null,
                            verifyListener,
                            verifyListener);
                }
            }
            else if(isRecordState()){
                Runnable verifyListener = new Runnable() {
                    @Override
                    public void run() {
                        mLastErrorCode = VideoPlayerErrorCode.NONE;
                    }
                };
                if(mChatAssembleViewDelegate != null){
                    DialogUtils.showDialogInChatPanel(mChatAssembleViewDelegate.getType(), mContext,
                            mContext.getString(R.string.video_connect_break_title),
                            mContext.getString(R.string.video_connect_break_message_recorder),
                            1,
                            mContext.getString(R.string.video_connect_break_ok),
                            null,
                            verifyListener,
                            null);
                }
            }

        } else if (errorCode == VideoPlayerErrorCode.CONNECT_FAILED) {
            // A connection failure while recording shows a toast if the panel is shown, then
            // dismisses the panel. The code is reset in every case, so the next failure is handled
            // again.
            if(isRecordState()){
                if (mIsShowing && mChatAssembleViewDelegate != null) {
                    ToastUtil.forceToShowToastInChatPanel(mChatAssembleViewDelegate.getType(), TPApplication.getAppContext().getString(R.string.video_connect_fail));
                }
                dismissPanel();
            }
            mLastErrorCode = VideoPlayerErrorCode.NONE;
        } else {
            // Any other code is cleared without further action.
            mLastErrorCode = VideoPlayerErrorCode.NONE;
        }
    }

    /**
     * For a group, the owner is the cached id, or the session's owner when that is empty; for a
     * single chat it is the peer id. Recording overrides both with the host user's own id, and a
     * live room gets null unless recording.
     */
    private String getOwnerDisplayName() {
        String ownerId = null;
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            ownerId = TextUtils.isEmpty(mCurrentOwnerId) ? mSession.getOwnerId() : mCurrentOwnerId;
        } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            ownerId = mPeerInfo.peerId;
        }
        if(isRecordState())
            ownerId = ContactManager.getInst().getHostUserId();
        return UserMetaInfoManager.getInst().getContactItemByUserId(ownerId).getName();
    }


    /**
     * A group counts as talking when its talk state is TALKING. A single chat also needs the call
     * to be in TALK state, and live rooms or unknown peers never count as talking.
     */
    private boolean isTalking() {
        boolean result = false;
        if (mPeerInfo != null) {
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
                if (groupCallInterface != null) {
                    result = groupCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING;
                }
            } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
                if (microCallInterface != null) {
                    result = (microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_TALK
                            && microCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING);
                }
            }
        }
        return result;
    }
    /**
     * ---------------------------handle event conflict between audio and video---------------------------
     */
    @Override
    public void onEventEnterTalk() {
        TLog.d(TAG, "onEventEnterTalk");
        // Saves the user's mute choice before forcing a temporary mute, so onEventEnterTalkIdle
        // can restore it.
        mIsOriginalMuteMode = mControlPanel.isMuteRecording();
        setMute(true, true);
        onAudioRecordStarted();
    }

    @Override
    public void onEventEnterTalkIdle() {
        TLog.d(TAG, "onEventEnterTalkIdle");
        // The restore is not temporary, so it writes the same value back as the saved mode.
        setMute(mIsOriginalMuteMode, false);
        onAudioRecordStopped();
    }

    @Override
    public void onEventEnterListen() {
        TLog.d(TAG, "onEventEnterListen");
        // Listening mutes the same way as talking but does not route raw microphone data to the
        // engine.
        mIsOriginalMuteMode = mControlPanel.isMuteRecording();
        setMute(true, true);
    }

    private void setMute(boolean mute, boolean temporary) {
        // A lasting call updates the saved mode, while a temporary one keeps it for the later
        // restore. The streamer and the player are always muted together, and the control panel is
        // told.
        if (!temporary) {
            mIsOriginalMuteMode = mute;
        }
        mVideoStreamer.setMuted(mute);
        mVideoPlayer.setMuted(mute);
        mControlPanel.onAudioMuteStateChanged(mute);
    }
}
