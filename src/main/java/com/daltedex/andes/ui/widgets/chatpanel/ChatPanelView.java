/*
 * Hosts the push-to-talk chat panel for one peer and routes call-engine events, touch and key
 * input to the child widgets inflated from its layout. setPeerInfo stores the peer and passes it
 * to each child widget. The owner must call onShownInWindow and onDismissFromWindow in pairs,
 * because they register and remove the broadcast receivers, meta-info listeners, model observer
 * and database observer that keep badges, volume and ear mode current. Engine callbacks act only
 * when their peer matches the stored one. A speaking countdown, a volume bar that closes on
 * outside taps, and hints that hide themselves share the view's handlers.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.GroupStatusChangeInfo;
import com.daltedex.andes.actionmanager.engine.GroupStatusChangeType;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.emoticon.IVoiceEmoticonDelegate;
import com.daltedex.andes.model.message.BaseMessage;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.IGroupMetaInfoChangeListener;
import com.daltedex.andes.model.metainfo.IUserMetaInfoChangeListener;
import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo;
import com.daltedex.andes.tools.component.SafeBroadcastReceiver;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.InterceptTouchLayout;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButton;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButtonState;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.video.widget.VideoLivePanel;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.raizlabs.android.dbflow.runtime.FlowContentObserver;
import com.raizlabs.android.dbflow.sql.language.SQLCondition;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.Observable;
import java.util.Observer;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * Child widgets are wired to this view as their IChatPanelActionDelegate, so their actions come
 * back through the interface methods below.
 */
public class ChatPanelView extends FrameLayout implements IPeerInfoProvider, Observer, IUserMetaInfoChangeListener, IGroupMetaInfoChangeListener, IChatPanelActionDelegate {
    private static final String TAG = "ChatPanelView";
    /**
     * Widget references are all resolved in setupChatPanel from the inflated layout, so they are
     * non-null once any constructor returns.
     */
    private SpeakerButton mSpeakerButton;
    private SolidButtonVideo mButtonVideo;
    private SolidButtonChatSwitch mSolidButtonChatSwitch;
    private PeerInfo mPeerInfo;
    private ChatStatusTextView mChatStatusTextView;
    private ChatPeerAvatar mChatPeerAvatar;
    private ChatVolumeSeekBar mVolumeBar;
    private ButtonSpeakerMode mButtonSpeakerMode;
    private ButtonVoiceEmotion mButtonVoiceEmotion;
    private ButtonPlayback mButtonPlaybackPanel;
    private EmojiRootTabLayout mEmojiRootViewLayout;

    /**
     * Created during construction, so it posts to the looper of the constructing thread; used for
     * debounced badge refreshes and hint timers.
     */
    private Handler mMainThreadHandler;
    private IChatAssembleViewDelegate mAssembleViewDelegate;
    private IVoiceEmoticonDelegate mEmoticonDelegate;
    private IVideoPanelDelegate mVideoPanelDelegate;

    private TextView mPlaybackNoticeTextView;

    /**
     * True between onShownInWindow and onDismissFromWindow; volume changes and the listening
     * pop-up of the volume bar are applied only while it is set.
     */
    private boolean mIsShow;

    public interface IVideoPanelDelegate {
        boolean isSessionPlaying();
        boolean isSessionRecording();
        VideoLivePanel.LiveVideoStatus getLiveVideoStatus(PeerInfo peerInfo);
        void startVideoRecord();
        void stopVideoRecord();
        void onEmojiFloat(String emojiHashTag, EmojiData.AnimationType animationType);
    }

    /* For all kinds of hint */
    private View mSingleMakeCallHintView;
    private View mGroupMakeCallHintView;
    private View mPlaybackHintView;

    /* For countdown time of speaking */
    private static final int  COUNTING_DOWN_TIMES = 5;
    private static final long COUNTING_DOWN_INTERVAL = 1000;
    private static final long  MAX_TIME_SPEAKING = 30 * 1000;
    /**
     * Tick count and spacing of the running countdown, copied from the arguments of
     * startCountingDown.
     */
    private int mTimesOfCountDown;
    private long mIntervalOfCountDown;
    private boolean mIsCountingDown;
    /**
     * Ticks done so far; it must be 0 when a countdown starts, and stopCountingDown is what resets
     * it.
     */
    private int mCountingDownTime = 0;
    private Handler mSpeakCountingDownHandler = new Handler();

    private FlowContentObserver.OnModelStateChangedListener mContentChangeListener;
    private FlowContentObserver mContentChangeObserver;
    private Runnable mContentChangeRunnable;

    public ChatPanelView(Context context) {
        super(context);
        setupChatPanel();
    }

