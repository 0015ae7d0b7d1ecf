/*
 * Builds the chat panel from R.layout.chat_panel, wires a click reaction into each child widget,
 * and passes peer updates and engine events on to those children. Most reactions share one gate:
 * they refuse while the speaker button's state machine is in a pressed state, and some also refuse
 * while an outgoing call is dialing or the keyguard restricts. showInWindow and dismissFromWindow
 * must be called in pairs. The first binds the panel to StateDriver, StateEngine and ModelManager
 * and starts the proximity listener, and the second clears those links. mPeerInfo, set through
 * updatePeerInfo, is the shared state that the reactions, the dialing check and the group events
 * read.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.HeadSetMaskManager;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.engine.GroupStatusChangeInfo;
import com.daltedex.andes.actionmanager.engine.GroupStatusChangeType;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.message.BaseMessage;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiRootViewLayout;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.assistant.ui.widgets.ChatPanelControlDelegateType;
import com.daltedex.andes.assistant.ui.widgets.IChatPanelControlDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.GroupInfoLayout;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelClickReaction;
import com.daltedex.andes.ui.widgets.chatpanel.IPeerInfoProvider;
import com.daltedex.andes.ui.widgets.chatpanel.PeerAvatarStateMachine;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that ModelManager can push BaseMessage data into update() while the panel
 * is shown.
 */
public class ChatPanel extends RelativeLayout implements IPeerInfoProvider, Observer {
    private static final String TAG = "ChatPanel";
    private ChatPeerAvatar mChatPeerAvatar;
    private ChatStatusTextView mChatStatusTextView;
    private EmojiRootViewLayout mEmojiRootViewLayout;
    private SpeakerButton mSpeakerButton;
    private LinearLayout mGroupInfoLayout;
    private ChatPanelSensorController mChatPanelSensorController;

    /**
     * Null until updatePeerInfo runs; the click reactions, isDialingOut and the group status
     * handlers read it.
     */
    private PeerInfo mPeerInfo;

    /**
     * Written by the eventEnter methods as the engine moves between talk, listen, idle and
     * disconnect.
     */
    private State currentState;

    /**
     * Supplied by the owner; it receives dismiss requests, and its type decides whether a
     * float-window dismissal applies.
     */
    private IChatPanelControlDelegate mChatPanelControlDelegate;

    private enum State {
        LISTENING,
        TALKING,
        DISCONNECT,
        IDLE,
    }

    private ButtonDismissPanel mButtonDismissPanel;
    private ButtonSpeakerMode mButtonSpeakerMode;
    private SolidButtonInviteCompanion mButtonInviteCompanion;
    private SolidButtonHangup mButtonHangup;
    private ButtonVoiceEmotion mButtonVoiceEmotion;

    public ChatPanel(Context context) {
        super(context);
        setupChatPanel();
    }

