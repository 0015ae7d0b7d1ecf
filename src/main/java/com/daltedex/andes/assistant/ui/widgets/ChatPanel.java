/*
 * Runs a scripted push-to-talk tutorial inside a demo chat panel. updatePeerInfo passes the peer
 * to the avatar, the status text and the speaker button, then installs mStateChangeDelegate on the
 * speaker button, so the tutorial only reacts after peer info has been set. Each delegate step
 * updates the status text and button state, plays a guide clip through the shared beep player and
 * posts later steps on the ModelManager handler. All posted steps share the mIsDismissed flag: any
 * dismiss method sets it so pending steps do nothing, and resetIsDismissed clears it.
 */
package com.daltedex.andes.assistant.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.beepsound.BeepSoundConfig;
import com.daltedex.andes.actionmanager.beepsound.IPlayBeepListener;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.assistant.ui.UserGuideActionHelper;
import com.daltedex.andes.assistant.ui.UserGuideActivity;
import com.daltedex.andes.model.message.BaseMessage;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.ui.widgets.chatpanel.ButtonSpeakerMode;
import com.daltedex.andes.ui.widgets.chatpanel.ButtonVoiceEmotion;
import com.daltedex.andes.ui.widgets.chatpanel.ChatPanelButtonBase;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelClickReaction;
import com.daltedex.andes.ui.widgets.chatpanel.IPeerInfoProvider;
import com.daltedex.andes.ui.widgets.chatpanel.SolidButtonChatSwitch;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.IStateChangeDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButtonState;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.walkietalkie.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so model messages can trigger the speaker-mode button, and IPeerInfoProvider
 * so the peer shown here can be read back.
 */
public class ChatPanel extends RelativeLayout implements IPeerInfoProvider, Observer
{
    private static final String TAG = "ChatPanel";

    private ButtonSpeakerMode mButtonSpeakerMode;
    private ButtonVoiceEmotion mButtonVoiceEmotion;
    private PeerInfo mPeerInfo;
    private ChatPeerAvatar mChatPeerAvatar;
    private ChatStatusTextView mChatStatusTextView;
    private SpeakerButton mSpeakerButton;
    private SolidButtonChatSwitch mSolidButtonChatSwitch;
    private IChatPanelControlDelegate mChatPanelControlDelegate;
    /**
     * Set through setHasContact; releaseTalk uses it to choose the guide clip and the follow-up
     * guide screen.
     */
    private boolean mHasContact;
    /**
     * Each runnable posted by the delegate checks this before touching the UI or starting an
     * activity, so a step scheduled before a dismiss never fires after it.
     */
    private boolean mIsDismissed;
    /**
     * Passed to the guide activity only on the has-contact branch of releaseTalk.
     */
    private String mContactUserId;

    /**
     * Receives speaker-button events once onPeerInfoUpdated installs it as the extra listener;
     * applyRecord, releaseRecord and onStateChange do nothing here.
     */
    private IStateChangeDelegate mStateChangeDelegate = new IStateChangeDelegate()
    {
        @Override
        public void applyRecord()
        {

        }

        @Override
        public void applyTalk()
        {
            // Pressing to talk shows the talking text and moves the button into its
            // pressed-talking state.
            mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.TALKING);
            mSpeakerButton.onStateChange(SpeakerButtonState.TALKING_WITH_PRESS);
        }

        @Override
        public void releaseRecord()
        {

        }

        @Override
        public void releaseTalk()
        {
            // Releasing always returns the UI to listening first, then starts one of two timed
            // hand-offs to the guide activity.
            mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.LISTENING);
            mSpeakerButton.onStateChange(SpeakerButtonState.LISTENING_WITH_RELEASE);

