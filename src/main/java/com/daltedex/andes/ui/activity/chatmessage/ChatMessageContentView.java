/*
 * Renders one chat message bubble and switches it among the ChatMessageContentUIState states: a
 * system notice text, an idle audio clip, a clip being played with a gradient progress bar, a
 * realtime listening animation, and a downloading placeholder. Callers set the side with
 * setContentSite and then call updateDisplayState, which tears down the old state before showing
 * the new one and stores the message. A tap marks the message read, then starts or stops local
 * playback through the StateEngine player, with this view registered as the playback UI listener.
 * The player's callbacks grow the progress bar and return the bubble to idle when playback ends or
 * fails.
 */
package com.daltedex.andes.ui.activity.chatmessage;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.chatmessage.ChatMessageType;
import com.daltedex.andes.actionmanager.chatmessage.ChatMessageManager;
import com.daltedex.andes.actionmanager.chatmessage.IPlaybackUiListener;
import com.daltedex.andes.actionmanager.chatmessage.MessageContentPlayback;
import com.daltedex.andes.actionmanager.chatmessage.MessageContentSystemNotice;
import com.daltedex.andes.actionmanager.chatmessage.SystemNoticeType;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uiwidget.DynamicLoadingView;
import com.daltedex.andes.ui.widgets.IPressableTouchListener;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.util.HashMap;

/**
 * Description:
 *          单个消息区域view
 *
 *          使用了渐变背景的进度条，实现语音播放进度显示的功能
 *          有语音消息;
 *          有系统通知消息
 */


public class ChatMessageContentView extends RelativeLayout implements IPlaybackUiListener {
    private static final String TAG = "ChatMessageContentView";

    /**
     * Values for mChatMessageSite. The right side is treated as the user's own message (recorded
     * as "SELF", self backgrounds); any other value is treated as the peer's side.
     */
    public static final int CHAT_MESSAGE_LEFT_SITE = 0;
    public static final int CHAT_MESSAGE_RIGHT_SITE = 1;

    /**
     * Fixed bubble width used while downloading, converted to pixels with dip2px before it is
     * applied.
     */
    public static final int DOWNLOADING_MESSAGE_LENGTH = 140; //dp 格式

    private int mChatMessageSite;
    /**
     * Message currently shown. It is null until the first updateDisplayState call, so the tap
     * handler checks it before reading any field.
     */
    private ChatMessageMetaInfo mCurrentMessageMetaInfo;


    private DynamicLoadingView mDynamicLoadingView;
    //使用view来显示语音播放的进度，而不是progressBar
    private View mPlaybackProgressView;
    private ChatMessageItemView.IChatMessageDisplayStateChangeDelegate mDisplayStateChangeDelegate;

    /**
     * Null until the first updateDisplayState call. The teardown switch in updateDisplayState
     * reads it, so it must always describe what is on screen.
     */
    private ChatMessageContentUIState mCurrentUIState;

    private TextView mSystemMessageContent;
    /**
     * Captured at setup because the downloading state paints the text in a highlight color and
     * must restore the original colors when it is left.
     */
    private ColorStateList mSystemMessageDefaultTextColors;

    /**
     * Two bars that are visible only while downloading; the upper one is scaled in across the
     * lower one.
     */
    private View mDownloadingProgressViewUpper, mDownloadingProgressViewLower;

    public ChatMessageContentView(Context context) {
        super(context);
        setupContentView(context);
    }

