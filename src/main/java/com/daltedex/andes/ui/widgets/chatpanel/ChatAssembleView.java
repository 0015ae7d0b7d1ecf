/*
 * Combines a chat panel, a video live panel, a 3D emoticon proxy, a shield mask and a
 * floating-emoji frame into one layered view, and passes call, group and video-session events on
 * to them. The window lifecycle comes in pairs. onAddToWindow and onRemoveFromWindow register and
 * unregister the emoticon listener. onShownInWindow and onDismissFromWindow take and release audio
 * focus, set and clear this view on the chat panel controller, and register and unregister the
 * video terminal. setAssembleViewDelegate and setPeerInfo must run first, because onShownInWindow,
 * checkToDismiss and the eventEnter handlers read the delegate or mPeerInfo without null checks.
 * Whether the video panel is visible follows the session state reported to
 * onVideoSessionStateChanged.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.daltedex.andes.actionmanager.AppStateManager;
import com.daltedex.andes.actionmanager.engine.GroupStatusChangeInfo;
import com.daltedex.andes.actionmanager.engine.GroupStatusChangeType;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.emoticon.EmoticonView;
import com.daltedex.andes.tempFeature.floatEmoji.TempEmojiUtil;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.chatpanel.shieldmask.ChatShieldMaskView;
import com.daltedex.andes.ui.widgets.chatpanel.shieldmask.IShieldModeDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.shieldmask.ShieldMaskController;
import com.daltedex.andes.ui.widgets.emojiboard.ChatPanel3DEmoticonProxy;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.video.engine.AudioVideoPeacemaker;
import com.daltedex.andes.video.engine.VideoEngine;
import com.daltedex.andes.video.engine.VideoLiveSession;
import com.daltedex.andes.video.widget.VideoLivePanel;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.walkietalkie.R;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * Acts as shield-mode delegate for ShieldMaskController, session listener for VideoLivePanel and
 * video-panel delegate for ChatPanelView; each of them calls back into this view.
 */
