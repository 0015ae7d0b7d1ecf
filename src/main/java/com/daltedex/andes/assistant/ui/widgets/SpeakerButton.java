/*
 * A round push-to-talk button that inflates its own layout, shows one of four child images for the
 * current SpeakerButtonState, and runs a wave-circle animation while talking or listening.
 * Single-finger touches inside a hit circle become requests. A release in NORMAL_VACANT_CALL
 * starts a call once. A press in NORMAL_VACANT_TALK applies to talk. Any release or slide-out in
 * TALKING_WITH_PRESS releases talk. These requests go to the IStateChangeDelegate set through
 * setExtraStateMachineListener. The button's state changes only when onStateChange is called, so
 * the shown state comes from outside rather than from the touches themselves.
 */
package com.daltedex.andes.assistant.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelActionDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelClickReaction;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;
import com.daltedex.andes.ui.widgets.chatpanel.WaveCircleView;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.IStateChangeDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButtonState;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.util.Random;

/**
 * Clickable, {@link IStateChangeDelegate} enabled speaker button.
 */
public class SpeakerButton extends RelativeLayout implements IChatPanelWidget, WaveCircleView.IValueProvider, IStateChangeDelegate {

    private static final String TAG = "SpeakerButton";

    /**
     * Set by onPeerInfoUpdated; until it is non-null, applyTalk and releaseTalk forward nothing.
     */
    private PeerInfo mPeerInfo;

    private ImageView mButtonSpeak;
    private ImageView mButtonListen;
    private RelativeLayout mButtonNormal;
    private ImageView mButtonPressed;

    private IStateChangeDelegate mIStateChangeDelegate;

    private IChatPanelClickReaction mChatPanelClickReaction;

    private SpeakerButtonState mSpeakerButtonState;

    private WaveCircleView mWaveCircleView;
    private TextView mButtonHint;

    /**
     * The child that updateButtonState made visible last; insideButtonArea sizes the hit circle
     * from it, and for a state that shows none of the four children it keeps its previous value.
     */
    private View mVisibleButton;

    /**
     * Set when a touch starts a call and cleared only by resetCalling, so repeated taps in
     * NORMAL_VACANT_CALL cannot start a second call in between.
     */
    private boolean mIsCalling;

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
     * Child views must be looked up before onStateChange runs, because updateButtonState sets
     * their visibility and the hint text.
     */
    private void init() {
        inflate(getContext(), R.layout.demo_chat_speaker_btn, this);
        mButtonSpeak = (ImageView) findViewById(R.id.speaker_button_speak);
        mButtonListen = (ImageView) findViewById(R.id.speaker_button_listen);
        mButtonPressed = (ImageView) findViewById(R.id.speaker_button_pressed);
        mButtonNormal = (RelativeLayout) findViewById(R.id.speaker_button_normal);
        mButtonHint = (TextView) findViewById(R.id.speaker_button_hint);
        mWaveCircleView = (WaveCircleView) findViewById(R.id.wave_circle_view);
        mWaveCircleView.setValueProvider(this);

        // The wave circle's radius bounds come from the values 90 and 120 passed through
        // ScreenSizeUtil.
        mWaveCircleView.setMinRadius(
            ScreenSizeUtil.getDpValueFromPixel(getContext(), 90));
        mWaveCircleView.setMaxRadius(
            ScreenSizeUtil.getDpValueFromPixel(getContext(), 120));
        // Applying the first state through onStateChange shows the normal child with the call hint
        // and keeps the wave animation stopped.
        mSpeakerButtonState = SpeakerButtonState.NORMAL_VACANT_CALL;
        onStateChange(mSpeakerButtonState);

        mIsCalling = false;
    }

    /**
     * Returns the last state given to onStateChange, or NORMAL_VACANT_CALL before any.
     */
    public SpeakerButtonState getStateMachine() {
        return mSpeakerButtonState;
    }

    public void setChatPanelClickReaction(IChatPanelClickReaction clickReaction) {
        mChatPanelClickReaction = clickReaction;
    }

    /**
     * Lets the next qualifying release inside the circle start a new call.
     */
    public void resetCalling() {
        mIsCalling = false;
    }