    public ChatPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupChatPanel();
    }

    public ChatPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupChatPanel();
    }

    /*************  External API    *****************/
    public void setAssembleViewDelegate(IChatAssembleViewDelegate delegate) {
        mAssembleViewDelegate = delegate;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return mPeerInfo;
    }

    /**
     * 初始化所有聊天的组件
     * @param peerInfo
     */
    public void setPeerInfo(PeerInfo peerInfo) {
        TLog.d(TAG, "setPeerInfo: peerInfo = " + peerInfo);

        mPeerInfo = peerInfo;
        onPeerInfoUpdated(peerInfo);
    }

    private void onPeerInfoUpdated(PeerInfo peerInfo) {
        mChatPeerAvatar.onPeerInfoUpdated(peerInfo);
        mChatStatusTextView.onPeerInfoUpdated(peerInfo);
        mSpeakerButton.onPeerInfoUpdated(peerInfo);
        mButtonVideo.onPeerInfoUpdated(peerInfo);
        mSolidButtonChatSwitch.onPeerInfoUpdated(peerInfo);
        mEmojiRootViewLayout.updatePeerInfo(peerInfo);
        mButtonSpeakerMode.updatePeerInfo(peerInfo);
        mButtonPlaybackPanel.onPeerInfoUpdated(peerInfo);
        mPlaybackNoticeTextView.setVisibility(GONE);
    }

    private void setupChatPanel() {
        inflate(getContext(), R.layout.chat_panel, this);
        // On a finger lift while the volume bar is open, the touch is checked against the bar's
        // on-screen area with its bottom extended to this view's bottom; a lift outside that area
        // hides the bar and consumes the event so the child under the finger gets no click.
        InterceptTouchLayout contentLayout = (InterceptTouchLayout) findViewById(R.id.chat_content);
        contentLayout.setInterceptTouchListener(new InterceptTouchLayout.InterceptTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP &&  mVolumeBar.getVisibility() == VISIBLE){
                    Rect rect = new Rect();
                    mVolumeBar.getGlobalVisibleRect(rect);
                    rect.bottom = getBottom();
                    boolean isContains = rect.contains( (int)event.getRawX(),(int) event.getRawY());
                    if (!isContains){
                        //点击其他地方消失
                        mVolumeBar.setVisibility(INVISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });
        View baseView = findViewById(R.id.base_view);
        baseView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swallows touches on the base view while the volume bar is open, so only the
                // intercept above can close it.
                if (mVolumeBar.getVisibility() == VISIBLE){
                    return true;
                }
                return false;
            }
        });

        mButtonVoiceEmotion = (ButtonVoiceEmotion) findViewById(R.id.button_voice_emotion);
        mButtonVoiceEmotion.setChatPanelActionDelegate(this);
        // The red dot on the voice-emotion button shows while this preference is true, and it
        // defaults to true when never written; clearReminderDot only hides the dot view.
        boolean isButtonEmotionNewRedDotShow = PrefUtil.getKeyBoolean("show_emoji_more_new_flag", true);
        if (isButtonEmotionNewRedDotShow) {
            // Converts 10 dp into pixels for the badge size, for example 30 px on a screen with
            // density 3.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            mButtonVoiceEmotion.setBadgeDrawableBg(R.drawable.flag_dot, pixels);
            mButtonVoiceEmotion.setAlertDrawableBg(R.drawable.flag_dot, pixels);
            mButtonVoiceEmotion.setDotVisibility(VISIBLE);
        }else {
            mButtonVoiceEmotion.setDotVisibility(GONE);
        }
        mSolidButtonChatSwitch = (SolidButtonChatSwitch) findViewById(R.id.button_chat_switch);
        mSolidButtonChatSwitch.setChatPanelActionDelegate(this);
        mButtonPlaybackPanel = (ButtonPlayback) findViewById(R.id.button_play_back);
        mButtonPlaybackPanel.setChatPanelActionDelegate(this);

        mEmojiRootViewLayout = (EmojiRootTabLayout) findViewById(R.id.emoji_layout);
        mEmojiRootViewLayout.setChatPanelActionDelegate(this);

        mChatPeerAvatar = (ChatPeerAvatar) findViewById(R.id.chat_peer_avatar);
        mChatPeerAvatar.setChatPanelActionDelegate(this);
        mChatStatusTextView = (ChatStatusTextView) findViewById(R.id.chat_status_text_view);

        mSpeakerButton = (SpeakerButton) findViewById(R.id.speaker_button);
        mSpeakerButton.setChatPanelActionDelegate(this);

        mButtonVideo = (SolidButtonVideo) findViewById(R.id.button_video);
        mButtonVideo.setChatPanelActionDelegate(this);

        // Controller  - > Speaker Mode
        mButtonSpeakerMode = (ButtonSpeakerMode) findViewById(R.id.button_speaker_mode);
        // A click on the speaker-mode button opens the volume bar in the button's mode; a mode
        // change only updates the bar's mode without opening it.
        mButtonSpeakerMode.setButtonClickListenner(new ButtonSpeakerMode.IButtonSpeaker() {
            @Override
            public void onClick(int mode) {
                TLog.d(TAG,"mButtonSpeakerMode onClick...");
                mVolumeBar.setMode(mode);
                mVolumeBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onModeChanged(int mode) {
                TLog.d(TAG,"mButtonSpeakerMode onModeChanged..."+mode);
                mVolumeBar.setMode(mode);
            }
        });
        // Volume Bar
        mVolumeBar = (ChatVolumeSeekBar) findViewById(R.id.volume_bar);
        mVolumeBar.setOnSeekBarListenner(new ChatVolumeSeekBar.IVolumeSeekBar() {
            @Override
            public void onProcess(int process) {
                // Speaker text is refreshed only while the bar is visible, so programmatic volume
                // changes with the bar hidden do not touch the button.
                if (mVolumeBar.getVisibility() == View.VISIBLE){
                    mSpeakerButton.updateSpeakerText();
                }
            }

            @Override
            public void onSpeaker(boolean isChecked) {
                TLog.d(TAG,"onSpeaker...");
                // The bar's speaker switch feeds back into the mode button, which keeps the two
                // controls in the same mode.
                mButtonSpeakerMode.setMode(isChecked ? AudioUtils.USER_MODE_SPEAKER : AudioUtils.USER_MODE_NORMAL);
            }
        });
        // Gives the volume bar the mode button's starting mode before any click or change callback
        // has fired.
        mVolumeBar.setMode(mButtonSpeakerMode.getMode());

        mPlaybackNoticeTextView = (TextView) findViewById(R.id.play_back_notice);
        mPlaybackNoticeTextView.setClickable(true);
        // The notice is shown after a player-device error while listening; tapping it hides it and
        // acts like a tap on the playback button.
        mPlaybackNoticeTextView.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                mPlaybackNoticeTextView.setVisibility(GONE);
                mButtonPlaybackPanel.onClick();
            }
        });

        // Built here but registered only in setupListenerToUnreadChatMessageChange while the panel
        // is shown.
        mContentChangeObserver = new FlowContentObserver();
        mMainThreadHandler     = new Handler();

        /*For hints in ChatPanelView */
        mSingleMakeCallHintView = findViewById(R.id.chat_panel_make_call_hint_single);
        mGroupMakeCallHintView  = findViewById(R.id.chat_panel_make_call_hint_group);

        mPlaybackHintView       = findViewById(R.id.chat_panel_hint_playback);
    }

    /**
     * Closes the volume bar and asks the owner to close the whole assembled view; with no owner
     * set only the bar is hidden.
     */
    public void dismissPanel(){
        Thread.dumpStack();
        TLog.d(TAG, "dismissPanel......");
        mVolumeBar.setVisibility(GONE);
        if (mAssembleViewDelegate != null) {
            mAssembleViewDelegate.dismissAssembleView();
        }
    }

    /*************  External API    *****************/

    @Override
    public boolean isSpeakerButtonOccupied() {
        // Occupied means a pressed-down state or talking with press; talking after release counts
        // as free.
        SpeakerButtonState state = mSpeakerButton.getCurrentState();
        return state == SpeakerButtonState.TALKING_WITH_PRESS ||
                state == SpeakerButtonState.PRESSED_VACANT_CALL ||
                state == SpeakerButtonState.PRESSED_VACANT_TALK ||
                state == SpeakerButtonState.PRESSED_RECORD_PREPARE ||
                state == SpeakerButtonState.PRESSED_RECORDING;
    }

    @Override
    public boolean isVideoSessionPlaying() {
        // Needs setVideoPanelDelegate to have been called first, since the delegate is used
        // without a null check.
        return mVideoPanelDelegate.isSessionPlaying();
    }

    @Override
    public boolean isVideoSessionRecording() {
        return mVideoPanelDelegate.isSessionRecording();
    }

    @Override
    public ChatPanelControlDelegateType getType() {
        // Forwards to the assemble-view delegate, so setAssembleViewDelegate must run before this
        // is called.
        return mAssembleViewDelegate.getType();
    }

    @Override
    public Context getDelegateContext() {
        return mAssembleViewDelegate.getDelegateContext();
    }

    @Override
    public void switchVoiceEmoticonPanel(boolean isShowVoiceEmotion) {
        // Showing the emoji panel replaces the bottom buttons and the speaker button, puts the
        // current emoji group name in the status text, and clears all hints; hiding it restores
        // the buttons and returns the status text to the peer name.
        ChatStatusDisplayManager chatStatusDisplayManager = StateEngine.getInst().getChatStatusDisplayManager();
        if (isShowVoiceEmotion) {
           findViewById(R.id.bottom_button).setVisibility(GONE);
            mEmojiRootViewLayout.setVisibility(VISIBLE);
            mEmojiRootViewLayout.refreshData();
            mSpeakerButton.setVisibility(GONE);
            //  set group name in chat status textview when voice emotion panel is appeared
            chatStatusDisplayManager.setEmojiTabName(mEmojiRootViewLayout.currentGroupName());
            chatStatusDisplayManager.updateChatStatusType(mPeerInfo, ChatStatusType.EMOJI_TITLE,
                    mEmojiRootViewLayout.currentGroupName());
            //  dismiss all hints in order not to cover panel
            dismissAllHints();
        } else {
            mEmojiRootViewLayout.setVisibility(GONE);
            mSpeakerButton.setVisibility(VISIBLE);
           findViewById(R.id.bottom_button).setVisibility(VISIBLE);
            // clear name of emoji
            chatStatusDisplayManager.setEmojiTabName(null);
            chatStatusDisplayManager.updateChatStatusType(mPeerInfo, ChatStatusType.SHOW_NAME);
        }
    }

    @Override
    public void dismissChatPanel() {
        dismissPanel();
    }

    @Override
    public void showChatPanelHint(int hintType) {
        // hintType is a bit mask: each set flag shows its own hint, so one call can show several,
        // and an unknown bit is ignored.
        if ((hintType & HINT_TYPE_SWITCH_CHAT_SINGLE) != 0) {
            showSingleMakeCallHint();
        }
        if ((hintType & HINT_TYPE_SWITCH_CHAT_GROUP) != 0) {
            showGroupMakeCallHint();
        }
        if ((hintType & HINT_TYPE_PLAYBACK) != 0) {
            showPlaybackHint();
        }
        if ((hintType & HINT_TYPE_VIDEO_PLAYBACK) != 0) {
            showVideoPlaybackHint();
        }
    }

    @Override
    public void dismissChatPanelHint(int hintType) {
        // Hides every hint and cancels every pending hint timer, whatever bits hintType carries.
        dismissAllHints();
    }

    @Override
    public void clearReminderDot(int reminderDotType) {
        // Only the voice-emotion dot type is handled; other types leave all dots as they are.
        if (reminderDotType == REMINDER_DOT_TYPE_VOICE_EMOTION) {
            mButtonVoiceEmotion.setDotVisibility(GONE);
        }
    }

    @Override
    public void onFloatEmojiPlay(String emojiHashString, EmojiData.AnimationType animationType) {
        // Forwards to the video panel delegate without a null check, so that delegate must be set
        // before emojis can float.
        mVideoPanelDelegate.onEmojiFloat(emojiHashString, animationType);
    }

    @Override
    public void onVideoButtonClicked() {
        // Does nothing without a video delegate; an idle session starts recording, a playing
        // session shows a busy toast in the panel, a recording session stops, and any other status
        // is ignored.
        if (mVideoPanelDelegate != null) {
            VideoLivePanel.LiveVideoStatus status = mVideoPanelDelegate.getLiveVideoStatus(mPeerInfo);
            switch (status) {
                case IDLE:
                    mVideoPanelDelegate.startVideoRecord();
                    break;
                case PLAYING:
                    String videoIsPlayingText = getContext().getString(R.string.chat_panel_video_busy);
                    ChatPanelControlDelegateType type = mAssembleViewDelegate.getType();
                    ToastUtil.forceToShowToastInChatPanel(type, videoIsPlayingText);
                    break;
                case RECORDING:
                    mVideoPanelDelegate.stopVideoRecord();
                    break;
            }
        }
    }

    @Override
    public void onEmojiClicked(boolean isIndexMessage, View materialView, EmojiData emojiData) {
        if (mEmoticonDelegate != null) {
            mEmoticonDelegate.onClickedVoiceEmoticon(isIndexMessage, materialView, emojiData);
        }
    }

    @Override
    public int get3DEmoticonState() {
        // Returns 0 when no emoticon delegate is set.
        int state = 0;
        if (mEmoticonDelegate != null) {
            state = mEmoticonDelegate.get3DEmoticonState();
        }
        return state;
    }

    public void setVoiceEmoticonDelegate (IVoiceEmoticonDelegate delegate) {
        mEmoticonDelegate = delegate;
    }

    public void setVideoPanelDelegate(IVideoPanelDelegate videoPanelDelegate) {
        mVideoPanelDelegate = videoPanelDelegate;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Expects the notification argument to be a BaseMessage; only a speak-mode update is
        // handled, and it replays a click on the speaker-mode button.
        BaseMessage baseMessage = (BaseMessage) arg;
        int type = baseMessage.mType;
        switch (type) {
            case ModelManager.UPDATE_SPEAK_MODE:
                ChatPanelButtonBase speakModeButton = (ChatPanelButtonBase) findViewById(R.id.button_speaker_mode);
                speakModeButton.onClick();
                break;
        }
    }


    /*************    Lifecycle managed by delegate     ******************/
    public void onAddToWindow() {
    }

    public void onRemoveFromWindow() {
        mChatStatusTextView.onChatPanelRemoveFromWindow();
    }

    /**
     * Registers headset, bluetooth-connection and volume receivers, the user and group meta-info
     * listeners, the model observer and the database observer; each is removed in
     * onDismissFromWindow, so the two calls must stay paired.
     */
    public void onShownInWindow() {
        TLog.d(TAG, "onShownInWindow .....");
        mIsShow = true;
        updateBadgeInPlaybackButton();
        mButtonSpeakerMode.refresh();
        headSetReceiver.registerReceiver(getContext(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        headSetReceiver.registerReceiver(getContext(), new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"));
        myVolumeReceiver.registerReceiver(getContext(), new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        UserMetaInfoManager.getInst().registerInfoChangeListener(this);
        GroupMetaInfoManager.getInst().registerInfoChangeListener(this);
        ModelManager.getInst().addObserver(this);

        setupListenerToUnreadChatMessageChange();
        // Runs once on show so ear mode is right before any headset broadcast arrives; mIsShow is
        // already true here, so the volume bar is updated too.
        checkEarMode();
    }

    /**
     * Saves the emoji list, removes everything onShownInWindow registered, resets the speaker
     * button and status text, and stops any countdown so no tick fires while hidden.
     */
    public void onDismissFromWindow() {
        TLog.d(TAG, "onDismissFromWindow .....");
        mIsShow = false;
        EmojiModelManager.getInst().saveEmojiList();
        myVolumeReceiver.unregisterReceiver(getContext());
        headSetReceiver.unregisterReceiver(getContext());
        UserMetaInfoManager.getInst().unregisterInfoChangeListener(this);
        GroupMetaInfoManager.getInst().unregisterInfoChangeListener(this);
        ModelManager.getInst().deleteObserver(this);

        removeListenerToUnreadChatMessageChange();
        mSpeakerButton.onDismiss();
        mChatStatusTextView.onChatPanelDismiss();
        stopCountingDown();
    }

    /********************    Status notification from delegate    ************************/
    public void setScreenOrientation(boolean landscreen, boolean isRootActive) {
        // Landscape hides the whole panel and resets the speaker button; portrait shows it again
        // but rearms the speaker button only when the root is active.
        if (landscreen ) {
            //close all ui in landscape
            mSpeakerButton.onDismiss();
            setVisibility(GONE);
        } else {
            if (isRootActive){
                mSpeakerButton.onShown(mPeerInfo);
            }
            setVisibility(VISIBLE);
        }
    }

    private void setupListenerToUnreadChatMessageChange() {
        // Watches the chat message and message reminder tables so new or read messages refresh the
        // playback badge.
        mContentChangeObserver.registerForContentChanges(getContext(), ChatMessageMetaInfo.class);
        mContentChangeObserver.registerForContentChanges(getContext(), MessageReminderMetaInfo.class);
        FlowContentObserver.setShouldForceNotify(true);
        mContentChangeListener = new FlowContentObserver.OnModelStateChangedListener() {
            @Override
            public void onModelStateChanged(Class<? extends Model> table, BaseModel.Action action, SQLCondition[] primaryKeyValues) {
                TLog.d(TAG, "onModelStateChanged: action = " + action + ", primaryKeyValues = " + primaryKeyValues);
                // Debounces changes: a pending refresh is cancelled before a new one is posted, so
                // a burst of changes before the handler runs yields one badge update, done on the
                // handler's thread.
                if(mContentChangeRunnable != null) {
                    mMainThreadHandler.removeCallbacks(mContentChangeRunnable);
                }
                mContentChangeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateBadgeInPlaybackButton();
                        mContentChangeRunnable = null;
                    }
                };
                mMainThreadHandler.post(mContentChangeRunnable);
            }
        };
        mContentChangeObserver.addModelChangeListener(mContentChangeListener);
    }

    private void removeListenerToUnreadChatMessageChange() {
        // Stops content observation and drops the listener; a later show builds a new listener.
        mContentChangeObserver.unregisterForContentChanges(getContext());
        mContentChangeObserver.removeModelChangeListener(mContentChangeListener);
    }

    private void updateBadgeInPlaybackButton() {
        // When the reminder type equals 2 the badge type is set to 0 instead of an unread count;
        // otherwise the unread count for the peer is shown.
        if (MessageReminderManager.getMessageReminderType(mPeerInfo.peerId) == 2) {
            mButtonPlaybackPanel.setBadgeType(0);
        } else {
            mButtonPlaybackPanel.setBadgeCount(MessageReminderManager.getUnreadMessageCount(mPeerInfo.peerId));
        }
    }

    public void updateVideoButtonState(boolean isVideoOn) {
        mButtonVideo.updateButtonState(isVideoOn);
    }

    /*************** callback **************/

    public void eventEnterTalk(PeerInfo p) {
        // Each engine callback below acts only when its peer matches the current one;
        // isPeerInfoEqual returns false while either peer is null, so events before setPeerInfo
        // are ignored.
        if(isPeerInfoEqual(mPeerInfo, p)) {
            mChatPeerAvatar.getStateMachine().eventStartTalking();
            // Starting to talk arms the speaking countdown; leaving talk, picking up,
            // disconnecting or finishing a recording stops it.
            startCountingDown(MAX_TIME_SPEAKING, COUNTING_DOWN_INTERVAL, COUNTING_DOWN_TIMES);
        }
    }

    public void eventEnterTalkIdle(PeerInfo p, MicroCallState previousState) {
        if(isPeerInfoEqual(mPeerInfo, p)) {
            mSolidButtonChatSwitch.updateButtonState();
            mChatPeerAvatar.getStateMachine().eventEnterTalkIdle();
            stopCountingDown();
        }
    }

    public void eventEnterListen(PeerInfo p) {
        if(isPeerInfoEqual(mPeerInfo, p)) {
            mChatPeerAvatar.getStateMachine().eventStartListening();
            // The volume bar pops up on listening only while the panel is shown and the emoji
            // panel is hidden.
            if (mEmojiRootViewLayout.getVisibility() != VISIBLE && mIsShow){
                mVolumeBar.enterListenering();//进listening 如果是emoji 不弹出
            }
        }
    }

    public void eventUserPickupIncoming(PeerInfo p) {
        if(isPeerInfoEqual(mPeerInfo, p)) {
            mSolidButtonChatSwitch.updateButtonState();
            mChatPeerAvatar.getStateMachine().eventEnterTalkIdle();
            stopCountingDown();
        }
    }

    public void eventEnterDisconnect(PeerInfo p) {
        if(isPeerInfoEqual(mPeerInfo, p)) {
            mButtonVideo.updateButtonState(false);
            mSolidButtonChatSwitch.updateButtonState();
            mChatPeerAvatar.getStateMachine().eventEnterCallDisconnected();
            stopCountingDown();
        }
    }

    public void eventInviteToChat(PeerInfo p) {
        // Closes the assembled view when the invitation is for the current peer; a null peer is
        // ignored.
        if (p != null && p.isEqualTo(mPeerInfo)) {
            mAssembleViewDelegate.dismissAssembleView();
        }
    }

    public void eventGroupStatusChange(GroupStatusChangeType type, GroupStatusChangeInfo info) {
        // Only member join and leave refresh the avatar; a null type and other change types are
        // ignored.
        if (type != null) {
            TLog.d(TAG, "eventGroupStatusChange: changeType = " + type + ", info = " + info);
            switch(type) {
                case MEMBER_LEAVE:
                    mChatPeerAvatar.onPeerInfoUpdated(mPeerInfo);
                    break;
                case MEMBER_JOIN:
                    mChatPeerAvatar.onPeerInfoUpdated(mPeerInfo);
                    break;
                default:
                    break;
            }
        }
    }

    public void eventAsyncVoiceRecordStatusChange(PeerInfo p, int recordStatus) {
        if (isPeerInfoEqual(p, mPeerInfo)) {
            // Status 0 arms the countdown, 1 stops it, and 2 or 3 stop it and try to show the
            // playback hint; other values do nothing.
            switch (recordStatus) {
                case 0:
                    startCountingDown(MAX_TIME_SPEAKING, COUNTING_DOWN_INTERVAL, COUNTING_DOWN_TIMES);
                    break;
                case 1:
                    stopCountingDown();
                    break;
                case 2:
                case 3:
                    stopCountingDown();
                    showPlaybackHint();
                    break;
            }
        }
    }

    public void eventOfflineVoiceSent() {
        ChatStatusDisplayManager chatStatusDisplayManager = StateEngine.getInst().getChatStatusDisplayManager();
        chatStatusDisplayManager.updateChatStatusType(mPeerInfo, ChatStatusType.ASYNC_VOICE_SENT);
    }

    public void eventOfflineEmojiSent() {
        ChatStatusDisplayManager chatStatusDisplayManager = StateEngine.getInst().getChatStatusDisplayManager();
        chatStatusDisplayManager.updateChatStatusType(mPeerInfo, ChatStatusType.ASYNC_EMOJI_SENT);
    }

    public void externalEventPressSpeakerButton() {
    }

    public void externalEventReleaseSpeakerButton() {
    }

    public void eventLocalAudioRecorded(PeerInfo p) {
        if(isPeerInfoEqual(mPeerInfo, p)){
            mChatPeerAvatar.getStateMachine().eventRecordByteGenerated();
        }
    }

    public void eventReportAudioError(PeerInfo p, ErrorCategory category) {
        if(isPeerInfoEqual(mPeerInfo, p)){
            SpeakerButtonState curState = mSpeakerButton.getCurrentState();
            TLog.d(TAG,"applyTalk permisssion deny ="+p.peerType+"category="+curState);
            // An audio-device error while talking or pressing to talk shows a failure dialog whose
            // confirm closes the panel; a playback-device error while listening shows the playback
            // notice; other combinations only log.
            if(category==ErrorCategory.ERROR_CATEGORY_AUDIO_DEVICE&&(
                    curState == SpeakerButtonState.TALKING_WITH_PRESS ||
                    curState== SpeakerButtonState.PRESSED_VACANT_TALK ||
                    curState== SpeakerButtonState.TALKING_WITH_RELEASE)){

                DialogUtils.showAudioFailedDialog(new DialogUtils.IDialogListenner() {
                    @Override
                    public void onClickPositive() {
                        dismissPanel();
                    }
                });
            } else if (category == ErrorCategory.ERROR_CATEGORY_PLAYER_DEVICE_BUT_RECORDING_OK
                    && (curState==SpeakerButtonState.LISTENING_WITH_RELEASE ||
                    curState==SpeakerButtonState.LISTENING_WITH_PRESS)) {
                mPlaybackNoticeTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**** Voice *****/

    public void toggleSpeakerMode(){
        TLog.d(TAG,"toggleSpeakerMode...");
        mButtonSpeakerMode.toggleSpeakerMode();
    }

    private boolean isPeerInfoEqual(PeerInfo peerInfoA, PeerInfo peerInfoB) {
        // Null on either side counts as unequal, so callers need no null checks of their own.
        if (peerInfoA != null && peerInfoB != null) {
            return peerInfoA.isEqualTo(peerInfoB);
        } else {
            return false;
        }
    }

    @Override
    public void onGroupMetaInfoChange() {
        // Group or user meta-info changes refresh only the avatar and status text, which show
        // names and pictures.
        mChatPeerAvatar.onPeerInfoUpdated(mPeerInfo);
        mChatStatusTextView.onPeerInfoUpdated(mPeerInfo);
    }

    @Override
    public void onUserMetaInfoUpdateStarted() {
    }

    @Override
    public void onUserMetaInfoUpdateFinished() {
    }

    @Override
    public void onUserMetaInfoChanged() {
        mChatPeerAvatar.onPeerInfoUpdated(mPeerInfo);
        mChatStatusTextView.onPeerInfoUpdated(mPeerInfo);
    }

    private class MyVolumeReceiver  extends SafeBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Volume broadcasts resync the bar only while the panel is shown and the emoji panel
            // is hidden, the same guard used in checkEarMode and eventEnterListen.
            if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION") && mEmojiRootViewLayout.getVisibility() != VISIBLE && mIsShow){
                mVolumeBar.adjustVolume();
            }
        }
    }

    /**
     * Registered for both wired headset and bluetooth connection broadcasts; either one rechecks
     * ear mode.
     */
    private final SafeBroadcastReceiver headSetReceiver = new SafeBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkEarMode();
        }
    };
    private final MyVolumeReceiver myVolumeReceiver = new MyVolumeReceiver();


    private void checkEarMode() {
        // The mode button is always told about ear mode; the volume bar only while shown with the
        // emoji panel closed.
        mButtonSpeakerMode.setEarPhone(isEarMode());
        if (mEmojiRootViewLayout.getVisibility() != VISIBLE && mIsShow) {
            mVolumeBar.setSpeakerVisibility(isEarMode());
            mVolumeBar.adjustVolume();
        }
    }

    private boolean isEarMode() {
        // Ear mode holds when a wired headset is plugged in or bluetooth audio is available.
        return AudioUtils.isEarPhone(getContext()) || AudioUtils.isBluetoothAvailable(getContext());
    }

    /**
     * Set once a held volume-up key has started talking in the background, so repeats do not start
     * it again and the next key event with repeat count 0 releases the talk.
     */
    private boolean mBackgroundApplyCall;
    public void backgroundAdjustVolume(KeyEvent event) {
        boolean isMax = mVolumeBar.isMaxVoume();
        TLog.d(TAG,"backgroundAdjustVolume isMax..."+isMax);
        // Volume-up at full volume acts as push-to-talk when the preference allows it; with the
        // preference off that key does nothing, and every other key down while shown adjusts the
        // bar.
        if (isMax  && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){
            boolean isVolumeupTalk = PrefUtil.getKeyBoolean("volumn_mode", true);
            if(isVolumeupTalk) {
                // Talking starts on the first repeat of a held key, not the first press; if the
                // panel controller does not start it, talk is applied to the first entry of the
                // current talking list.
                if(!mBackgroundApplyCall && event.getRepeatCount() > 0 &&
                        FlowWindowModelManager.getInst().getCurrentTalkingList().size() > 0) {
                    if (!StateDriver.getInst().getChatPanelController().externalTriggerTalkStart()){
                        FlowWindowModelManager.getInst().applyTalk(FlowWindowModelManager.getInst().getCurrentTalkingList().get(0));
                    }
                    mBackgroundApplyCall = true;
                }else if (mBackgroundApplyCall && event.getRepeatCount() == 0
                        && FlowWindowModelManager.getInst().getCurrentTalkingList().size() > 0) {
                    if (!StateDriver.getInst().getChatPanelController().externalTriggerEnterTalkIdle()){
                        FlowWindowModelManager.getInst().releaseTalk(FlowWindowModelManager.getInst().getCurrentTalkingList().get(0));
                    }
                    mBackgroundApplyCall = false;
                }
            }
        }else {
            if (mIsShow && event.getAction() == KeyEvent.ACTION_DOWN){
                mVolumeBar.backgroundAdjustVolume(event.getKeyCode());
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // When the window is hidden the volume bar is hidden and an open emoji panel is switched
        // back to buttons, so both start closed next time.
        if (visibility != VISIBLE) {
            mVolumeBar.setVisibility(INVISIBLE);
            if (mEmojiRootViewLayout.getVisibility() == VISIBLE) {
                switchVoiceEmoticonPanel(false);
            }
        }
    }

    /**
     * Fires at the start of the final seconds: vibrates once and starts the per-second ticks at
     * once; it does nothing if the countdown was stopped.
     */
    private Runnable mSpeakingCountingDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsCountingDown) {
                VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.QUICK_VIBRATE);
                mSpeakCountingDownHandler.postDelayed(mSecondCountingDownsRunnable, 0);
            }
        }
    };

    private Runnable mSecondCountingDownsRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsCountingDown) {
                // With 5 ticks: tick 1 shows 5 and full progress, tick 4 shows 2, tick 5 vibrates
                // again and shows 1, and tick 6 stops the countdown.
                mCountingDownTime ++;
                if(mCountingDownTime == mTimesOfCountDown +1) {
                    stopCountingDown();
                } else {
                    if (mCountingDownTime == mTimesOfCountDown) {
                        VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.QUICK_VIBRATE);
                    }
                    // Progress is MAX_PROGRESS / times times the remaining ticks; the division is
                    // integer, so if MAX_PROGRESS is not a multiple of times the first value falls
                    // short of MAX_PROGRESS.
                    int percentage = (CircularProgressBorder.MAX_PROGRESS / mTimesOfCountDown) * (mTimesOfCountDown - mCountingDownTime + 1);
                    mSpeakerButton.updateButtonOfCountDown(percentage);

                    ChatStatusDisplayManager chatStatusDisplayManager = StateEngine.getInst().getChatStatusDisplayManager();
                    chatStatusDisplayManager.updateChatStatusType(mPeerInfo, ChatStatusType.SPEAKING_TIME_COUNT_DOWN,
                            "" + (mTimesOfCountDown - mCountingDownTime +1));

                    mSpeakCountingDownHandler.postDelayed(this, mIntervalOfCountDown);
                }
            }
        }
    };

    private void startCountingDown(long maxPeriod, long interval, int times) {
        // A running countdown is stopped first so the tick counter is reset and no old runnable
        // stays queued.
        if (mIsCountingDown) {
            stopCountingDown();
        }
        mIsCountingDown = true;

        // Delay before the final ticks, for example 30000 - 5 * 1000 = 25000 ms; times * interval
        // is computed in long since interval is long.
        long delayOfCountDown = maxPeriod - times * interval;
        this.mIntervalOfCountDown = interval;
        this.mTimesOfCountDown = times;

        mSpeakCountingDownHandler.postDelayed(mSpeakingCountingDownRunnable, delayOfCountDown);
    }

    private void stopCountingDown() {
        // A no-op when no countdown runs; otherwise it resets the counter, cancels both runnables,
        // clears button progress and puts the peer name back in the status text.
        if (mIsCountingDown) {
            mCountingDownTime = 0;
            mIsCountingDown = false;

            mSpeakCountingDownHandler.removeCallbacks(mSpeakingCountingDownRunnable);
            mSpeakCountingDownHandler.removeCallbacks(mSecondCountingDownsRunnable);
            mSpeakerButton.updateButtonOfCountDown(0);

            StateEngine.getInst().getChatStatusDisplayManager()
                    .updateChatStatusType(mPeerInfo, ChatStatusType.SHOW_NAME);
        }
    }

    /**
     * Each hint view has its own runnable that hides it; the playback and video playback hints
     * share one view and one runnable.
     */
    private Runnable mSingleMakeCallHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSingleMakeCallHintView != null && mSingleMakeCallHintView.getVisibility() != View.GONE) {
                mSingleMakeCallHintView.setVisibility(GONE);
            }
        }
    };

    private Runnable mGroupMakeCallHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (mGroupMakeCallHintView != null && mGroupMakeCallHintView.getVisibility() != View.GONE) {
                mGroupMakeCallHintView.setVisibility(GONE);
            }
        }
    };

    private Runnable mPlaybackHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlaybackHintView != null && mPlaybackHintView.getVisibility() != View.GONE) {
                mPlaybackHintView.setVisibility(GONE);
            }
        }
    };

    private void showSingleMakeCallHint() {
        // Closes the emoji panel first so the hint is not hidden under it; the text varies on a 2G
        // connection.
        if (mEmojiRootViewLayout.getVisibility() == VISIBLE) {
            switchVoiceEmoticonPanel(false);
        }

        Context context = getContext();
        TextView textView = (TextView) findViewById(R.id.chat_panel_make_call_hint_single_textview);
        if (NetworkUtil.is2G(context)) {
            textView.setText(context.getResources().getString(R.string.chat_panel_make_call_hint_single_under_2g));
        } else {
            textView.setText(context.getResources().getString(R.string.chat_panel_make_call_hint_single));
        }
        mSingleMakeCallHintView.setVisibility(VISIBLE);
        // Cancelling before posting restarts the 5000 ms timer when the hint is shown again while
        // visible.
        mMainThreadHandler.removeCallbacks(mSingleMakeCallHintRunnable);
        mMainThreadHandler.postDelayed(mSingleMakeCallHintRunnable, 5000);
    }

    private void showGroupMakeCallHint() {
        if (mGroupMakeCallHintView.getVisibility() != VISIBLE) {
            mGroupMakeCallHintView.setVisibility(VISIBLE);
        }
        mMainThreadHandler.removeCallbacks(mGroupMakeCallHintRunnable);
        mMainThreadHandler.postDelayed(mGroupMakeCallHintRunnable, 5000);
    }

    private void showPlaybackHint() {
        // The playback hint is shown at most once for the install: the stored count moves from 0
        // to 1 on first show and blocks later calls.
        int currentActionCount = PrefUtil.getKeyInt("show_playback_hint_count", 0);
        if (currentActionCount < 1) {
            if (mPlaybackHintView.getVisibility() != VISIBLE) {
                mPlaybackHintView.setVisibility(VISIBLE);
            }
            TextView textContent = (TextView)mPlaybackHintView.findViewById(R.id.text_content);
            textContent.setText(getContext().getString(R.string.chat_panel_playback_hint));
            mMainThreadHandler.removeCallbacks(mPlaybackHintRunnable);
            mMainThreadHandler.postDelayed(mPlaybackHintRunnable, 5000);

            PrefUtil.setKey("show_playback_hint_count", currentActionCount+1);
        }
    }

    /**
     * Unlike the playback hint it has no show limit, and because the two share a view and timer,
     * each replaces the other's text and restarts the 5000 ms timer.
     */
    private void showVideoPlaybackHint() {
        if (mPlaybackHintView.getVisibility() != VISIBLE) {
            mPlaybackHintView.setVisibility(VISIBLE);
        }
        TextView textContent = (TextView)mPlaybackHintView.findViewById(R.id.text_content);
        textContent.setText(getContext().getString(R.string.chat_panel_video_playback_hint));
        mMainThreadHandler.removeCallbacks(mPlaybackHintRunnable);
        mMainThreadHandler.postDelayed(mPlaybackHintRunnable, 5000);
    }

    private void dismissAllHints() {
        // Timers are cancelled before the views are hidden so no queued runnable touches a hint
        // afterwards.
        mMainThreadHandler.removeCallbacks(mGroupMakeCallHintRunnable);
        mMainThreadHandler.removeCallbacks(mSingleMakeCallHintRunnable);
        mMainThreadHandler.removeCallbacks(mPlaybackHintRunnable);

        mSingleMakeCallHintView.setVisibility(GONE);
        mGroupMakeCallHintView.setVisibility(GONE);
        mPlaybackHintView.setVisibility(GONE);
    }
}