public class ChatAssembleView extends FrameLayout implements IShieldModeDelegate, VideoLiveSession.ISessionStateListener,
    ChatPanelView.IVideoPanelDelegate {
    private static String TAG = ChatAssembleView.class.getSimpleName();
    /**
     * Conversation currently shown; it stays null until setPeerInfo is called, and several methods
     * dereference it directly.
     */
    private PeerInfo mPeerInfo;

    private ChatPanelView mChatPanelView;

    private VideoLivePanel mVideoLivePanel;
    private FrameLayout mVideoRootView;

    private ChatPanel3DEmoticonProxy mChatPanel3DEmoticonProxy;

    private View mTopView;
    private View mTouchToQuitView;
    private FrameLayout mEmojiFrame;

    /**
     * Supplies the context, the display type (activity or float window) and orientation changes;
     * the same instance is shared with both child panels.
     */
    private IChatAssembleViewDelegate mAssembleViewDelegate;

    //shield mode
    private ShieldMaskController mShieldMaskController;
    /**
     * Its visibility is the shield-mode state: isShieldMode reports true whenever the mask is not
     * GONE.
     */
    private ChatShieldMaskView mChatShieldMaskView;

    /**
     * Set only when enableShieldMode toggled speaker mode, so disableShieldMode toggles it back
     * only in that case.
     */
    private boolean mIsTemporarySpeakerMode = false;
    /**
     * True between onShownInWindow and onDismissFromWindow.
     */
    private boolean mIsChatShown = false;

    /**
     * insideActivity is handed only to the VideoLivePanel created in setupContentView.
     */
    public ChatAssembleView(final Context context, AttributeSet attrs, boolean insideActivity) {
        super(context, attrs);
        setupContentView(context, insideActivity);
    }

    public ChatAssembleView(Context context, AttributeSet attrs, int defStyleAttr, boolean insideActivity) {
        super(context, attrs, defStyleAttr);
        setupContentView(context, insideActivity);
    }

    public ChatAssembleView(Context context, boolean insideActivity) {
        super(context);
        setupContentView(context, insideActivity);
    }

    /**
     * The views must be looked up before setupContentViewSize runs, because it resizes the top
     * frame, the chat panel and the emoji frame.
     */
    private void setupContentView(final Context context, boolean insideActivity) {
        inflate(context, R.layout.chat_assemble_view, this);
        mChatPanelView = (ChatPanelView) findViewById(R.id.chat_panel);
        mTopView = findViewById(R.id.top_frame);
        mTouchToQuitView = findViewById(R.id.touch_to_quit_view);
        mEmojiFrame = (FrameLayout) findViewById(R.id.emoji_frame);

        setupContentViewSize();


        mChatShieldMaskView = (ChatShieldMaskView) findViewById(R.id.chat_mask_view);
        EmoticonView emoticonView = (EmoticonView) findViewById(R.id.view_emoticon);
        mChatPanel3DEmoticonProxy = new ChatPanel3DEmoticonProxy(emoticonView);
        mChatPanelView.setVoiceEmoticonDelegate(mChatPanel3DEmoticonProxy);
        mShieldMaskController = new ShieldMaskController(context, this);
        mVideoLivePanel = new VideoLivePanel(context, VideoEngine.getInst(), insideActivity);
        mVideoLivePanel.setSessionStateChangeListener(this);
        mVideoRootView = (FrameLayout) findViewById(R.id.video_root_view);
        mVideoRootView.addView(mVideoLivePanel.getRootView());
        // The video root starts hidden; it appears only through showVideoPanel, which is driven by
        // session states or setPeerInfo.
        mVideoLivePanel.getRootView().setVisibility(INVISIBLE);

        mChatPanelView.setVideoPanelDelegate(this);
        // A tap outside the panel closes both panels directly and skips the confirmation that
        // checkToDismiss can show.
        mTouchToQuitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TLog.d(TAG, "mTouchToQuitView onClick....");
                dismiss();
            }
        });
    }

    /**
     * Forwards the delegate so both child panels report to the same owner.
     */
    public void setAssembleViewDelegate(IChatAssembleViewDelegate delegate) {
        mAssembleViewDelegate = delegate;
        mChatPanelView.setAssembleViewDelegate(mAssembleViewDelegate);
        mVideoLivePanel.setAssembleViewDelegate(mAssembleViewDelegate);
    }

    public PeerInfo getPeerInfo() {
        return mPeerInfo;
    }

    /**
     * Pushes the new peer to every child. A video session that is still in a playing state keeps
     * its panel shown; in any other state the panel is dismissed.
     */
    public void setPeerInfo(final PeerInfo peerInfo) {
        mPeerInfo = peerInfo;
        mChatPanelView.setPeerInfo(peerInfo);
        mVideoLivePanel.onPeerInfoUpdated(peerInfo);
        mChatPanel3DEmoticonProxy.updatePeerInfo(peerInfo);

        //keep video status
        if(mVideoLivePanel.isPlayingState()){
            showVideoPanel();
        } else {
            mVideoLivePanel.dismissPanel();
        }
    }

    //// video dismiss
    public void setStartForVideo(){
        // The playback hint is shown only when no video session is in a playing state.
        if(!mVideoLivePanel.isPlayingState()){
            mChatPanelView.showChatPanelHint(IChatPanelActionDelegate.HINT_TYPE_VIDEO_PLAYBACK);
        }
    }

    /**
     * Runs dismissRunnable either at once or after a confirm dialog, depending on video state.
     * Idle runs it at once. Recording always asks first. Playing asks for a single peer, and for a
     * group only when a group call exists and is not silent. Any other state runs it at once. The
     * cancel action is null, so cancelling never runs dismissRunnable. Example: a group peer whose
     * group call is silent gets no dialog, and the runnable runs at once.
     */
    public void checkToDismiss(final Runnable dismissRunnable){
        Context context = mAssembleViewDelegate.getDelegateContext();
        if (mVideoLivePanel.isIdleState()) {
            if(dismissRunnable != null){
                dismissRunnable.run();
            }
        } else if (mVideoLivePanel.isRecordState()) {
            DialogUtils.showDialogInChatPanel(mAssembleViewDelegate.getType(), context,
                    context.getString(R.string.video_back_alert_title),
                    context.getString(R.string.video_back_alert_recorder_msg),
                    2, context.getString(R.string.video_back_alert_ok),
                    context.getString(R.string.video_back_alert_cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Recording is stopped before the dismiss action runs.
                            stopVideoRecord();

                            if(dismissRunnable != null){
                                dismissRunnable.run();
                            }
                        }
                    }, null);
        } else if (mVideoLivePanel.isPlaying()) {
            boolean shouldWarning = false;
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                shouldWarning = true;
            } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                MicroCallActionManager micro = MicroCallActionManager.getInst();
                // May return null when no group call exists; in that case shouldWarning stays
                // false and no dialog appears.
                GroupCallInterface groupCallInterface = micro.getGroupCallInterface(mPeerInfo.peerId);

                if (groupCallInterface != null  && !groupCallInterface.isSilent()) {
                    shouldWarning = true;
                }
            }

            if (shouldWarning) {
                DialogUtils.showDialogInChatPanel(mAssembleViewDelegate.getType(), context,
                        context.getString(R.string.video_back_alert_title),
                        context.getString(R.string.video_back_alert_player_msg),
                        2, context.getString(R.string.video_back_alert_ok),
                        context.getString(R.string.video_back_alert_cancel),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The confirm action in the playing branch also calls
                                // stopVideoRecord, then dismisses.
                                stopVideoRecord();

                                if(dismissRunnable != null){
                                    dismissRunnable.run();
                                }
                            }
                        }, null);
            } else if (dismissRunnable != null) {
                dismissRunnable.run();
            }
        } else {
            if(dismissRunnable != null){
                dismissRunnable.run();
            }
        }
    }

    /**
     * Hides both panels unconditionally; dismissChatPanel wraps this call in checkToDismiss.
     */
    public void dismiss() {
        mChatPanelView.dismissPanel();
        mVideoLivePanel.dismissPanel();
    }

    // window lifecycle
    public void onAddToWindow(){
        // While the view is attached, 3D emoticon events reach the proxy; onRemoveFromWindow
        // removes the same listener.
        StateEngine.getInst().getEmoticonManager().register3DEmoticonListener(mChatPanel3DEmoticonProxy);
        mChatPanelView.onAddToWindow();
    }

    public void onRemoveFromWindow(){
        StateEngine.getInst().getEmoticonManager().unregister3DEmoticonListener(mChatPanel3DEmoticonProxy);
        mChatPanelView.onRemoveFromWindow();
    }

    /**
     * Claims audio focus and registers this view with the chat panel controller before the chat
     * panel is told it is shown. A single peer that is already listening gets the distance sensor
     * at once, so the shield mask can engage mid-call.
     */
    public void onShownInWindow() {
        TLog.d(TAG, "onShownInWindow");
        AudioUtils.requestAudioFocus(AudioUtils.FOCUS_MODE_GAIN);
        StateDriver.getInst().getChatPanelController().setChatAssembleView(this);
        mChatPanelView.onShownInWindow();
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            MicroCallInterface microCall = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
            if (microCall != null && microCall.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                mShieldMaskController.registerDistanceSensor();
            }
        }
        // For a float window, showing the panel is reported to AppStateManager as the app coming
        // to the foreground.
        if (mAssembleViewDelegate.getType() == ChatPanelControlDelegateType.FLOAT_WINDOW) {
            AppStateManager.getInst().respondAppMoveToForeground();
        }

        mIsChatShown = true;

        //remove float emoji anim
        if(mEmojiFrame.getChildCount() > 0){
            mEmojiFrame.removeAllViews();
        }

        AudioVideoPeacemaker.getInst().registerVideoTerminal(mVideoLivePanel);
    }

    /**
     * Undoes what onShownInWindow set up, and also hides the video panel and stops the distance
     * sensor.
     */
    public void onDismissFromWindow() {
        TLog.d(TAG, "onDismissFromWindow");
        AudioUtils.releaseAudioFocus(AudioUtils.FOCUS_MODE_GAIN);
        StateDriver.getInst().getChatPanelController().setChatAssembleView(null);
        mChatPanelView.onDismissFromWindow();
        mVideoLivePanel.dismissPanel();
        mShieldMaskController.unregisterDistanceSensor();
        // Unlike onShownInWindow, this path allows a missing delegate.
        if(mAssembleViewDelegate != null && mAssembleViewDelegate.getType() == ChatPanelControlDelegateType.FLOAT_WINDOW){
            AppStateManager.getInst().respondAppMoveToBackground();
        }

        AudioVideoPeacemaker.getInst().unregisterVideoTerminal(mVideoLivePanel);
        mIsChatShown = false;
    }

    public boolean isChatPanelShown(){
        return mIsChatShown;
    }

    /**
     * Landscape lets the top frame fill the parent; portrait recomputes every size through
     * setupContentViewSize.
     */
    public void setScreenOrientationChanged(boolean changeToLand, boolean isRootActivityActive) {
        if (changeToLand) {
            mTopView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            setupContentViewSize();
        }
        mChatPanelView.setScreenOrientation(changeToLand, isRootActivityActive);
    }

    /**
     * Sizes the top frame so it overlaps the chat panel by half an avatar. Example: screen 1920,
     * panel 800, avatar 120 gives topFrameHeight 1920-800+60=1180 and topMargin 1180-60=1120, so
     * the panel ends at the screen bottom. The emoji frame covers the same 1180-pixel top area
     * across the full screen width. Halving uses integer division, so an avatar of 121 also gives
     * 60.
     */
    private void setupContentViewSize() {
        int chatPanelHeight = ScreenSizeUtil.getChatPanelHeight();
        int screenHeight = ScreenSizeUtil.getNoNavbarScreenHeight();
        int topFrameHeight = screenHeight - chatPanelHeight + DimentionUtil.getDimen(R.dimen.chat_panel_avatar_size) / 2;
        mTopView.getLayoutParams().height = topFrameHeight;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mChatPanelView.getLayoutParams();
        flp.topMargin = topFrameHeight - DimentionUtil.getDimen(R.dimen.chat_panel_avatar_size) / 2;
        mChatPanelView.setLayoutParams(flp);

        FrameLayout.LayoutParams emojiLp = (LayoutParams) mEmojiFrame.getLayoutParams();
        emojiLp.width = ScreenSizeUtil.getScreenSize().widthPixels;
        emojiLp.height = topFrameHeight;
        mEmojiFrame.setLayoutParams(emojiLp);
    }

    /**
     * Switches the panel to portrait, then shows it for the current peer inside the video root.
     */
    private void showVideoPanel(){
        mVideoLivePanel.switchOrientation(false);
        mVideoLivePanel.showPanel(mPeerInfo, mVideoRootView);
    }

    public void eventEnterTalk(PeerInfo peerInfo) {
        mChatPanelView.eventEnterTalk(peerInfo);
    }

    /**
     * The video panel is re-enabled only when the event is for the peer on screen and the state is
     * TALK.
     */
    public void eventEnterTalkIdle(PeerInfo peerInfo, MicroCallState currentState) {
        mChatPanelView.eventEnterTalkIdle(peerInfo, currentState);
        mShieldMaskController.unregisterDistanceSensor();
        if(mPeerInfo.equals(peerInfo) && currentState == MicroCallState.MICROCALL_STATE_TALK) {
            mVideoLivePanel.setEnable(true);
        }
    }

    /**
     * Listening arms the distance sensor so the shield mask can switch on; talk-idle, disconnect
     * and onDismissFromWindow disarm it.
     */
    public void eventEnterListen(PeerInfo peerInfo) {
        mChatPanelView.eventEnterListen(peerInfo);
        //shield mask mode
        mShieldMaskController.registerDistanceSensor();
    }

    public void eventEnterUserPickupIncoming(PeerInfo peerInfo) {
        mChatPanelView.eventUserPickupIncoming(peerInfo);
    }

    /**
     * For the peer on screen, the video panel is unmuted, disabled and hidden; events for other
     * peers only reach the chat panel.
     */
    public void eventEnterDisconnect(PeerInfo peerInfo) {
        mChatPanelView.eventEnterDisconnect(peerInfo);
        mShieldMaskController.unregisterDistanceSensor();
        if(mPeerInfo.equals(peerInfo)) {
            mVideoLivePanel.setAudioMute(false);
            mVideoLivePanel.setEnable(false);
            mVideoLivePanel.dismissPanel();
        }
    }

    public void eventInviteToChat(PeerInfo peerInfo) {
        mChatPanelView.eventInviteToChat(peerInfo);
    }

    /**
     * Turning group silence on hides the video panel; turning it off brings the panel back only if
     * a session is still in a playing state.
     */
    public void eventGroupStatusChange(GroupStatusChangeType type, GroupStatusChangeInfo changeInfo) {
        mChatPanelView.eventGroupStatusChange(type, changeInfo);

        //group chat, silence and video
        if(type == GroupStatusChangeType.ENABLE_SILENT){
            mVideoLivePanel.dismissPanel();
        } else if (type == GroupStatusChangeType.DISABLE_SILENT) {
            if(mVideoLivePanel.isPlayingState()){
                showVideoPanel();
            }
        }
    }

    public void eventLocalAudioRecorded(PeerInfo peerInfo) {
        mChatPanelView.eventLocalAudioRecorded(peerInfo);
    }

    public void externalEventTriggerTalkStart() {
        mChatPanelView.externalEventPressSpeakerButton();
    }

    public void externalEventTriggerTalkIdle() {
        mChatPanelView.externalEventReleaseSpeakerButton();
    }

    public void eventReportAudioError(PeerInfo peerinfo, ErrorCategory category) {
        TLog.d(TAG, "applyTalk permisssion deny =" + peerinfo.peerType + "category=" + category);
        mChatPanelView.eventReportAudioError(peerinfo, category);
    }

    public void eventAsyncVoiceRecordStatusChanged(PeerInfo peerInfo, int type) {
        mChatPanelView.eventAsyncVoiceRecordStatusChange(peerInfo, type);
    }

    public void eventOfflineVoiceSent() {
        mChatPanelView.eventOfflineVoiceSent();
    }

    public void eventOfflineEmojiSent() {
        mChatPanelView.eventOfflineEmojiSent();
    }

    // interface IShieldModeDelegate
    @Override
    public void enableShieldMode() {
        TLog.d(TAG, "enableShieldMode");
        mChatShieldMaskView.setVisibility(VISIBLE);
        mChatShieldMaskView.bringToFront();
        if (PrefUtil.getKeyBoolean("audio_speak_mode", true)) {
            mIsTemporarySpeakerMode = true;
            mChatPanelView.toggleSpeakerMode();
        }
    }

    @Override
    public void disableShieldMode() {
        TLog.d(TAG, "disableShieldMode");
        mChatShieldMaskView.setVisibility(GONE);
        if (mIsTemporarySpeakerMode) {
            mChatPanelView.toggleSpeakerMode();
            mIsTemporarySpeakerMode = false;
        }

    }

    public void backgroundAdjustVolume(KeyEvent event) {
        mChatPanelView.backgroundAdjustVolume(event);
    }

    @Override
    public boolean isShieldMode(){
        return mChatShieldMaskView.getVisibility() != GONE;
    }

    @Override
    public boolean canEnterShieldMode() {
        return !mChatPanelView.isSpeakerButtonOccupied();
    }

    ////// ISessionStateListener
    @Override
    public void onVideoSessionStateChanged(VideoLiveSession.State state) {
        TLog.d(TAG, "onVideoSessionStateChanged: state=[%s]", state);

        switch (state) {
            case INIT:
            case IDLE:
                mVideoLivePanel.dismissPanel();
                break;
            case RECORD_READY:
            case RECORD_APPLYING:
            case RECORDING:
            case PLAY_READY:
            case PLAYING:
                showVideoPanel();
                break;
            default:
                break;
        }
        mChatPanelView.updateVideoButtonState(state == VideoLiveSession.State.RECORDING);
    }

    // IVideoPanelDelegate
    @Override
    public void dismissChatPanel() {
        checkToDismiss(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    @Override
    public void onHideVideoPanel() {
        mAssembleViewDelegate.changeScreenOrientation(false);
    }

    @Override
    public void startVideoRecord(){
        showVideoPanel();
        mVideoLivePanel.startRecord();
    }

    @Override
    public void stopVideoRecord(){
        mVideoLivePanel.stopRecord();
    }

    @Override
    public VideoLivePanel.LiveVideoStatus getLiveVideoStatus(PeerInfo peerInfo) {
        return mVideoLivePanel.getLiveVideoStatus(peerInfo);
    }

    @Override
    public boolean isSessionRecording(){
        return mVideoLivePanel.isRecording();
    }

    @Override
    public boolean isSessionPlaying(){
        return mVideoLivePanel.isPlaying();
    }

    @Override
    public void onEmojiFloat(String emojiName, EmojiData.AnimationType type){
        TempEmojiUtil.playFloatEmojiAnimation(mEmojiFrame, emojiName, type);
    }
}