    /**
     * Returns true for every event, so this view consumes them all; events with two or more
     * pointers are consumed and otherwise ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touchAction = event.getActionMasked();
        boolean isTouchInsideButton = insideButtonArea(event);
        boolean isMultiTouch = (event.getPointerCount() >= 2);
        if (!isMultiTouch) {
            TLog.i("virgil", "SpeakerButtonState:" + mSpeakerButtonState.toString());
            if (isTouchInsideButton && touchAction == MotionEvent.ACTION_DOWN) {
                // With no connection, the alert replaces the press: the click reaction and talk
                // request are skipped.
                if (!isNetworkQualified()) {
                    doShowNetworkAlertDialog();
                    return true;
                }
                if (mChatPanelClickReaction != null) {
                    mChatPanelClickReaction.onClickReaction();
                }

                // Hold-to-talk begins on the press itself, not on release.
                if (mSpeakerButtonState == SpeakerButtonState.NORMAL_VACANT_TALK) {
                    applyTalk();
                }
            } else if (isTouchInsideButton && touchAction == MotionEvent.ACTION_MOVE) {
                // do nothing
            } else {
                // Reached by presses and moves outside the circle, and by releases, cancels and
                // other actions. A call needs all of these: a release inside the circle,
                // NORMAL_VACANT_CALL, mIsCalling false and a connection.
                if ((mSpeakerButtonState == SpeakerButtonState.NORMAL_VACANT_CALL) & (!mIsCalling)
                    && isTouchInsideButton && touchAction == MotionEvent.ACTION_UP && isNetworkQualified()) {
                    mIsCalling = true;
                    makeCall();
                }
                // Any event landing here while talking, whether lifting the finger or sliding out
                // of the circle, ends the talk.
                if (mSpeakerButtonState == SpeakerButtonState.TALKING_WITH_PRESS) {
                    releaseTalk();
                }
            }
        }

        return true;
    }

    /**
     * Check if touch (x, y) inside button circle.
     */
    private boolean insideButtonArea(MotionEvent event) {
        // Hit-tests a circle centred on this view, with a radius of half the visible child's
        // unconstrained measured width. Example: a 300x300 view and a 200-wide child give centre
        // (150,150) and r=100. Then (220,220) gives 4900+4900=9800<10000, which is inside, while
        // (222,222) gives 10368, which is outside.
        int x = (int) event.getX();
        int y = (int) event.getY();
        View visibleChild = mVisibleButton != null ? mVisibleButton : this;
        int x0 = this.getWidth() / 2;
        int y0 = this.getHeight() / 2;

        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        visibleChild.measure(widthSpec, heightSpec);
        int r = visibleChild.getMeasuredWidth() / 2;
        return ((x - x0) * (x - x0) + (y - y0) * (y - y0)) < r * r;
    }