            // With a contact, the guide activity gets guide_index 4 plus the contact id; without
            // one it gets guide_index 5 and no id.
            if (mHasContact)
            {
                ModelManager.getInst().getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Skips the hand-off if the panel was dismissed during the 3000 ms wait.
                        if (!mIsDismissed)
                        {
                            UserGuideActionHelper.getIns().showUserGuide();
                            Intent intent = new Intent(getContext(), UserGuideActivity.class);
                            intent.putExtra("guide_index", 4);
                            intent.putExtra("contactUserID", mContactUserId);
                            getContext().startActivity(intent);

                            // Passing true tells the control delegate that the last guide screen
                            // was shown.
                            dismissPanel(true);
                        }
                    }
                }, 3000);
                // The clip starts at once, while the activity launch waits 3000 ms, so the clip
                // and the wait overlap.
                playUserGuide(3, null);
            }
            else
            {
                // Same timing as the other branch but with clip 2; the clip is started before the
                // launch is posted.
                playUserGuide(2, null);
                ModelManager.getInst().getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!mIsDismissed)
                        {
                            UserGuideActionHelper.getIns().showUserGuide();
                            Intent intent = new Intent(getContext(), UserGuideActivity.class);
                            intent.putExtra("guide_index", 5);

                            getContext().startActivity(intent);

                            dismissPanel(true);
                        }
                    }
                }, 3000);
            }
        }

        @Override
        public void makeCall()
        {
            // Simulated call: beep and "waiting" text now, "accepted" text at 1000 ms, then at
            // 1500 ms the name, the vacant-talk button state and guide clip 1.
            StateEngine.getInst().getBeepSoundPlayer().playBiBi();
            mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.WAITING_PEER_ANSWER);

            ModelManager.getInst().getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mIsDismissed)
                    {
                        mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.PEER_ACCEPT_CALL);
                        ModelManager.getInst().getHandler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!mIsDismissed)
                                {
                                    mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.SHOW_NAME);
                                    mSpeakerButton.onStateChange(SpeakerButtonState.NORMAL_VACANT_TALK);
                                    // Clip 1 plays while the UI shows listening; when it finishes,
                                    // onComplete restores the name and vacant-talk state and opens
                                    // the guide activity with guide_index 3.
                                    playUserGuide(1, new IPlayBeepListener()
                                    {
                                        @Override
                                        public void onStart()
                                        {

                                        }

                                        @Override
                                        public void onComplete()
                                        {
                                            mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.SHOW_NAME);
                                            mSpeakerButton.onStateChange(SpeakerButtonState.NORMAL_VACANT_TALK);
                                            UserGuideActionHelper.getIns().showUserGuide();
                                            Intent intent = new Intent(getContext(),UserGuideActivity.class);
                                            intent.putExtra("guide_index",3);
                                            getContext().startActivity(intent);
                                        }
                                    });
                                    // These run right after playback is requested, so they replace
                                    // the SHOW_NAME state set just above until the clip completes.
                                    mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.LISTENING);
                                    mSpeakerButton.onStateChange(SpeakerButtonState.LISTENING_WITH_RELEASE);
                                }
                            }
                        }, 500);
                    }
                }
            }, 1000);
        }

        @Override
        public void playContinueTalkingFeedback()
        {
            // A short vibration is the only feedback for continued talking in this demo.
            VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.QUICK_VIBRATE);
        }

        @Override
        public SpeakerButtonType getSpeakerButtonType()
        {
            // Marks the button as the demo variant so it is handled differently from the live
            // button.
            return SpeakerButtonType.DEMO_SPEAKER_BUTTON;
        }

        @Override
        public SpeakerButtonState getCurrentState()
        {
            // No current state is supplied here; callers must handle null.
            return null;
        }

        @Override
        public PeerInfo getPeerInfo()
        {
            return mPeerInfo;
        }

        @Override
        public void onStateChange(SpeakerButtonState currentState)
        {

        }

        @Override
        public int getLongPressDetectThreshold()
        {
            // 200 is passed to the button as its threshold for treating a press as a long press.
            return 200;
        }
    };


    /**
     * All three constructors end in setupChatPanel, so inflation and wiring happen however the
     * view is created.
     */
    public ChatPanel(Context context)
    {
        super(context);
        setupChatPanel();
    }

    public ChatPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupChatPanel();
    }

    public ChatPanel(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupChatPanel();
    }

    public void setChatPanelControlDelegate(IChatPanelControlDelegate chatPanelControlDelegate)
    {
        mChatPanelControlDelegate = chatPanelControlDelegate;
    }

    /**
     * Call before the user releases the talk button; releaseTalk reads both values when it runs.
     */
    public void setHasContact(boolean has, String contactUserId)
    {
        mHasContact = has;
        mContactUserId = contactUserId;
    }

    @Override
    public PeerInfo getPeerInfo()
    {
        return mPeerInfo;
    }

    public void updatePeerInfo(PeerInfo peerInfo)
    {
        // Stores the peer and then refreshes every child widget from it.
        TLog.d(TAG, "setPeerInfo: peerInfo = " + peerInfo);
        mPeerInfo = peerInfo;
        onPeerInfoUpdated(mPeerInfo);
    }

    /**
     * 根据peerInfo更新界面内容
     *
     * @param peerInfo
     */
    private void onPeerInfoUpdated(PeerInfo peerInfo)
    {
        mChatPeerAvatar.onPeerInfoUpdated(peerInfo);
        mChatStatusTextView.onPeerInfoUpdated(peerInfo);
        mSpeakerButton.onPeerInfoUpdated(peerInfo);
        // Set after the widgets are updated, so the delegate sees the new mPeerInfo; it is
        // installed again on every update.
        mSpeakerButton.setExtraStateMachineListener(mStateChangeDelegate);
    }

    private void setupChatPanel()
    {
        TLog.d(TAG, "setupChatPanel");
        // Cleared here so a newly built panel starts with its timed steps enabled.
        mIsDismissed = false;

        inflate(getContext(), R.layout.demo_chat_panel, this);
        View baseView = findViewById(R.id.base_view);
        // Returning true consumes every touch on the base view, so touches do not reach views
        // behind the panel.
        baseView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        mChatPeerAvatar = (ChatPeerAvatar) findViewById(R.id.chat_peer_avatar);
        mChatPeerAvatar.setGroupAvatarClickListener(new ChatPeerAvatar.OnGroupAvatarClickListener()
        {
            @Override
            public boolean onGroupAvatarClick()
            {
                // The group avatar only toggles its dismiss icon while the speaker button is not
                // pressed or talking.
                return !(isSpeakerButtonOccupied());
            }
        });
        mChatStatusTextView = (ChatStatusTextView) findViewById(R.id.chat_status_text_view);
        mSpeakerButton = (SpeakerButton) findViewById(R.id.speaker_button);
        mSpeakerButton.setChatPanelClickReaction(new IChatPanelClickReaction()
        {
            @Override
            public boolean shouldRespondWidgetClick()
            {
                // Returning false tells the button not to respond to widget clicks;
                // onClickReaction still runs.
                return false;
            }

            @Override
            public void onClickReaction()
            {
                // peer type 1 is a group
                if (mPeerInfo != null && mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP)
                {
                    // For a group whose call is silent, a tap shows a hint instead of leaving the
                    // status text unchanged; a missing group call leaves the text as it is.
                    GroupCallInterface mGroupCall =
                            MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
                    if (mGroupCall != null && mGroupCall.isSilent())
                    {
                        mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.TALK_UNDER_SILENT_HINT);
                    }
                }
            }
        });
    }

    public void dismissPanel(boolean isLastGuideShow)
    {
        // Sets the flag before notifying the delegate so pending steps stop even when no delegate
        // is set.
        mIsDismissed = true;
        if (mChatPanelControlDelegate != null)
        {
            mChatPanelControlDelegate.onChatPanelDismiss(isLastGuideShow);
        }
    }

    public void dismissAll()
    {
        // Stops the button first, then the guide audio; both also set mIsDismissed.
        dismissSpeakButton();
        dissmissSound();
    }

    public void dismissSpeakButton()
    {
        mIsDismissed = true;
        // Lets the speaker button clean up its own state when the panel goes away.
        mSpeakerButton.onChatPanelDismiss();
    }

    public void setmIsDismissed()
    {
        // Sets the flag without touching any widget or sound, which only stops pending steps.
        mIsDismissed = true;
    }

    public void resetIsDismissed()
    {
        mIsDismissed = false;
    }

    public void dissmissSound()
    {
        mIsDismissed = true;
        // Stops any guide clip or beep still playing on the shared player.
        StateEngine.getInst().getBeepSoundPlayer().stopPlay();
    }

    private boolean isSpeakerButtonOccupied()
    {
        SpeakerButtonState state = getSpeakerButtonStateMachine();
        // Occupied means the button is in any of the three pressed or talking states; every other
        // state, including null, counts as free.
        return (state == SpeakerButtonState.TALKING_WITH_PRESS)
                || (state == SpeakerButtonState.PRESSED_VACANT_CALL)
                || (state == SpeakerButtonState.PRESSED_VACANT_TALK);
    }

    public SpeakerButtonState getSpeakerButtonStateMachine()
    {
        return mSpeakerButton.getStateMachine();
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // arg must be a BaseMessage; any other type throws ClassCastException and a null arg
        // throws NullPointerException.
        BaseMessage message = (BaseMessage) arg;
        switch (message.mType)
        {
            case ModelManager.UPDATE_SPEAK_MODE:
                // The view is looked up on each message and clicked as if the user tapped it;
                // other message types are ignored.
                ChatPanelButtonBase mButtonSpeakerMode = (ChatPanelButtonBase) findViewById(R.id.button_speaker_mode);
                mButtonSpeakerMode.onClick();
                break;
        }
    }

    public void resetStatus()
    {
        // Returns the panel to its pre-call look: name text, vacant-call button and cleared
        // calling state.
        mChatStatusTextView.updateTextContentStatus(ChatStatusTextView.TextContentStatus.SHOW_NAME);
        mSpeakerButton.onStateChange(SpeakerButtonState.NORMAL_VACANT_CALL);
        mSpeakerButton.resetCalling();
    }

    private void playUserGuide(int index, IPlayBeepListener listener)
    {
        // Wraps the clip and an optional listener in a config for the shared beep player; a null
        // listener means no callbacks.
        int mResId = getGuideAudioResId(index);
        BeepSoundConfig beepSoundConfig = new BeepSoundConfig();
        beepSoundConfig.voiceResId = mResId;
        beepSoundConfig.playBeepListener = listener;
        StateEngine.getInst().getBeepSoundPlayer().playBeepSound(beepSoundConfig);
    }

    private int getGuideAudioResId(int num)
    {
        // Indices 1 to 3 map to the three guide clips; any other number leaves -1.
        int mId = -1;
        switch (num)
        {
            case 1:
                mId = R.raw.user_guide_01;
                break;
            case 2:
                mId = R.raw.user_guide_02;
                break;
            case 3:
                mId = R.raw.user_guide_03;
                break;
        }
        return mId;
    }
}