    public ChatMessageContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContentView(context);
    }

    public ChatMessageContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContentView(context);
    }

    /**
     * Shared by every constructor: inflates the layout into this view, caches the child views and
     * installs the tap handler.
     */
    private void setupContentView(Context context) {
        inflate(context, R.layout.chat_message_content_view, this);
        mDynamicLoadingView = (DynamicLoadingView) findViewById(R.id.dynamic_loading_view);
        mDynamicLoadingView.setLoadingAnimationColor(
                SkinManager.getInst().getColor(R.color.dynamic_loading_color_realtime_listening_h),
                SkinManager.getInst().getColor(R.color.dynamic_loading_color_realtime_listening)
        );

        mPlaybackProgressView = findViewById(R.id.playback_progress);

        mDownloadingProgressViewLower = findViewById(R.id.downloading_message_content_lower);
        mDownloadingProgressViewUpper = findViewById(R.id.downloading_message_content_upper);

        mSystemMessageContent = (TextView) findViewById(R.id.message_text_content);
        mSystemMessageDefaultTextColors = mSystemMessageContent.getTextColors();

        setOnTouchListener(new IPressableTouchListener() {
            @Override
            public void onPerformClick() {
                TLog.d(TAG, "onPerformClick: mCurrentUIState = " + mCurrentUIState + ", this = " + ChatMessageContentView.this);

                // a group notice cannot be replayed
                if (mCurrentMessageMetaInfo != null &&
                        mCurrentMessageMetaInfo.messageType != ChatMessageType.MESSAGE_TYPE_GROUP_NOTICE) {
                    // Any tap on a non-notice message counts as reading it, even if playback then
                    // does nothing. The flag is saved and the row is switched to NORMAL through
                    // the delegate, which must already be set.
                    if (isMessageUnread()) {
                        markReadToChatMessage();
                    }

                    // Taps toggle playback: the idle state starts playing and the playing state
                    // stops. Taps in the realtime, downloading or notice states only mark the
                    // message read.
                    if (mCurrentUIState == ChatMessageContentUIState.PLAYBACK_AUDIO_NORMAL) {
                        startPlayback();

                        recordListeningMsgType();
                    } else if (mCurrentUIState == ChatMessageContentUIState.PLAYBACK_AUDIO_LISTENING) {
                        stopPlayback();
                    }
                }
            }
        });
    }

    /**
     * Records one usage event per started playback. The side maps to SELF or PEER, and a peer id
     * that contains the group domain string is recorded as a group call.
     */
    private void recordListeningMsgType() {
        HashMap<String,Object> usageMap = new HashMap<>();
        usageMap.put("LISTENING_MSG_TYPE", mChatMessageSite == CHAT_MESSAGE_RIGHT_SITE ? "SELF" : "PEER");
        usageMap.put("PEER_TYPE", mCurrentMessageMetaInfo.peerId.contains("@group.messenger.example") ? "GROUP_CALL" : "SINGLE_CALL");
        UsageUtils.record("/UI/CHAT_MESSAGE_PAGE/", "LISTENING_MSG_SCENE", usageMap);
    }

    public void setAnimationController(DynamicLoadingView.IAnimationController animationController) {
        mDynamicLoadingView.setAnimationController(animationController);
    }

    public void setDisplayStateChangeDelegate(ChatMessageItemView.IChatMessageDisplayStateChangeDelegate delegate) {
        mDisplayStateChangeDelegate = delegate;
    }

    /**
     * Call this before showing any state, because the state methods choose their backgrounds from
     * mChatMessageSite. The right side anchors the progress bar to the right edge and uses the
     * self gradient; the left side anchors it to the left edge.
     */
    public void setContentSite(int messageSite) {
        mChatMessageSite = messageSite;
        if (messageSite == CHAT_MESSAGE_RIGHT_SITE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPlaybackProgressView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            mPlaybackProgressView.setLayoutParams(layoutParams);
            mPlaybackProgressView.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.playback_self_listening_gradient_bg));
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPlaybackProgressView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            mPlaybackProgressView.setLayoutParams(layoutParams);
            mPlaybackProgressView.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.playback_listening_gradient_bg));
        }
    }


    private boolean isMessageUnread() {
        return mCurrentMessageMetaInfo.isUnread;
    }


    private void markReadToChatMessage() {
        // The cleared flag is persisted with save() before the row display is updated.
        mCurrentMessageMetaInfo.isUnread = false;
        mCurrentMessageMetaInfo.save();
        mDisplayStateChangeDelegate.updateMessageUIDisplayState(ChatMessageDisplayState.NORMAL);

    }

    /**
     * Reads the whole audio file named in the message content. If the read yields null, nothing
     * else happens and the bubble stays idle.
     */
    private void startPlayback() {
        MessageContentPlayback metaContent = new MessageContentPlayback(mCurrentMessageMetaInfo.messageContent);
        String audioFilePath = metaContent.audioFilePath;

        byte[] audioData = FileUtils.readAudioBytesFromFile(new File(audioFilePath));
        if (audioData != null) {
            ChatMessageManager chatMessageManager = StateEngine.getInst().getChatMessageManager();
            // A non-empty listener id means a clip is already registered, so the current local
            // audio is stopped before this view becomes the listener. This keeps one clip playing
            // at a time.
            if (!TextUtils.isEmpty(chatMessageManager.getPlaybackUiListenerId())) {
                StateEngine.getInst().getLocalAudioPlayer().stopPlayLocalAudio();
            }

            chatMessageManager.setLocalAudioPlayUiListener(this);
            StateEngine.getInst().getLocalAudioPlayer().
                    startPlayback(mCurrentMessageMetaInfo.peerId, metaContent.audioDuration, audioData,
                            chatMessageManager);

            // The bubble switches to the listening state at once, because onLocalAudioPlayStart
            // does nothing.
            updateDisplayState(ChatMessageContentUIState.PLAYBACK_AUDIO_LISTENING, mCurrentMessageMetaInfo);
        }
    }

    /**
     * Stops the player and resets this view directly instead of waiting for a callback.
     */
    private void stopPlayback() {
        StateEngine.getInst().getLocalAudioPlayer().stopPlayLocalAudio();

        onStopPlayback();

    }

    /**
     * Shared by the explicit stop and by the completed and failed callbacks. It acts only while
     * listening, so a second call after the reset does nothing.
     */
    private void onStopPlayback() {
        TLog.d(TAG, "onStopPlayback: mCurrentUIState = " + mCurrentUIState);
        if (mCurrentUIState == ChatMessageContentUIState.PLAYBACK_AUDIO_LISTENING) {
            updateDisplayState(ChatMessageContentUIState.PLAYBACK_AUDIO_NORMAL, mCurrentMessageMetaInfo);
        }
    }

    /**
     * Ignores null input and repeated calls, where the state is the same and the message has the
     * same timestamp and type. Because displayState is non-null, that equality can hold only after
     * a state has been set, so mCurrentMessageMetaInfo is never read while it is null.
     */
    public void updateDisplayState(ChatMessageContentUIState displayState, ChatMessageMetaInfo metaInfo) {
        if (displayState == null || metaInfo == null ||
                (displayState == mCurrentUIState &&
                 metaInfo.timestamp == mCurrentMessageMetaInfo.timestamp &&
                 metaInfo.messageType == mCurrentMessageMetaInfo.messageType)) {
            return;
        }

        // Leaving playback clears the bubble width and empties the progress bar, leaving realtime
        // stops the animation, and leaving downloading restores the text color. SYSTEM_NOTICE has
        // no teardown case; the next setup overwrites its visibility settings.
        if (mCurrentUIState != null) {
            //停止当前状态
            switch (mCurrentUIState) {
                case PLAYBACK_AUDIO_LISTENING:
                    resetContentViewWidth();
                    resetProgressWidth();

                    break;
                case REALTIME_LISTENING:
                    stopRealtimeAnimation();
                    break;

                case PLAYBACK_AUDIO_NORMAL:
                    resetContentViewWidth();
                    break;
                case DOWNLOADING:
                    resetContentViewWidth();
                    mSystemMessageContent.setTextColor(mSystemMessageDefaultTextColors);
                    break;
            }
        } else {
            // On the first call there is no previous state, so only the width is reset to
            // wrap_content.
            resetContentViewWidth();
        }

        // These must be stored before the setup switch, because every setup method reads
        // mCurrentMessageMetaInfo.
        mCurrentUIState = displayState;
        mCurrentMessageMetaInfo = metaInfo;

        //设置新状态
        switch (displayState) {
            case PLAYBACK_AUDIO_LISTENING:
                onListenToPlaybackAudio();
                break;
            case REALTIME_LISTENING:
                onListenToRealTimeAudio();
                break;
            case PLAYBACK_AUDIO_NORMAL:
                onShowNormalAudio();
                break;
            case SYSTEM_NOTICE:
                onShowSystemNotice();
                break;
            case DOWNLOADING:
                onDownloadingAudio();
                break;
        }
    }


    /**
     * Shows only the text view, parses the notice for its type and user, and looks up display
     * names. A notice type not listed in the switch keeps whatever text the view held before, but
     * the notice background is still applied.
     */
    private void onShowSystemNotice() {
        mSystemMessageContent.setVisibility(VISIBLE);
        mPlaybackProgressView.setVisibility(GONE);
        mDynamicLoadingView.setVisibility(GONE);
        mDownloadingProgressViewLower.setVisibility(GONE);
        mDownloadingProgressViewUpper.setVisibility(GONE);

        MessageContentSystemNotice systemNoticeContent = new MessageContentSystemNotice(mCurrentMessageMetaInfo.messageContent);

        int noticeType = systemNoticeContent.noticeType;
        String userId = systemNoticeContent.userId;

        String displayName = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userId).getDisplayName();

        TLog.d(TAG, "onShowSystemNotice: messageType = " + noticeType);
        switch (noticeType) {
            case SystemNoticeType.NOTICE_TYPE_USER_JOIN_GROUP:
                // Empty by default, so only the joining sentence is shown when there is no
                // separate inviter.
                String inviterMessage = "";
                //自己被邀请的时候，inviter和invitee是一致的
                if (!TextUtils.isEmpty(systemNoticeContent.inviterId) &&
                        !TextUtils.equals(systemNoticeContent.inviterId, systemNoticeContent.userId)) {
                    String inviterDisplayName = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(systemNoticeContent.inviterId).getDisplayName();
                    inviterMessage = String.format(getResources().getString(R.string.chat_system_notice_inviter_join_group), inviterDisplayName);
                }

                String inviteeMessage = String.format(getResources().getString(R.string.chat_system_notice_join_group), displayName);
                String displayMessageString = inviterMessage + inviteeMessage;
                mSystemMessageContent.setText(displayMessageString);
                break;
            case SystemNoticeType.NOTICE_TYPE_GROUP_INVITEE_DECLINE:
                mSystemMessageContent.setText(String.format(getResources().getString(R.string.chat_system_notice_decline_invite), displayName));
                break;
            case SystemNoticeType.NOTICE_TYPE_GROUP_INVITEE_MISS_INVITE:
                mSystemMessageContent.setText(String.format(getResources().getString(R.string.chat_system_notice_group_invitee_miss_invite), displayName));
                break;
            case SystemNoticeType.NOTICE_TYPE_MISSED_MESSAGE:
                mSystemMessageContent.setText(String.format(getResources().getString(R.string.chat_system_notice_miss_message), displayName));
                break;
            case SystemNoticeType.NOTICE_TYPE_GROUP_MEMBER_BECOME_ONLINE:
                mSystemMessageContent.setText(String.format(getResources().getString(R.string.chat_system_notice_group_member_online), displayName));
                break;

        }

        updateBackgroundImageDrawable(R.drawable.chat_message_content_system_notice);
    }

    /**
     * Idle audio hides every overlay and sizes the bubble from the clip duration.
     */
    private void onShowNormalAudio() {
        mSystemMessageContent.setVisibility(GONE);
        mPlaybackProgressView.setVisibility(GONE);
        mDynamicLoadingView.setVisibility(GONE);
        mDownloadingProgressViewLower.setVisibility(GONE);
        mDownloadingProgressViewUpper.setVisibility(GONE);

        MessageContentPlayback metaContent = new MessageContentPlayback(mCurrentMessageMetaInfo.messageContent);
        long audioDuration = metaContent.audioDuration;

        updateWidth(getMessageContentWidth(audioDuration));

        if (mChatMessageSite == CHAT_MESSAGE_RIGHT_SITE){
            updateBackgroundImageDrawable(R.drawable.chat_message_self_playback_bg);
        } else {
            updateBackgroundImageDrawable(R.drawable.chat_message_playback_bg );
        }
    }

    /**
     * Downloading uses the fixed width, a highlighted label and both bars. The upper bar scales
     * from 0 to full width over 1000 ms, with pivotX held at 0 so that it grows from the left
     * edge.
     */
    private void onDownloadingAudio() {
        updateWidth(DimentionUtil.dip2px(getContext(), DOWNLOADING_MESSAGE_LENGTH));
        mDynamicLoadingView.setVisibility(GONE);
        mSystemMessageContent.setVisibility(VISIBLE);
        mPlaybackProgressView.setVisibility(GONE);
        mDownloadingProgressViewLower.setVisibility(VISIBLE);
        mDownloadingProgressViewUpper.setVisibility(VISIBLE);
        mSystemMessageContent.setText(getResources().getString(R.string.chat_message_downloading));
        mSystemMessageContent.setTextColor(getResources().getColor(R.color.andes_highlight));
        if (mChatMessageSite == CHAT_MESSAGE_RIGHT_SITE){
            updateBackgroundImageDrawable(R.drawable.chat_message_self_playback_bg );
        } else {
            updateBackgroundImageDrawable(R.drawable.chat_message_content_listening );
        }
        ObjectAnimator pivotXAnimator = ObjectAnimator.ofFloat(mDownloadingProgressViewUpper, "pivotX", 0.0f, 0.0f);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(mDownloadingProgressViewUpper, "scaleX", 0.0f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(pivotXAnimator).with(scaleXAnimator);
        animatorSet.setDuration(1000L);
        animatorSet.start();
        Log.d(TAG, "onDownloadingAudio: " + getMinWidth());
    }

    /**
     * Writes the layout param width in place, which requires the view to already have layout
     * params from its parent. The new width takes effect on a later layout pass.
     */
    private void updateWidth(int width) {
        getLayoutParams().width = width;
    }

    private void resetContentViewWidth() {
        getLayoutParams().width = LayoutParams.WRAP_CONTENT;
    }

    /**
     * A zero width hides the progress fill until onProgressUpdated grows it again.
     */
    private void resetProgressWidth() {
        mPlaybackProgressView.getLayoutParams().width = 0;
    }

    /**
     * Durations above 30 take the maximum width; otherwise the width is the minimum plus one unit
     * per duration step. Example: a 200 px minimum on a 1080 px wide screen gives a maximum of 540
     * and a unit of (540-200)/30 = 11. Duration 10 gives 310, duration 30 gives 530 because of the
     * integer division, and 31 gives 540.
     */
    private int getMessageContentWidth(long playbackTime) {
        if (playbackTime > 30) {
            return getMaxWidth();
        } else {
            return getMinWidth() + getUnitWidth() * (int) playbackTime;
        }
    }

    private int getUnitWidth() {
        return (getMaxWidth() - getMinWidth()) / 30;
    }

    private int getMaxWidth() {
        // Half the screen width in pixels.
        return (ScreenSizeUtil.getScreenSize().widthPixels / 2);
    }

    private int getMinWidth() {
        // Taken from a dimension resource and truncated to whole pixels.
        return (int) (getContext().getResources().getDimension(R.dimen.chat_message_min_width));
    }

    /**
     * Playing uses the same width as idle, so the progress percentage maps onto the whole bubble.
     * Only the progress bar is visible.
     */
    private void onListenToPlaybackAudio() {
        mSystemMessageContent.setVisibility(GONE);

        mPlaybackProgressView.setVisibility(VISIBLE);
        mDynamicLoadingView.setVisibility(GONE);
        mDownloadingProgressViewLower.setVisibility(GONE);
        mDownloadingProgressViewUpper.setVisibility(GONE);

        MessageContentPlayback metaContent = new MessageContentPlayback(mCurrentMessageMetaInfo.messageContent);
        long audioDuration = metaContent.audioDuration;

        updateWidth(getMessageContentWidth(audioDuration));
        if (mChatMessageSite == CHAT_MESSAGE_RIGHT_SITE){
            updateBackgroundImageDrawable(R.drawable.chat_message_self_playback_bg );
        } else {
            updateBackgroundImageDrawable(R.drawable.chat_message_content_listening );
        }
    }

    /**
     * Realtime listening shows the loading animation and takes the width that a duration of 1
     * gives.
     */
    private void onListenToRealTimeAudio() {
        mSystemMessageContent.setVisibility(GONE);

        mPlaybackProgressView.setVisibility(GONE);
        mDynamicLoadingView.setVisibility(VISIBLE);
        mDownloadingProgressViewLower.setVisibility(GONE);
        mDownloadingProgressViewUpper.setVisibility(GONE);

        startRealtimeAnimation();

        updateWidth(getMessageContentWidth(1));
        if (mChatMessageSite == CHAT_MESSAGE_RIGHT_SITE){
            updateBackgroundImageDrawable(R.drawable.chat_message_content_talking );
        } else {
            updateBackgroundImageDrawable(R.drawable.chat_message_content_bg );
        }
    }

    private void startRealtimeAnimation() {
        mDynamicLoadingView.startAnimation();
    }

    private void stopRealtimeAnimation() {
        mDynamicLoadingView.stopAnimation();
    }

    private void updateBackgroundImageDrawable(int drawableResId) {
        setBackgroundResource(drawableResId);
    }

    /**
     * Left empty; startPlayback has already switched to the listening state.
     */
    @Override
    public void onLocalAudioPlayStart(LocalAudioInfo localAudioInfo) {
    }

    @Override
    public void onLocalAudioPlayCompleted(LocalAudioInfo localAudioInfo) {
        TLog.d(TAG, "onLocalAudioPlayCompleted: mCurrentUIState = " + mCurrentUIState + ", metaInfo = " + mCurrentMessageMetaInfo);

        onStopPlayback();
    }

    @Override
    public void onLocalAudioPlayFailed(LocalAudioInfo localAudioInfo) {
        onStopPlayback();
    }

    /**
     * Acts only while listening, when the width is a positive pixel value (WRAP_CONTENT and
     * MATCH_PARENT are negative) and the total is non-zero. Example: a width of 310 with progress
     * 25 of 100 gives 0.25, so the bar is 77 px after truncation.
     */
    @Override
    public void onProgressUpdated(LocalAudioInfo localAudioInfo, int currentProgress, int totalProgress) {
        if (mCurrentUIState == ChatMessageContentUIState.PLAYBACK_AUDIO_LISTENING) {
            int currentAudioContentViewWidth = getLayoutParams().width;

            if (currentAudioContentViewWidth > 0 && totalProgress != 0) {
                float playbackPercent = (float) currentProgress / (float) totalProgress;

                LayoutParams layoutParams = (LayoutParams) mPlaybackProgressView.getLayoutParams();
                layoutParams.width = (int) (currentAudioContentViewWidth * playbackPercent);
                mPlaybackProgressView.setLayoutParams(layoutParams);
                mPlaybackProgressView.requestLayout();
            }
        }
    }

    /**
     * Identifies this view to the chat message manager by the audio file path of the current
     * message. It returns null before any message is shown.
     */
    @Override
    public String getUiListenerId() {
        String listenerId = null;
        if (mCurrentMessageMetaInfo != null) {
            MessageContentPlayback metaContent = new MessageContentPlayback(mCurrentMessageMetaInfo.messageContent);
            listenerId = metaContent.audioFilePath;
        }

        return listenerId;
    }
}