    public ChatPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupChatPanel();
    }

    public ChatPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupChatPanel();
    }

    /**
     * Refreshes the emoji board only while it is visible, so a hidden board is not redrawn.
     */
    public void updateEmojiView() {
        if (findViewById(R.id.emoji_layout).getVisibility() == VISIBLE) {
            ((EmojiRootViewLayout) findViewById(R.id.emoji_layout)).refreshView();
        }
    }

    public void setChatPanelControlDelegate(IChatPanelControlDelegate controlDelegate) {
        mChatPanelControlDelegate = controlDelegate;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return mPeerInfo;
    }

    /**
     * Stores the peer first and then passes it to the child widgets that track it, so they all
     * read the same value.
     */
    public void updatePeerInfo(PeerInfo peerInfo) {
        TLog.d(TAG, "updatePeerInfo: peerInfo = " + peerInfo);
        mPeerInfo = peerInfo;
        onPeerInfoUpdated(peerInfo);
    }

    /**
     * Some widgets get the peer through two interfaces, onPeerInfoUpdated and updatePeerInfo, and
     * each call feeds its own side of that widget.
     */
    private void onPeerInfoUpdated(PeerInfo peerInfo) {
        mChatPeerAvatar.onPeerInfoUpdated(peerInfo);
        mChatStatusTextView.onPeerInfoUpdated(peerInfo);
        mSpeakerButton.onPeerInfoUpdated(peerInfo);

        mButtonInviteCompanion.onPeerInfoUpdated(peerInfo);
        mButtonHangup.onPeerInfoUpdated(peerInfo);

        mEmojiRootViewLayout.updatePeerInfo(peerInfo);

        mButtonInviteCompanion.updatePeerInfo(peerInfo);
        mButtonSpeakerMode.updatePeerInfo(peerInfo);

        // When the non-null peer matches the stored one, any open group member list is hidden and
        // its views are dropped.
        if (peerInfo != null && peerInfo.isEqualTo(mPeerInfo)) {
            mGroupInfoLayout.setVisibility(View.GONE);
            mGroupInfoLayout.removeAllViews();
        }
    }

    /**
     * Runs from all three constructors, so every child field is assigned before any other method
     * can use it.
     */
    private void setupChatPanel() {
        TLog.d(TAG, "setupChatPanel");
        inflate(getContext(), R.layout.chat_panel, this);

        View baseView = findViewById(R.id.base_view);

        // Consuming every touch on the base view stops taps from reaching whatever lies beneath
        // the panel.
        baseView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mButtonVoiceEmotion = (ButtonVoiceEmotion) findViewById(R.id.button_voice_emotion);
        // Swaps the emoji board and the speaker button so that after a click only one of them
        // shows, then tells the status text which one is up.
        mButtonVoiceEmotion.setChatPanelOnClickReaction(new IChatPanelClickReaction() {
            @Override
            public void onClickReaction() {
                if (mEmojiRootViewLayout.getVisibility() == VISIBLE) {
                    mEmojiRootViewLayout.setVisibility(GONE);
                    mSpeakerButton.setVisibility(VISIBLE);
                } else {
                    mEmojiRootViewLayout.setVisibility(VISIBLE);
                    mSpeakerButton.setVisibility(GONE);
                }
                mChatStatusTextView.changeToVoiceEmotionPanel(mEmojiRootViewLayout.getVisibility() == VISIBLE);
            }

            @Override
            public boolean shouldRespondWidgetClick() {
                // Blocked while an outgoing call is ringing or calling, and while the speaker
                // button is held.
                return !isDialingOut() && !isSpeakerButtonOccupied();
            }
        });

        mButtonDismissPanel = (ButtonDismissPanel) findViewById(R.id.button_dismiss_panel);
        mButtonDismissPanel.setChatPanelOnClickReaction(new IChatPanelClickReaction() {
            @Override
            public void onClickReaction() {
                dismissPanel();
            }

            @Override
            public boolean shouldRespondWidgetClick() {
                return !isSpeakerButtonOccupied();
            }
        });

        mEmojiRootViewLayout = (EmojiRootViewLayout) findViewById(R.id.emoji_layout);
        mEmojiRootViewLayout.setChatPanelOnClickReaction(new IChatPanelClickReaction() {
            @Override
            public void onClickReaction() {
                // Under a restricted keyguard only a hint is shown. Otherwise a float-window
                // delegate has its panel window dismissed, and an activity delegate or a missing
                // delegate leads to nothing.
                if (ScreenStateUtil.isKeyguardRestricted()) {
                    mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.LOCK_SCREEN_HINT);
                } else {
                    if (mChatPanelControlDelegate != null && mChatPanelControlDelegate.getType() != ChatPanelControlDelegateType.ACTIVITY) {
                        if (mChatPanelControlDelegate.getType() == ChatPanelControlDelegateType.FLOAT_WINDOW) {
                            FlowWindowModelManager.getInst().dismissChatPanelWindow();
                        }
                    }
                }
            }

            @Override
            public boolean shouldRespondWidgetClick() {
                return !isSpeakerButtonOccupied() && !ScreenStateUtil.isKeyguardRestricted();
            }
        });

        mGroupInfoLayout = (LinearLayout) findViewById(R.id.group_info);
        mChatPeerAvatar = (ChatPeerAvatar) findViewById(R.id.chat_peer_avatar);
        mChatPeerAvatar.setGroupAvatarClickListener(new ChatPeerAvatar.OnGroupAvatarClickListener() {
            @Override
            public boolean onGroupAvatarClick() {
                // Returns false to the avatar while the speaker is held, and true otherwise even
                // when no peer is set yet.
                if (!isSpeakerButtonOccupied()) {
                    if (mPeerInfo != null) {
                        boolean isGroupInfoVisible = mGroupInfoLayout.getVisibility() == VISIBLE;
                        if (isGroupInfoVisible) {
                            mGroupInfoLayout.setVisibility(GONE);
                            mGroupInfoLayout.removeAllViews();
                        } else {
                            // A fresh GroupInfoLayout is built for the peer each time the list
                            // opens and is removed on close, so no old views stay between toggles.
                            GroupInfoLayout layout = new GroupInfoLayout(getContext(), mPeerInfo.peerId);
                            mGroupInfoLayout.addView(layout, LayoutParaUtil.fullPara());
                            mGroupInfoLayout.setVisibility(VISIBLE);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        mChatStatusTextView = (ChatStatusTextView) findViewById(R.id.chat_status_text_view);
        mSpeakerButton = (SpeakerButton) findViewById(R.id.speaker_button);
        mSpeakerButton.setChatPanelClickReaction(new IChatPanelClickReaction() {
            @Override
            public void onClickReaction() {
                // A tap shows a hint only when peerType is 1 and that peer's group call reports
                // silent; this reaction never starts talking.
                if (mPeerInfo != null && mPeerInfo.peerType == 1) {
                    GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
                    if (groupCall != null && groupCall.isSilent()) {
                        mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.TALK_UNDER_SILENT_HINT);
                    }
                }
            }

            @Override
            public boolean shouldRespondWidgetClick() {
                // speaker button always ignores click.
                return false;
            }
        });

        mButtonInviteCompanion = (SolidButtonInviteCompanion) findViewById(R.id.button_invite_companion);
        mButtonInviteCompanion.setChatPanelClickReaction(new IChatPanelClickReaction() {
            @Override
            public void onClickReaction() {
                if (ScreenStateUtil.isKeyguardRestricted()) {
                    mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.LOCK_SCREEN_HINT);
                } else {
                    if (mChatPanelControlDelegate != null && mChatPanelControlDelegate.getType() != ChatPanelControlDelegateType.ACTIVITY) {
                        if (mChatPanelControlDelegate.getType() == ChatPanelControlDelegateType.FLOAT_WINDOW) {
                            // Checks the gate again inside the reaction, so the window stays open
                            // if the call is dialing out or the speaker is held at click time.
                            if (shouldRespondWidgetClick()) {
                                FlowWindowModelManager.getInst().dismissChatPanelWindow();
                            }
                        }
                    }
                }

            }

            @Override
            public boolean shouldRespondWidgetClick() {
                return !isDialingOut() && !isSpeakerButtonOccupied() && !ScreenStateUtil.isKeyguardRestricted();
            }
        });

        mButtonHangup = (SolidButtonHangup) findViewById(R.id.button_hang_up);
        mButtonHangup.setChatPanelOnClickReaction(new IChatPanelClickReaction() {
            @Override
            public void onClickReaction() {
                // peerType 0 closes the panel. For peerType 1, the group call's silent flag picks
                // the status shown through eventGroupStatusChange, which reads no change info for
                // these two types.
                if (mPeerInfo.peerType == 0) {
                    dismissPanel();
                } else if (mPeerInfo.peerType == 1) {
                    GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
                    if (groupCall != null) {
                        if (groupCall.isSilent()) {
                            eventGroupStatusChange(GroupStatusChangeType.ENABLE_SILENT, null);
                        } else {
                            eventGroupStatusChange(GroupStatusChangeType.DISABLE_SILENT, null);
                        }
                    }
                }
            }

            @Override
            public boolean shouldRespondWidgetClick() {
                return !isSpeakerButtonOccupied();
            }
        });

        mButtonSpeakerMode = (ButtonSpeakerMode) findViewById(R.id.button_speaker_mode);
    }

    /**
     * Forwards the request to the delegate when one is set; with no delegate the call does
     * nothing.
     */
    public void dismissPanel() {
        if (mChatPanelControlDelegate != null) {
            mChatPanelControlDelegate.onChatPanelDismiss();
        }
    }

    // ensure that chat panel widget won't be clicked when speaker is occupied.
    private boolean isSpeakerButtonOccupied() {
        // Any of these three pressed states blocks the panel widgets; every other state leaves
        // them clickable.
        SpeakerButtonState currentState = getSpeakerButtonStateMachine().getCurrentState();

        return (currentState == SpeakerButtonState.TALKING_WITH_PRESS
                || currentState == SpeakerButtonState.PRESSED_VACANT_CALL
                || currentState == SpeakerButtonState.PRESSED_VACANT_TALK);
    }

    /**
     * True only when a peer is set, this side placed the micro call, and the call is still ringing
     * or calling; every other path falls through to false.
     */
    private boolean isDialingOut() {
        if (mPeerInfo != null) {
            MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
            if (microCallInterface != null) {
                if (microCallInterface.isCaller()) {
                    if (microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_RINGING
                            || microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_CALLING) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public SpeakerButtonStateMachine getSpeakerButtonStateMachine() {
        return mSpeakerButton.getStateMachine();
    }

    public PeerAvatarStateMachine getPeerAvatarStateMachine() {
        return mChatPeerAvatar.getStateMachine();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Assumes ModelManager notifies with BaseMessage data. Type 1505 replays a click on the
        // speaker mode button, and other types are ignored.
        BaseMessage message = (BaseMessage) data;
        int type = message.mType;

        switch (type) {
            case 1505:
                ChatPanelButtonBase speakModeButton = (ChatPanelButtonBase) findViewById(R.id.button_speaker_mode);
                speakModeButton.onClick();
                break;
            default:
                break;
        }
    }

    /**
     * The sensor controller is created once and reused across show and dismiss cycles, and its own
     * flag prevents a second registration.
     */
    public void showInWindow() {
        // bind this listeners to kernel engine
        StateDriver.getInst().getChatPanelController().setChatPanelView(this);
        StateEngine.getInst().setKernelStatusChangeListener(mChatStatusTextView);
        ModelManager.getInst().addObserver(this);

        if (mChatPanelSensorController == null) {
            mChatPanelSensorController = new ChatPanelSensorController();
        }
        mChatPanelSensorController.registerLightSensor();

    }

    public void dismissFromWindow() {
        // break the references to this panel
        StateDriver.getInst().getChatPanelController().setChatPanelView(null);
        StateEngine.getInst().setKernelStatusChangeListener(null);

        ModelManager.getInst().deleteObserver(this);

        mSpeakerButton.onChatPanelDismiss();
        mChatStatusTextView.onChatPanelDismiss();

        // The controller exists only if showInWindow has run, hence the null check.
        if (mChatPanelSensorController != null) {
            mChatPanelSensorController.unregisterLightSensor();
        }
    }

    public void eventEnterTalk() {
        currentState = State.TALKING;
    }

    /**
     * The talk-idle and disconnect transitions refresh the hangup button; the listen transitions
     * only record the state.
     */
    public void eventEnterTalkIdle() {
        currentState = State.IDLE;
        mButtonHangup.updateButtonState();
    }

    public void eventEnterListen() {
        currentState = State.LISTENING;
    }

    public void eventEnterListenIdle() {
        currentState = State.IDLE;
    }

    public void eventEnterDisconnect() {
        currentState = State.DISCONNECT;
        mButtonHangup.updateButtonState();
    }


    /**
     * Closes the panel when the invited peer equals the current one; a null peer is ignored.
     */
    public void eventInviteToChat(PeerInfo peerInfo) {
        if (peerInfo != null && peerInfo.isEqualTo(mPeerInfo)) {
            mChatPanelControlDelegate.onChatPanelDismiss();
        }
    }

    /**
     * A null change type is ignored. Member changes redraw the avatar from the stored peer, and
     * the other types only change the status text, with DISABLE_SILENT reusing the
     * GROUP_NAME_CHANGE status.
     */
    public void eventGroupStatusChange(GroupStatusChangeType changeType, GroupStatusChangeInfo groupStatusChangeInfo) {
        if (changeType != null) {
            switch (changeType) {
                case MEMBER_LEAVE:
                    mChatPeerAvatar.onPeerInfoUpdated(mPeerInfo);
                    mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.SHOW_NAME);
                    break;
                case MEMBER_JOIN:
                    mChatPeerAvatar.onPeerInfoUpdated(mPeerInfo);
                    String joinMemberString = getJoinMemberString(groupStatusChangeInfo);
                    // An empty name string, for example from an empty member array, leaves only
                    // the avatar refresh.
                    if (!TextUtils.isEmpty(joinMemberString)) {
                        mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.GROUP_PEER_JOIN, joinMemberString);
                    }
                    break;
                case NAME_CHANGED:
                    mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.GROUP_NAME_CHANGE);
                    break;
                case ENABLE_SILENT:
                    mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.GROUP_SET_SILENT);
                    break;
                case DISABLE_SILENT:
                    mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.GROUP_NAME_CHANGE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Joins the contact names of the changed members with "、", adding the separator before every
     * name after the first. For example, contacts named A and B give "A、B", and a single member
     * gives just its name.
     */
    private String getJoinMemberString(GroupStatusChangeInfo groupStatusChangeInfo) {
        String ret = "";
        IGroupMember[] groupMembers = groupStatusChangeInfo.changedGroupMembers;
        for (int index = 0; index < groupMembers.length; index++) {
            if (index >= 1) {
                ret += "、";
            }

            TLog.d(TAG, String.format("getJoinMemberString: groupMembers[%d].getId() = %s", index, groupMembers[index].getId()));

            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(groupMembers[index].getId());
            ret += contactItem.getName();

        }
        TLog.d(TAG, "getJoinMemberString: ret = " + ret);
        return ret;
    }

    /**
     * Registers a listener on the proximity sensor. While the device reads as near, it shows the
     * headset mask and may flip speaker mode, and leaving near undoes both.
     */
    private class ChatPanelSensorController {
        private static final String TAG = "ChatPanelSensorController";
        /**
         * Stops the listener from being registered or unregistered twice.
         */
        private boolean mRegisterAdded = false;
        /**
         * True from a near reading until the next far reading, so repeated zero readings do not
         * flip the mode again.
         */
        private boolean mAccelerometerChecked = false;
        /**
         * The audio_speak_mode preference as read at the near reading, so the far reading flips
         * the mode back only if it was flipped.
         */
        private boolean mIsSpeakUp = false;

        private SensorEventListener proximitySensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    float distance = event.values[0];
                    // A distance of 0 counts as near, and the transition is skipped while the
                    // speaker button is held. Example: with the preference true, a reading of 0
                    // shows the mask, flips the mode and sets mIsSpeakUp to true; a later reading
                    // of 5 removes the mask and flips the mode back.
                    if (distance == 0.0f && !mAccelerometerChecked && !isSpeakerButtonOccupied()) {
                        mAccelerometerChecked = true;
                        HeadSetMaskManager.getInst().showMaskView();
                        mIsSpeakUp = PrefUtil.getKeyBoolean("audio_speak_mode", true);
                        if (PrefUtil.getKeyBoolean("audio_speak_mode", true))
                            mButtonSpeakerMode.changeMode();
                    } else if (distance != 0.0f && mAccelerometerChecked) {
                        HeadSetMaskManager.getInst().removeMaskView();
                        mAccelerometerChecked = false;
                        if (mIsSpeakUp)
                            mButtonSpeakerMode.changeMode();
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        public void registerLightSensor() {
            if (!mRegisterAdded) {
                TLog.d(TAG, "registerLightSensor");
                // Uses the application context rather than the view's; SENSOR_DELAY_FASTEST
                // requests the highest sampling rate.
                SensorManager sm = (SensorManager) TPApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
                sm.registerListener(proximitySensorEventListener,
                        sm.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                        SensorManager.SENSOR_DELAY_FASTEST);
                mRegisterAdded = true;
            }
        }

        public void unregisterLightSensor() {
            if (mRegisterAdded) {
                TLog.d(TAG, "unregisterLightSensor");
                // Removes the mask before unregistering, so dismissing while near does not leave
                // the mask on screen.
                HeadSetMaskManager.getInst().removeMaskView();
                SensorManager sm = (SensorManager) TPApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
                sm.unregisterListener(proximitySensorEventListener);
                mRegisterAdded = false;
            }
        }
    }
}
