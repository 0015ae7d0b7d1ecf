/*
 * Turns single-finger touches on a round push-to-talk button into events for a
 * SpeakerButtonStateMachine, and carries out that machine's callbacks. onTouchEvent checks the
 * network and a circular hit area before it presses or releases. The machine answers through
 * onStateChange, which shows one of four button images, sets the hint and starts or stops the
 * ripple. It also answers through applyTalk, releaseTalk and makeCall, which reach
 * MicroCallActionManager. mPeerInfo is shared by all these paths: peerType 1 routes to group talk
 * and 0 to a one-to-one micro call, and each peer update rebuilds the machine from the live call
 * state.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.IMicroCallActionListener;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelClickReaction;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelActionDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;

import java.util.Random;

public class SpeakerButton extends RelativeLayout implements IChatPanelWidget, WaveCircleView.IValueProvider,
        SpeakerButtonStateMachine.IStateChangeDelegate {

    private static final String TAG = "SpeakerButton";

    private ImageView mButtonSpeak;
    private ImageView  mButtonListen;
    private ImageView mButtonPressed;
    private RelativeLayout mButtonNormal;
    /**
     * The image that updateButtonState last made visible; insideButtonArea sizes the hit circle
     * from it and uses this layout instead while it is null.
     */
    private View mVisibleButton;
    private TextView mButtonHint;

    private SpeakerButtonStateMachine mStateMachine;
    private IChatPanelClickReaction mChatPanelClickReaction;
    private WaveCircleView mWaveCircleView;

    /**
     * Null until onPeerInfoUpdated runs; while it is null, getInitState returns null and applyTalk
     * and releaseTalk send nothing.
     */
    private PeerInfo mPeerInfo;

    public SpeakerButton(Context context) {
        super(context);
        init();
    }

    public SpeakerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeakerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The views are looked up before the machine is built because its constructor calls
     * onStateChange at once. mPeerInfo is still null here, so the machine starts in a null state
     * and all four button images stay hidden until a peer arrives.
     */
    private void init() {
        inflate(getContext(), R.layout.chat_speaker_btn, this);
        mButtonSpeak = (ImageView) findViewById(R.id.speaker_button_speak);
        mButtonListen = (ImageView) findViewById(R.id.speaker_button_listen);
        mButtonPressed = (ImageView) findViewById(R.id.speaker_button_pressed);
        mButtonNormal = (RelativeLayout) findViewById(R.id.speaker_button_normal);
        mButtonHint = (TextView) findViewById(R.id.speaker_button_hint);

        mWaveCircleView = (WaveCircleView) findViewById(R.id.wave_circle_view);
        mWaveCircleView.setValueProvider(this);
        mWaveCircleView.setMinRadius(ScreenSizeUtil.getDpValueFromPixel(getContext(), 90));
        mWaveCircleView.setMaxRadius(ScreenSizeUtil.getDpValueFromPixel(getContext(), 120));

        mStateMachine = new SpeakerButtonStateMachine(this, getInitState());

    }

    /**
     * Groups start as NORMAL_VACANT_TALK and friends as NORMAL_VACANT_CALL. A talk state of
     * TALKING or LISTENING turns either one into the matching _WITH_RELEASE state. Otherwise a
     * friend call that is neither idle nor disconnected gives NORMAL_VACANT_TALK, and any other
     * peerType gives null.
     */
    private SpeakerButtonState getInitState() {
        SpeakerButtonState ret = null;
        if (mPeerInfo == null) {
            return ret;
        }

        // peerType 1: group, 0: friend
        if (mPeerInfo.peerType == 1) {
            ret = SpeakerButtonState.NORMAL_VACANT_TALK;
            GroupCallInterface groupCallIf = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
            if (groupCallIf != null) {
                if (groupCallIf.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                    ret = SpeakerButtonState.TALKING_WITH_RELEASE;
                } else if (groupCallIf.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                    ret = SpeakerButtonState.LISTENING_WITH_RELEASE;
                }
            }
        } else if (mPeerInfo.peerType == 0) {
            ret = SpeakerButtonState.NORMAL_VACANT_CALL;
            MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(getPeerId());
            if (microCallInterface != null && microCallInterface.getMicroCallState() != MicroCallState
                    .MICROCALL_STATE_DISCONNECTED && microCallInterface.getMicroCallState() != MicroCallState
                    .MICROCALL_STATE_IDLE) {
                MicroCallTalkState microCallTalkState = microCallInterface.getMicroTalkState();
                if (microCallTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                    ret = SpeakerButtonState.TALKING_WITH_RELEASE;
                } else if (microCallTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                    ret = SpeakerButtonState.LISTENING_WITH_RELEASE;
                } else {
                    ret = SpeakerButtonState.NORMAL_VACANT_TALK;
                }
            }
        }

        TLog.d(TAG, "getInitState() = " + ret);

        return ret;
    }

    public SpeakerButtonStateMachine getStateMachine() {
        return mStateMachine;
    }

    public void setChatPanelClickReaction(IChatPanelClickReaction reaction) {
        mChatPanelClickReaction = reaction;
    }

    /**
     * Returns true in every case so the view keeps the whole gesture; events with two or more
     * pointers trigger no machine event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getActionMasked();
        boolean inButtonArea = insideButtonArea(event);
        boolean multiTouch = event.getPointerCount() >= 2;

        if (!multiTouch) {  //单指点击
            // A DOWN inside the circle presses. Every other single-pointer action releases, except
            // a MOVE that stays inside, so an UP anywhere or a MOVE out of the circle ends the
            // press.
            if (inButtonArea && action == MotionEvent.ACTION_DOWN) {

                // Without a connection the DOWN only shows a dialog, so the machine is never
                // pressed and the later UP meets an unpressed state, which eventReleaseButton
                // ignores.
                if (!isNetworkQualified()) {
                    doShowNetworkAlertDialog();
                    return true;
                }

                if (mChatPanelClickReaction != null) {
                    mChatPanelClickReaction.onClickReaction();
                }
                mStateMachine.eventPressButton();
            } else if ((!inButtonArea || action != MotionEvent.ACTION_MOVE)) {
                //当按下并抬起时，将会出现两个action事件，
                //一是Down动作，二是 Up 动作
                mStateMachine.eventReleaseButton();
            }
        }
        return true;
    }

    /**
     * 检查网络环境是否允许 进行通话
     */
    private boolean isNetworkQualified() {
        NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType();
        return networkType != NetworkUtil.NetworkType.TYPE_NO_CONNECTION;
    }

    private void doShowNetworkAlertDialog() {
        DialogUtils.showNetworkAccessErrorDialog(getContext());
    }

    /**
     * Hit test against a circle centred on this layout, with a radius of half the visible button's
     * unconstrained measured width. Example: a 200 by 200 layout centres at (100, 100) and a
     * 120-wide button gives r = 60, so a touch at (140, 140) scores 1600 + 1600 = 3200 < 3600 and
     * counts as inside.
     */
    private boolean insideButtonArea(MotionEvent event) {
        int pointX = (int) event.getX();
        int pointY = (int) event.getY();

        final View target = mVisibleButton != null ? mVisibleButton : this;
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        target.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int r = target.getMeasuredWidth() / 2;
        return ((pointX - centerX) * (pointX - centerX) + ((pointY - centerY) * (pointY - centerY))) < r * r;
    }

    /**
     * Builds a new machine from the live call state instead of sending an event, so a reference
     * taken earlier from getStateMachine still points to the replaced machine.
     */
    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        this.mPeerInfo = peerInfo;
        onStartFromEmptyState();
    }

    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate actionDelegate) {
    }

    /**
     * Only the 50 ms polling stops; a grow-and-shrink animator already running in WaveCircleView
     * plays to its end.
     */
    public void onChatPanelDismiss() {
        mWaveCircleView.stopAnimation();
    }

    private void onStartFromEmptyState() {
        mStateMachine = new SpeakerButtonStateMachine(this, getInitState());
    }

    private String getPeerId() {
        if (mPeerInfo != null) {
            return mPeerInfo.peerId;
        }

        return null;
    }

    /**
     * Each non-null state shows exactly one image: normal for both vacant states and
     * TALKING_WITH_RELEASE, pressed for both PRESSED states, listen for both LISTENING states, and
     * speak for TALKING_WITH_PRESS. A null state hides all four and leaves mVisibleButton as it
     * was.
     */
    private void updateButtonState(SpeakerButtonState currentState) {
        TLog.d(TAG, "updateButtonState state = " + currentState);

        if (currentState == SpeakerButtonState.NORMAL_VACANT_CALL || currentState == SpeakerButtonState
                .NORMAL_VACANT_TALK || currentState == SpeakerButtonState.TALKING_WITH_RELEASE) {
            mButtonNormal.setVisibility(VISIBLE);
            mVisibleButton = mButtonNormal;
        } else {
            mButtonNormal.setVisibility(GONE);
        }

        if (currentState == SpeakerButtonState.PRESSED_VACANT_CALL || currentState == SpeakerButtonState
                .PRESSED_VACANT_TALK) {
            mButtonPressed.setVisibility(VISIBLE);
            mVisibleButton = mButtonPressed;
        } else {
            mButtonPressed.setVisibility(GONE);
        }

        if (currentState == SpeakerButtonState.LISTENING_WITH_PRESS || currentState == SpeakerButtonState
                .LISTENING_WITH_RELEASE) {
            mButtonListen.setVisibility(VISIBLE);
            mVisibleButton = mButtonListen;
        } else {
            mButtonListen.setVisibility(GONE);
        }

        if (currentState == SpeakerButtonState.TALKING_WITH_PRESS) {
            mButtonSpeak.setVisibility(VISIBLE);
            mVisibleButton = mButtonSpeak;
        } else {
            mButtonSpeak.setVisibility(GONE);
        }

        // The micro-call lookup runs for group peers too. A call in CALLING or RINGING blanks the
        // hint; otherwise only the two vacant states set one, and every other state keeps the
        // current text.
        MicroCallInterface microCallInterface = mPeerInfo != null ? MicroCallActionManager.getInst()
                .getMicroCallInterface(mPeerInfo.peerId) : null;
        if (microCallInterface != null && (microCallInterface.getMicroCallState() == MicroCallState
                .MICROCALL_STATE_CALLING || microCallInterface.getMicroCallState() == MicroCallState
                .MICROCALL_STATE_RINGING)) {
            mButtonHint.setText("");
        } else {
            if (currentState == SpeakerButtonState.NORMAL_VACANT_CALL) {
                mButtonHint.setText(getContext().getString(R.string.chat_panel_click_to_initiate_call_hint));
            } else if (currentState == SpeakerButtonState.NORMAL_VACANT_TALK) {
                mButtonHint.setText(getContext().getString(R.string.chat_panel_hold_to_talk_hint));
            }
        }
    }

    //----------------------WaveCircleView.IValueProvider---------------------------------

    @Override
    public int getCurrentRadius() {
        // A sample of 70 to 109 dp, converted to pixels. WaveCircleView ignores it unless it
        // exceeds the current radius and clamps it to its min and max. At density 2.0 a draw of 85
        // gives 170 px.
        int radius = (new Random().nextInt(40) + 70);
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getResources()
                .getDisplayMetrics());
    }

    //------------------------StateChangeDelegate---------------------------------

    @Override
    public void onStateChange(SpeakerButtonState currentState) {

        TLog.d(TAG, "onStateChange: current = " + currentState);

        updateButtonState(currentState);

        // The ripple runs while this user talks with the button held or while someone else talks,
        // and stops in every other state, including TALKING_WITH_RELEASE.
        if (currentState == SpeakerButtonState.TALKING_WITH_PRESS || currentState == SpeakerButtonState
                .LISTENING_WITH_RELEASE || currentState == SpeakerButtonState.LISTENING_WITH_PRESS) {
            mWaveCircleView.startAnimation();
        } else {
            mWaveCircleView.stopAnimation();
        }
    }

    /**
     * peerType 0 uses one-to-one talk and 1 uses group talk; other types or a null peer send
     * nothing.
     */
    @Override
    public void applyTalk() {
        if (mPeerInfo != null) {
            if (mPeerInfo.peerType == 0) {
                MicroCallActionManager.getInst().applyTalk(getPeerId(), null);
            } else if (mPeerInfo.peerType == 1) {
                MicroCallActionManager.getInst().applyGroupTalk(getPeerId(), null);
            }
        }
    }

    @Override
    public void releaseTalk() {
        if (mPeerInfo != null) {
            if (mPeerInfo.peerType == 0) {
                MicroCallActionManager.getInst().releaseTalk(getPeerId(), null);
            } else if (mPeerInfo.peerType == 1) {
                MicroCallActionManager.getInst().releaseGroupTalk(getPeerId(), null);
            }
        }
    }

    /**
     * The peer id must resolve to a friend contact, since its normalized number is read without a
     * check. The listener plays a beep in its pre-execute callback and blanks the hint in its
     * post-execute callback, replacing the call hint.
     */
    @Override
    public void makeCall() {
        String peerId = getPeerId();
        ContactItem contactItem = ContactManager.getInst().getFriendByUserId(peerId);
        String peerNumber = contactItem.getNormalizedNumber();
        MicroCallActionManager.getInst().makeMicroCall(peerId, peerNumber,
                new IMicroCallActionListener() {

                    @Override
                    public void onPreExecuteAction() {
                        StateEngine.getInst().getBeepSoundPlayer().playBiBi();
                    }

                    @Override
                    public void onPostExecuteAction() {
                        mButtonHint.setText("");
                    }
                });
    }

}
