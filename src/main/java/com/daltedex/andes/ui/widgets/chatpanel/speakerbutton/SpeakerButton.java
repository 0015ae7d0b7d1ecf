/*
 * Implements a circular push-to-talk button for the chat panel that turns touches into press and
 * release events for a SpeakerButtonStateController and redraws itself from the states that
 * controller reports back. Each time a peer is shown, the current call or group-talk state is read
 * to choose a starting state, a fresh controller is built, and the button registers with the
 * StateDriver speaker-button controller until it is dismissed. The controller calls back through
 * IStateChangeDelegate to start or stop talking, place a call or record a voice message.
 * updateButtonState decides which image layer is visible, and updateSpeakerText then picks the
 * icon glyph and hint text. A rotating "connecting" overlay, driven by the outgoing call state,
 * can hide the current image layer until it stops.
 */
package com.daltedex.andes.ui.widgets.chatpanel.speakerbutton;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.asyncmessage.AsyncVoiceUsageHelper;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.CallLogStatusChangeNotifier;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.IMicroCallActionListener;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.echoseeking.EchoUtil;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.telephony.TPTelephonyManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.Rotate3DTextView;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.ui.widgets.chatpanel.ChatStatusDisplayManager;
import com.daltedex.andes.ui.widgets.chatpanel.ChatStatusType;
import com.daltedex.andes.ui.widgets.chatpanel.CircularProgressBorder;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelActionDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;
import com.daltedex.andes.ui.widgets.chatpanel.WaveCircleView;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.walkietalkie.R;

import java.util.Random;

/**
 * Acts as the view, as the radius source for its own WaveCircleView, and as the delegate its state
 * controller drives; protected hooks let subclasses change the layout, sizes, state machine type
 * and whether the icon and hint appear.
 */