    /**
     * Receives the applyTalk, releaseTalk and makeCall requests raised by touches.
     */
    public void setExtraStateMachineListener(IStateChangeDelegate listener) {
        mIStateChangeDelegate = listener;
    }


    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate actionDelegate) {

    }


    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        mPeerInfo = peerInfo;
        onStartFromEmptyState();
    }

    /**
     * Stops the wave animation so it does not keep running after the panel closes.
     */
    public void onChatPanelDismiss() {
        mWaveCircleView.stopAnimation();
    }

    private void onStartFromEmptyState() {

    }

    private String getPeerId() {
        return mPeerInfo != null ? mPeerInfo.peerId : null;
    }

    /**
     * Any network type other than TYPE_NO_CONNECTION counts as usable.
     */
    private boolean isNetworkQualified() {
        return NetworkUtil.getNetworkType() != NetworkUtil.NetworkType.TYPE_NO_CONNECTION;
    }

    private void doShowNetworkAlertDialog() {
        DialogUtils.showNetworkAccessErrorDialog(getContext(), null);
    }

    /**
     * Each child's visibility is decided on its own test. The hint is cleared first and then set
     * only for the two NORMAL_VACANT states, so TALKING_WITH_RELEASE, for example, shows the
     * normal child with no hint.
     */
    private void updateButtonState(SpeakerButtonState state) {
        TLog.d(TAG, "updateButtonState state = " + state);
        // normal button
        if (state == SpeakerButtonState.NORMAL_VACANT_CALL ||
            state == SpeakerButtonState.NORMAL_VACANT_TALK ||
            state == SpeakerButtonState.TALKING_WITH_RELEASE) {
            mButtonNormal.setVisibility(View.VISIBLE);
            mVisibleButton = mButtonNormal;
        } else {
            mButtonNormal.setVisibility(View.GONE);
        }

        // pressed button
        if (state == SpeakerButtonState.PRESSED_VACANT_CALL ||
            state == SpeakerButtonState.PRESSED_VACANT_TALK) {
            mButtonPressed.setVisibility(View.VISIBLE);
            mVisibleButton = mButtonPressed;
        } else {
            mButtonPressed.setVisibility(View.GONE);
        }

        // listening button
        if (state == SpeakerButtonState.LISTENING_WITH_PRESS ||
            state == SpeakerButtonState.LISTENING_WITH_RELEASE) {
            mButtonListen.setVisibility(View.VISIBLE);
            mVisibleButton = mButtonListen;
        } else {
            mButtonListen.setVisibility(View.GONE);
        }

        // speaking button
        if (state == SpeakerButtonState.TALKING_WITH_PRESS) {
            mButtonSpeak.setVisibility(View.VISIBLE);
            mVisibleButton = mButtonSpeak;
        } else {
            mButtonSpeak.setVisibility(View.GONE);
        }

        // text hint
        mButtonHint.setText("");
        if (state == SpeakerButtonState.NORMAL_VACANT_CALL) {
            mButtonHint.setText(getContext().getString(R.string.chat_panel_click_to_initiate_call_hint));
        } else if (state == SpeakerButtonState.NORMAL_VACANT_TALK) {
            mButtonHint.setText(getContext().getString(R.string.chat_panel_hold_to_talk_hint));
        }
    }

    /**
     * Picks a fresh random radius on each call: nextInt(40) yields 0..39, so the result is 70..109
     * dip converted to pixels.
     */
    @Override
    public int getCurrentRadius() {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, new Random().nextInt(40) + 70, getResources().getDisplayMetrics()
        );
    }

    /**
     * Stores the state, redraws the children, then starts the wave for TALKING_WITH_PRESS and both
     * LISTENING states and stops it for every other state.
     */
    @Override
    public void onStateChange(SpeakerButtonState currentState) {
        TLog.d(TAG, "onStateChange: current = " + currentState);

        mSpeakerButtonState = currentState;
        updateButtonState(mSpeakerButtonState);
        if (currentState == SpeakerButtonState.TALKING_WITH_PRESS
            || currentState == SpeakerButtonState.LISTENING_WITH_RELEASE
            || currentState == SpeakerButtonState.LISTENING_WITH_PRESS
            ) {
            mWaveCircleView.startAnimation();
        } else {
            mWaveCircleView.stopAnimation();
        }
    }

    @Override
    public SpeakerButtonState getCurrentState() {
        return null;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return mPeerInfo;
    }

    /**
     * Dropped silently unless both peer info and a delegate are set.
     */
    @Override
    public void applyTalk() {
        if (mPeerInfo != null && mIStateChangeDelegate != null) {
            mIStateChangeDelegate.applyTalk();
        }
    }

    @Override
    public void releaseTalk() {
        if (mPeerInfo != null && mIStateChangeDelegate != null) {
            mIStateChangeDelegate.releaseTalk();
        }
    }

    /**
     * Clears the hint even when no delegate is set; unlike talk requests, it does not wait for
     * peer info.
     */
    @Override
    public void makeCall() {
        mButtonHint.setText("");
        if (mIStateChangeDelegate != null) {
            mIStateChangeDelegate.makeCall();
        }
    }

    @Override
    public void applyRecord() {

    }

    @Override
    public void releaseRecord() {

    }

    /**
     * Gives a short vibration as tactile feedback.
     */
    @Override
    public void playContinueTalkingFeedback() {
        VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.QUICK_VIBRATE);
    }

    @Override
    public SpeakerButtonType getSpeakerButtonType() {
        return SpeakerButtonType.DEMO_SPEAKER_BUTTON;
    }

    @Override
    public int getLongPressDetectThreshold() {
        return 200;
    }

}