public class SpeakerButton extends RelativeLayout implements IChatPanelWidget,
        WaveCircleView.IValueProvider,
        IStateChangeDelegate, ISpeakerButton {
    /**
     * Long-press threshold in milliseconds, handed to the state controller through
     * getLongPressDetectThreshold.
     */
    private static final int LONG_PRESS_DETECT_THRESHOLD = 500;
    private static final String TAG = "SpeakerButton";

    /**
     * Two hints that Rotate3DTextView cycles through in NORMAL_VACANT_CALL; they are resolved from
     * the application context once, when the class is initialised, not per view.
     */
    private static final String[] sChatPanelHoldHint = {
            TPApplication.getAppContext().getString(R.string.chat_panel_click_to_initiate_call_hint),
            TPApplication.getAppContext().getString(R.string.chat_panel_long_press_to_leave_message)
    };

    private Rotate3DTextView mButtonHint;
    private TextView mButtonIcon;
    private ImageView mButtonPressed;
    private ImageView mButtonNormal;
    private ImageView mButtonListen;
    private ImageView mButtonSpeak;
    private ImageView mButtonConnecting;
    private ImageView mButtonRecord;
    private WaveCircleView mWaveCircleView;
    private CircularProgressBorder mProgressBorder;
    /**
     * Bound to the thread that constructs the view; used only to post the press-to-talk timing log
     * so it runs after the current message finishes.
     */
    private Handler mHandler = new Handler();

    /**
     * Image layer that matches mCurrentState and is used both for display and for the circular hit
     * test; it keeps its previous value when a state matches none of the layers in
     * updateButtonState.
     */
    private View mCurrentButton;
    private SpeakerButtonState mCurrentState;
    /**
     * Replaced in onStartFromEmptyState each time peer info arrives, so any controller built
     * earlier is dropped.
     */
    private SpeakerButtonStateController mStateController;

    private IChatPanelActionDelegate mChatPanelActionDelegate;

    /**
     * Peer the button acts for; set only through onPeerInfoUpdated and read by every call, record
     * and status action.
     */
    protected PeerInfo mPeerInfo;

    /**
     * Set only when a press is accepted in onTouchEvent; onStateChange measures the time to
     * TALKING_WITH_PRESS from it.
     */
    private long mTouchDownTimestamp;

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

    protected void inflateLayout() {
        inflate(getContext(), R.layout.chat_speaker_btn, this);
    }

    /**
     * Inflation must come first because every lookup below searches the inflated children;
     * subclasses can swap the layout through inflateLayout as long as they keep the same ids.
     */
    protected void init() {
        inflateLayout();

        mButtonNormal = (ImageView) findViewById(R.id.normal_button);
        mButtonSpeak = (ImageView) findViewById(R.id.speaker_button_speak);
        mButtonListen = (ImageView) findViewById(R.id.speaker_button_listen);
        mButtonPressed = (ImageView) findViewById(R.id.speaker_button_pressed);
        mButtonRecord = (ImageView) findViewById(R.id.speaker_button_record);
        mButtonConnecting = (ImageView) findViewById(R.id.speaker_button_connecting);
        // The connecting overlay starts hidden; updateButtonState shows the current image only
        // while this overlay is GONE.
        mButtonConnecting.setVisibility(GONE);
        mButtonHint = (Rotate3DTextView) findViewById(R.id.speaker_button_hint);
        mButtonIcon = (TextView) findViewById(R.id.speaker_button_icon);
        mWaveCircleView = (WaveCircleView) findViewById(R.id.wave_circle_view);
        // The wave view asks this button for a radius on each frame through getCurrentRadius.
        mWaveCircleView.setValueProvider(this);
        mProgressBorder = (CircularProgressBorder)findViewById(R.id.progress_border);

        setupContentSize();
        // mPeerInfo is still null during construction, so getInitState returns null here and the
        // controller starts without a state until onPeerInfoUpdated rebuilds it.
        mStateController = new SpeakerButtonStateController(this,
                getInitState(), getEnabledStateMachineType());
    }

    protected void setBtnRecordSrc(int resID) {
        mButtonRecord.setImageResource(resID);
    }

    /**
     * Outer wave limit: half the button height minus one padding step. For example, with a height
     * of 200, padding 16 and no pre-KitKat correction, this gives 100 - 16 = 84.
     */
    protected int getWaveCircleRadiusMax() {
        return getSpeakButtonHeight() / 2
                - DimentionUtil.getDimen(R.dimen.normal_padding)
                - (getLowAndroidVersionPadding() / 2);
    }

    /**
     * Inner wave limit, one and a half padding steps in from the edge; with height 200 and padding
     * 16 it is 100 - 24 = 76, so the wave jitters between 76 and 84.
     */
    protected int getWaveCircleRadiusMin() {
        return getSpeakButtonHeight() / 2
                - (int) (DimentionUtil.getDimen(R.dimen.normal_padding) * 1.5f)
                - (getLowAndroidVersionPadding() / 2);
    }

    /**
     * Hook for subclasses; when this or needButtonHint returns false, this class never makes that
     * view visible.
     */
    protected boolean needButtonIcon() {
        return true;
    }
    protected boolean needButtonHint(){
        return true;
    }

    /**
     * Before KitKat the status bar height is subtracted from several sizes; from KitKat on the
     * correction is 0.
     */
    private int getLowAndroidVersionPadding() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? ScreenSizeUtil.getStatusBarHeight() : 0;
    }

    /**
     * Sizes the wave and content areas from the panel height. For example, with height 200, normal
     * padding 16, content padding 20 and no correction, the wave becomes 216 square and the
     * content 180 square, centred. The casts require both views to sit inside FrameLayout parents.
     */
    private void setupContentSize() {
        int height = getSpeakButtonHeight();
        int waveSize = height + DimentionUtil.getDimen(R.dimen.normal_padding)
                - getLowAndroidVersionPadding();
        int contentSize = height - getContentPadding() - getLowAndroidVersionPadding();

        FrameLayout.LayoutParams waveLp = (FrameLayout.LayoutParams) mWaveCircleView.getLayoutParams();
        waveLp.width = waveSize;
        waveLp.height = waveSize;
        mWaveCircleView.setLayoutParams(waveLp);

        View content = findViewById(R.id.speaker_button_content);
        FrameLayout.LayoutParams contentLp = (FrameLayout.LayoutParams) content.getLayoutParams();
        contentLp.width = contentSize;
        contentLp.height = contentSize;
        contentLp.gravity = Gravity.CENTER;
        content.setLayoutParams(contentLp);

        mWaveCircleView.setMinRadius(getWaveCircleRadiusMin());
        mWaveCircleView.setMaxRadius(getWaveCircleRadiusMax());
        mProgressBorder.setCanvasSize(contentSize);
    }

    /**
     * Button height is the chat panel height less the panel body padding; the wave radii and
     * content size are all derived from it.
     */
    protected int getSpeakButtonHeight() {
        return ScreenSizeUtil.getChatPanelHeight()
                - DimentionUtil.getDimen(R.dimen.chat_panel_body_padding);
    }

    protected int getContentPadding() {
        return DimentionUtil.getDimen(R.dimen.chat_panel_content_padding);
    }

    /**
     * Passed unchanged to the SpeakerButtonStateController constructor; subclasses can override it
     * to choose a different machine type.
     */
    protected int getEnabledStateMachineType() {
        return 3;
    }


    /**
     * Maps the live call state of the current peer to a starting button state; returns null when
     * there is no peer or the peer type is neither group nor single.
     */
    private SpeakerButtonState getInitState() {
        SpeakerButtonState initState = null;

        if (mPeerInfo == null) {
            return null;
        }

        // Groups default to NORMAL_VACANT_TALK and move to the talking or listening release state
        // only when a group call object exists and reports that talk state.
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            initState = SpeakerButtonState.NORMAL_VACANT_TALK;
            GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
            if (groupCall != null) {
                if (groupCall.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                    initState = SpeakerButtonState.TALKING_WITH_RELEASE;
                } else if (groupCall.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                    initState = SpeakerButtonState.LISTENING_WITH_RELEASE;
                }
            }
        } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE){
            initState = SpeakerButtonState.NORMAL_VACANT_CALL;
            MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(getPeerId());
            if (microCallInterface != null) {
                MicroCallState microCallState = microCallInterface.getMicroCallState();
                TLog.d(TAG, "microCallState = " + microCallState);
                // Any state other than disconnected or idle counts as a call in progress, so the
                // button starts from a talk state instead of a call state.
                if (microCallState != MicroCallState.MICROCALL_STATE_DISCONNECTED
                    && microCallState != MicroCallState.MICROCALL_STATE_IDLE) { // call is initiated, but not finished yet

                    MicroCallTalkState talkState = microCallInterface.getMicroTalkState();

                    if (talkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                        initState = SpeakerButtonState.TALKING_WITH_RELEASE;
                    } else if (talkState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                        initState = SpeakerButtonState.LISTENING_WITH_RELEASE;
                    } else {
                        initState = SpeakerButtonState.NORMAL_VACANT_TALK;
                    }
                }

                // Side effect: the connecting overlay runs only while this side placed the call
                // and it is still calling or ringing.
                if (microCallInterface.isCaller() && (microCallState == MicroCallState.MICROCALL_STATE_CALLING
                        || microCallState == MicroCallState.MICROCALL_STATE_RINGING)) {
                    startConnectingAnimation();
                } else {
                    stopConnectingAnimation();
                }
            } else {
                TLog.w(TAG, "microCallInterface is null");
            }
        }


        TLog.d(TAG, "getInitState() = " + initState);

        return initState;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return mPeerInfo;
    }

    @Override
    public SpeakerButtonStateController getStateController() {
        return mStateController;
    }

    /**
     * Always returns true, so the view keeps receiving the rest of each gesture even when a press
     * is refused.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touchAction = event.getActionMasked();
        boolean isTouchInsideButton = insideButtonArea(event);
        // A second finger makes the event return early without a press or release, so a pinch
        // neither starts nor ends talking.
        boolean isMultiTouch = event.getPointerCount() >= 2;
        if (isMultiTouch) {
            return true;
        }
        // A press is accepted only for ACTION_DOWN inside the visible circle; the checks run in
        // order, and the first one that fails shows its status or dialog and skips the press.
        if (isTouchInsideButton && touchAction == MotionEvent.ACTION_DOWN ) {

            ChatStatusDisplayManager displayManager = StateEngine.getInst().getChatStatusDisplayManager();
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE && UserMetaInfoManager.getInst().isInBlackList(mPeerInfo.peerId)) {
                displayManager.updateChatStatusType(mPeerInfo, ChatStatusType.PEER_IN_BLACK);
            } else if (TPTelephonyManager.getInst().isOnTraditionalCall()) {
                displayManager.updateChatStatusType(mPeerInfo, ChatStatusType.ON_TRADITIONAL_CALL);
            } else if (!isNetworkQualified()) {
                showNetworkAlertDialog();
            } else {
                // The timestamp is taken before the controller is notified because
                // eventPressButton can synchronously lead to onStateChange, which reads it.
                mTouchDownTimestamp = System.currentTimeMillis();
                mStateController.eventPressButton();
                // getSpeakerButtonType returns MAIN_SPEAKER_BUTTON here, so this usage is recorded
                // only by subclasses that return MICRO_SPEAKER_BUTTON.
                if (getSpeakerButtonType() == SpeakerButtonType.MICRO_SPEAKER_BUTTON) {
                    UsageUtils.record("/UI/CHAT_MESSAGE_PAGE/", "MICRO_SPEAKER_BUTTON", "USE");
                }
                if (isGroupSilent()) displayManager.updateChatStatusType(mPeerInfo, ChatStatusType.TALK_UNDER_SILENT_HINT);
                if (mChatPanelActionDelegate != null) {
                    mChatPanelActionDelegate.dismissChatPanelHint(IChatPanelActionDelegate.HINT_TYPE_SWITCH_CHAT_SINGLE);
                }
            }
        } else if (touchAction != MotionEvent.ACTION_MOVE) {
            TLog.d(TAG, "releaseButton: event = " + event + ", maskedAction = " + touchAction + ", action = " + event.getAction() + ", isTouchInsideButton = " + isTouchInsideButton);
            mStateController.eventReleaseButton();
        }
        return true;
    }

    /**
     * Circular hit test centred on this view. For example, in a 300 x 300 view with a 180-wide
     * button, the radius is 90; a touch at (200, 200) gives 50² + 50² = 5000, which is below 8100,
     * so it counts as inside. Squared distances avoid a square root.
     */
    private boolean insideButtonArea(MotionEvent event) {
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        final View currentButton = this.mCurrentButton != null ? this.mCurrentButton : this;
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Measuring with UNSPECIFIED specs yields the layer's natural width, not its laid-out
        // size, and that width sets the hit radius.
        currentButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int visibleButtonRadius = currentButton.getMeasuredWidth() / 2;
        return (eventX - centerX) * (eventX - centerX) + (eventY - centerY) * (eventY - centerY)
                < visibleButtonRadius * visibleButtonRadius;
    }

    /**
     * False for single peers, for a missing peer and when no group call object exists yet.
     */
    private boolean isGroupSilent() {
        if (mPeerInfo == null || mPeerInfo.peerType != PeerInfo.PEER_TYPE_GROUP) {
            return false;
        }
        GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
        return groupCall != null && groupCall.isSilent();
    }

    /**
     * Any connection type counts; only TYPE_NO_CONNECTION blocks a press.
     */
    private boolean isNetworkQualified() {
        return NetworkUtil.getNetworkType() != NetworkUtil.NetworkType.TYPE_NO_CONNECTION;
    }

    private void showNetworkAlertDialog() {
        // Prefers the delegate's context so the dialog belongs to the hosting screen, and falls
        // back to the view's own context when no delegate has been set.
        Context context = (mChatPanelActionDelegate == null) ? getContext() : mChatPanelActionDelegate.getDelegateContext();
        DialogUtils.showNetworkAccessErrorDialog(context,
                mChatPanelActionDelegate == null ? null : mChatPanelActionDelegate.getType());
    }

    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate) {
        this.mChatPanelActionDelegate = chatPanelActionDelegate;
    }

    /**
     * The order matters: mPeerInfo must be set before the state is rebuilt, because getInitState
     * reads it, and registration comes after the new controller exists.
     */
    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        mPeerInfo = peerInfo;
        onStartFromEmptyState();
        StateDriver.getInst().getSpeakerButtonController().registerSpeakerButton(this);
        // Re-checks the overlay, because getInitState changes it only for a single peer with a
        // call object, and a leftover overlay from a previous peer has to be cleared.
        updateConnectingAnimation();
    }

    /**
     * Showing the panel is handled the same as a peer update: it rebuilds state and registers
     * again.
     */
    @Override
    public void onShown(PeerInfo peerInfo) {
        onPeerInfoUpdated(peerInfo);
    }

    /**
     * Pairs with the registration in onPeerInfoUpdated; the wave animation is stopped so it does
     * not keep running while hidden.
     */
    @Override
    public void onDismiss() {
        mWaveCircleView.stopAnimation();
        StateDriver.getInst().getSpeakerButtonController().unregisterSpeakerButton(this);
    }

    @Override
    public void onLineConnectingStateChange(boolean isConnecting) {
        if (isConnecting) {
            startConnectingAnimation();
        } else {
            stopConnectingAnimation();
        }
    }

    /**
     * Only the text changes; a silent group shows the leave-a-message hint in updateSpeakerText.
     */
    @Override
    public void onGroupSilentStateChange(boolean isSilent) {
        updateSpeakerText();
    }

    /**
     * Same caller-and-calling/ringing rule as getInitState, but every other case, group peers and
     * missing call objects included, stops the overlay.
     */
    private void updateConnectingAnimation() {
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(getPeerId());
            if (microCallInterface != null) {
                MicroCallState microCallState = microCallInterface.getMicroCallState();
                TLog.d(TAG, "microCallState = " + microCallState);
                if (microCallInterface.isCaller() && (microCallState == MicroCallState.MICROCALL_STATE_CALLING
                        || microCallState == MicroCallState.MICROCALL_STATE_RINGING)) {
                    startConnectingAnimation();
                } else {
                    stopConnectingAnimation();
                }
            } else {
                stopConnectingAnimation();
            }
        } else {
            stopConnectingAnimation();
        }
    }

    /**
     * Idempotent: the rotation is started only if none is attached and visibility changes only
     * when needed, so repeated calls do not restart the spin.
     */
    private void startConnectingAnimation() {
        TLog.d(TAG, "startConnectingAnimation");
        if (mButtonConnecting.getAnimation() == null) {
            mButtonConnecting.startAnimation(getConnectingRotateAnimation());
        }
        if (mButtonConnecting.getVisibility() == GONE) {
            mButtonConnecting.setVisibility(VISIBLE);
        }
        // The overlay is made visible first, so updateButtonState keeps the current layer hidden
        // and updateSpeakerText returns early, leaving the connecting text below untouched.
        if (mCurrentButton!=null && mCurrentButton.getVisibility() == VISIBLE) {
            mCurrentButton.setVisibility(GONE);
            updateButtonState(mCurrentState); // hide the centered button to let text behind
        }
        mButtonIcon.setTypeface(TouchPalTypeface.ICON1);
        mButtonIcon.setText("z");
        mButtonHint.setNormalText(getContext().getString(R.string.chat_panel_connecting_hint));

        if (mButtonHint.getVisibility() != VISIBLE && needButtonHint()) {
            mButtonHint.setVisibility(VISIBLE);
        }
        if (mButtonIcon.getVisibility() != View.VISIBLE&&needButtonIcon()) {
            mButtonIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One full turn about the view's centre every 1500 ms at a constant speed, repeated until
     * cleared.
     */
    private RotateAnimation getConnectingRotateAnimation() {
        RotateAnimation rt = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, .5f);
        rt.setInterpolator(new LinearInterpolator());
        rt.setRepeatMode(Animation.RESTART);
        rt.setRepeatCount(Animation.INFINITE);
        rt.setDuration(1500);
        return rt;
    }

    /**
     * Clears the animation before hiding the overlay; updateButtonState shows the current layer
     * again only once the overlay is GONE.
     */
    private void stopConnectingAnimation() {
        TLog.d(TAG, "stopConnectingAnimation");
        if (mButtonConnecting.getAnimation() != null) {
            mButtonConnecting.clearAnimation();
        }
        if (mButtonConnecting.getVisibility() != GONE) {
            mButtonConnecting.setVisibility(GONE);
        }
        // Re-running the state restores the hidden layer and its text.
        if (mCurrentButton!=null && mCurrentButton.getVisibility() != VISIBLE) {
            updateButtonState(mCurrentState); // restore the initial state
        }
    }

    /**
     * Builds a new controller seeded with the live call state and draws that state right away,
     * without waiting for a controller callback.
     */
    private void onStartFromEmptyState() {
        SpeakerButtonState initState = getInitState();

        mStateController = new SpeakerButtonStateController(this,
                initState, getEnabledStateMachineType());

        updateButtonState(initState);
    }

    private String getPeerId() {
        return mPeerInfo != null ? mPeerInfo.peerId : null;
    }

    /**
     * Each layer not matching the state is hidden; the matching one becomes mCurrentButton but is
     * shown only at the end, and only if the connecting overlay is not visible.
     */
    private void updateButtonState(SpeakerButtonState state) {
        TLog.d(TAG, "updateButtonState state = " + state);
        mCurrentState = state;
        if (state == SpeakerButtonState.NORMAL_VACANT_CALL
                || state == SpeakerButtonState.NORMAL_VACANT_TALK
                || state == SpeakerButtonState.TALKING_WITH_RELEASE) {
            mCurrentButton = mButtonNormal;
        } else {
            mButtonNormal.setVisibility(View.GONE);
        }
        if (state == SpeakerButtonState.PRESSED_VACANT_CALL
                || state == SpeakerButtonState.PRESSED_VACANT_TALK
                || state == SpeakerButtonState.PRESSED_RECORD_PREPARE
                || state == SpeakerButtonState.PRESSED_RECORDING) {
            mCurrentButton = mButtonPressed;
        } else {
            mButtonPressed.setVisibility(View.GONE);
        }
        if (state == SpeakerButtonState.LISTENING_WITH_PRESS
                || state == SpeakerButtonState.LISTENING_WITH_RELEASE) {
            mCurrentButton = mButtonListen;
        } else {
            mButtonListen.setVisibility(View.GONE);
        }
        if (state == SpeakerButtonState.TALKING_WITH_PRESS) {
            mCurrentButton = mButtonSpeak;
        } else {
            mButtonSpeak.setVisibility(View.GONE);
        }
        // The record image is an extra layer shown together with the pressed layer, and only in
        // PRESSED_RECORDING.
        if (state == SpeakerButtonState.PRESSED_RECORDING) {
            mButtonRecord.setVisibility(VISIBLE);
        } else {
            mButtonRecord.setVisibility(View.GONE);
        }

        // An overlay that is visible but has no animation is treated as stale and hidden, so it
        // cannot hide the button for good.
        if (mButtonConnecting.getVisibility() == VISIBLE && mButtonConnecting.getAnimation() == null) {
            // in case the animation is accidentally stopped, we need to make sure it becomes invisible
            mButtonConnecting.setVisibility(GONE);
        }
        if (mButtonConnecting.getVisibility() == GONE && mCurrentButton != null) {
            mCurrentButton.setVisibility(VISIBLE);
        }
        // Every state change hides the countdown border; updateButtonOfCountDown shows it again
        // while talking.
        mProgressBorder.setVisibility(GONE);
        updateSpeakerText();
    }

    /**
     * Public so outside state changes, such as a group turning silent, can refresh the text
     * without a state change.
     */
    public void updateSpeakerText() {
        TLog.d(TAG, "mButtonConnecting.getVisibility() = " + mButtonConnecting.getVisibility() + ", mButtonNormal.getVisibility() = " + mButtonNormal.getVisibility());
        // Any running hint rotation is stopped first; only the NORMAL_VACANT_CALL branch starts it
        // again.
        mButtonHint.stopRotate();
        if (mButtonConnecting.getVisibility() == VISIBLE) {
            return;
        }
        // The icon and hint appear only while the normal layer is visible, so pressed, listening
        // and speaking states show no text.
        if (mButtonNormal.getVisibility() != VISIBLE) {
            if (mButtonHint.getVisibility() != GONE) {
                mButtonHint.setVisibility(GONE);
            }
            if (mButtonIcon.getVisibility() != GONE) {
                mButtonIcon.setVisibility(GONE);
            }
            return;
        }

        int volume = AudioUtils.getAppVolume(getContext());
        MicroCallInterface microCallInterface = mPeerInfo==null? null:MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
        GroupCallInterface groupCallInterface = mPeerInfo==null? null:MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
        // Branches are checked in priority order: an outgoing call that is calling or ringing,
        // then a silent group, then a muted app volume, then the current state. The call branch
        // does not check who placed the call.
        if (microCallInterface != null
                && (microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_CALLING
                || microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_RINGING)) {
            mButtonHint.setNormalText("");
            mButtonIcon.setTypeface(TouchPalTypeface.ICON1);
            mButtonIcon.setText("z");
            mButtonIcon.setTextColor(getResources().getColor(R.color.chat_panel_micro_iconcolor));
        } else if (groupCallInterface != null && groupCallInterface.isSilent()) {
            mButtonHint.setNormalText(getResources().getString(R.string.chat_panel_long_press_to_leave_message));
            mButtonIcon.setText("w");
            mButtonIcon.setTypeface(TouchPalTypeface.ICON2);
        } else if (volume == 0) {
            mButtonIcon.setTypeface(TouchPalTypeface.ICON2);
            mButtonIcon.setText("5");
            mButtonHint.setNormalText(getContext().getString(R.string.chat_panel_click_to_mute_call_hint));
        } else if (mCurrentState == SpeakerButtonState.NORMAL_VACANT_CALL) {
            mButtonIcon.setTypeface(TouchPalTypeface.ICON1);
            mButtonIcon.setText("z");
            mButtonHint.setTextAnimationContent(sChatPanelHoldHint);
            mButtonHint.startRotate();
        } else if (mCurrentState == SpeakerButtonState.NORMAL_VACANT_TALK) {
            mButtonIcon.setTypeface(TouchPalTypeface.ICON1);
            mButtonIcon.setText("z");
            mButtonHint.setNormalText(getContext().getString(R.string.chat_panel_hold_to_talk_hint));
        } else if (mCurrentState == SpeakerButtonState.PRESSED_RECORD_PREPARE
                || mCurrentState == SpeakerButtonState.PRESSED_RECORDING) {
            mButtonHint.setNormalText("");
            mButtonIcon.setText("");
        } else {
            mButtonIcon.setTypeface(TouchPalTypeface.ICON1);
            mButtonIcon.setText("z");
            mButtonHint.setNormalText(getContext().getString(R.string.chat_panel_hold_to_talk_hint));
        }
        
        // Visibility is restored only after the content is set, and only if the subclass hooks
        // allow it.
        if (mButtonHint.getVisibility() != VISIBLE && needButtonHint()) {
            mButtonHint.setVisibility(VISIBLE);
        }
        if (mButtonIcon.getVisibility() != VISIBLE && needButtonIcon()) {
            mButtonIcon.setVisibility(VISIBLE);
        }
    }

    /****************************************************
     * IValueProvider Interface Implementation Start
     ****************************************************/
    @Override
    public int getCurrentRadius() {
        // A new random radius for each request gives the wave a jitter between the min and max
        // limits. For example, with limits 76 and 84, the result is 76 + nextInt(8), so it ranges
        // from 76 to 83.
        Random rand = new Random();
        return rand.nextInt(getWaveCircleRadiusMax() - getWaveCircleRadiusMin()) + getWaveCircleRadiusMin();
    }
    /****************************************************
     * IValueProvider Interface Implementation End
     ****************************************************/

    /****************************************************
     * IStateChangeDelegate Interface Implementation Start
     ****************************************************/
    @Override
    public void onStateChange(SpeakerButtonState currentState) {
        TLog.d(TAG, "onStateChange: current = " + currentState);
        // The wave animates while this side holds the button to talk and while listening, whether
        // or not the button is held.
        if (currentState == SpeakerButtonState.TALKING_WITH_PRESS
                || currentState == SpeakerButtonState.LISTENING_WITH_RELEASE
                || currentState == SpeakerButtonState.LISTENING_WITH_PRESS) {
            mWaveCircleView.startAnimation();
        } else {
            mWaveCircleView.stopAnimation();
        }
        updateButtonState(currentState);
        // Measures the time from touch-down to the talking state, then posts a second reading that
        // runs after the current message; it is logged only if the state is still
        // TALKING_WITH_PRESS by then.
        if (currentState == SpeakerButtonState.TALKING_WITH_PRESS) {
            final long pressTalkingCost = System.currentTimeMillis() - mTouchDownTimestamp;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentState == SpeakerButtonState.TALKING_WITH_PRESS) {
                        long pressTalkTotalCost = System.currentTimeMillis() - mTouchDownTimestamp;
                        TLog.pref(TAG, String.format("**** pressTalkingCost=[%d], invalidate.cost=[%d]",
                                pressTalkingCost, pressTalkTotalCost - pressTalkingCost));
                    }
                }
            });
        }
    }

    @Override
    public SpeakerButtonState getCurrentState() {
        return mCurrentState;
    }

    /**
     * Single peers and groups go through different talk requests; nothing happens when there is no
     * peer.
     */
    @Override
    public void applyTalk() {
        if (mPeerInfo != null) {
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                MicroCallActionManager.getInst().applyTalk(getPeerId(), null);
            } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                MicroCallActionManager.getInst().applyGroupTalk(getPeerId(), null);
            }
        }
    }

    /**
     * Besides releasing the talk, this tells the chat status display and the call log notifier;
     * single peers pass status 4 and groups pass status 7.
     */
    @Override
    public void releaseTalk() {
        if (mPeerInfo != null) {
            CallLogStatusChangeNotifier callLogStatusChangeNotifier = StateDriver.getInst().getCallLogStatusChangeNotifier();
            ChatStatusDisplayManager chatStatusDisplayManager = StateEngine.getInst().getChatStatusDisplayManager();
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                MicroCallActionManager.getInst().releaseTalk(getPeerId(), null);
                chatStatusDisplayManager.eventReleaseSpeakerButton(mPeerInfo);
                callLogStatusChangeNotifier.notifyCallLogStatusChange(mPeerInfo, 4);
            } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                MicroCallActionManager.getInst().releaseGroupTalk(getPeerId(), null);
                chatStatusDisplayManager.eventReleaseSpeakerButton(mPeerInfo);
                callLogStatusChangeNotifier.notifyCallLogStatusChange(mPeerInfo, 7);
            }
        }
    }

    /**
     * Looks up the friend's normalized number for the peer and starts a micro call; the listener
     * plays a beep before the call and switches the button to connecting after the request is
     * made.
     */
    @Override
    public void makeCall() {
        final String userId = getPeerId();
        ContactItem contactItem = ContactManager.getInst().getFriendByUserId(userId);
        String normalizedNumber = contactItem.getNormalizedNumber();
        MicroCallActionManager.getInst().makeMicroCall(userId, normalizedNumber, new IMicroCallActionListener() {

            @Override
            public void onPreExecuteAction() {
                StateEngine.getInst().getBeepSoundPlayer().playBiBi();
                boolean echoMateExists = UserMetaInfoManager.getInst().existsAndesUser(userId);
                if (echoMateExists) {
                    UserMetaInfo metaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userId);
                    // The meta-info listeners are notified only when revertToNormal reports true
                    // for an existing user record.
                    if (metaInfo != null && EchoUtil.revertToNormal(metaInfo)) {
                        UserMetaInfoManager.getInst().onNotifiedDataChange();
                        UserMetaInfoManager.getInst().notifyPeerProcessDataChange();
                    }
                }
            }

            @Override
            public void onPostExecuteAction() {
                // The hint is cleared before the overlay starts so no stale text shows beside the
                // connecting icon.
                mButtonHint.setNormalText("");
                startConnectingAnimation();
            }
        });
    }

    @Override
    public void playContinueTalkingFeedback() {
        VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.QUICK_VIBRATE);
    }

    /**
     * Subclasses override this; it decides whether onTouchEvent records micro-button usage and is
     * passed with each recorded leave-message.
     */
    @Override
    public SpeakerButtonType getSpeakerButtonType() {
        return SpeakerButtonType.MAIN_SPEAKER_BUTTON;
    }

    @Override
    public int getLongPressDetectThreshold() {
        return LONG_PRESS_DETECT_THRESHOLD;
    }

    /**
     * Asks the voice service to start recording an async voice message for this peer, passing the
     * peer id under "peer_id", then records usage for it.
     */
    @Override
    public void applyRecord() {
        Bundle bundle = new Bundle();
        bundle.putString("peer_id", mPeerInfo.peerId);
        MicroCallService.startVoipService(getContext(), "com.daltedex.andes.voip.action.MICROCALL_ASYNC_RECORD_START", bundle);
        AsyncVoiceUsageHelper.recordLeaveMessage(mPeerInfo, getSpeakerButtonType());

    }

    /**
     * The stop action carries no extras; the service is told only to end the current recording.
     */
    @Override
    public void releaseRecord() {
        MicroCallService.startVoipService(getContext(), "com.daltedex.andes.voip.action.MICROCALL_ASYNC_RECORD_STOP", null);
    }
    /****************************************************
     * IStateChangeDelegate Interface Implementation End
     ****************************************************/

    public void updateButtonOfCountDown(int progress) {
        // The countdown border is shown only while talking with the button held; a progress of 0
        // hides it, and any other value updates and shows it.
        if (mCurrentState != SpeakerButtonState.TALKING_WITH_PRESS) {
            TLog.w(TAG, "only talking-state supports count down animation");
            return;
        }
        if (progress == 0) {
            mProgressBorder.setVisibility(GONE);
            return;
        }
        mProgressBorder.setProgress(progress);
        mProgressBorder.setVisibility(VISIBLE);
    }
}
