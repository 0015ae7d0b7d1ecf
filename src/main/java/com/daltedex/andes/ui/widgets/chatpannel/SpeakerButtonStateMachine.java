/*
 * Tracks the button's display state and turns press and release gestures, plus call and talk
 * events, into state changes and floor actions. Each public event method switches on the current
 * state and may move to a new one through changeToState, which reports it to the delegate. It may
 * then call applyTalk, releaseTalk or makeCall on that same delegate. A Handler timer delays the
 * floor release after the finger lifts while talking.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.os.Handler;

import com.daltedex.andes.tools.debug.TLog;

public class SpeakerButtonStateMachine {

    private static final String TAG = "SpeakerButtonStateMachine";

    /**
     * A grace period after letting go while talking: pressing again within 300 ms resumes talking
     * without releasing the floor, and if the timer expires the floor is released.
     */
    private static final int TIMER_DELAY_MILLIS = 300;

    public interface IStateChangeDelegate {

        void onStateChange(SpeakerButtonState current);

        void applyTalk();

        void releaseTalk();

        void makeCall();
    }

    private final IStateChangeDelegate mStateChangeDelegate;
    private SpeakerButtonState mCurrentState;

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds the machine, and the timeout runs on that thread.
     */
    private Handler mTimeoutHandler = new Handler();

    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            eventTimerOut();
        }
    };

    public SpeakerButtonStateMachine(IStateChangeDelegate stateChangeDelegate, SpeakerButtonState initState) {
        mStateChangeDelegate = stateChangeDelegate;
        changeToState(initState);
    }

    public SpeakerButtonState getCurrentState() {
        return mCurrentState;
    }

    /**
     * The delegate is notified before mCurrentState is stored, so inside onStateChange
     * getCurrentState still returns the previous state.
     */
    private void changeToState(SpeakerButtonState current) {
        //更新按钮的显示状态
        mStateChangeDelegate.onStateChange(current);
        mCurrentState = current;
    }

    /**
     * Pressing in a vacant talk state requests the floor at once, while a vacant call state waits
     * for the release to place the call. Pressing during the grace period cancels the pending
     * release.
     */
    public void eventPressButton() {
        TLog.d(TAG, "eventPressButton, mCurrentState = " + mCurrentState);

        switch (mCurrentState) {
            case NORMAL_VACANT_CALL:
                changeToState(SpeakerButtonState.PRESSED_VACANT_CALL);
                break;
            case NORMAL_VACANT_TALK:
                changeToState(SpeakerButtonState.PRESSED_VACANT_TALK);
                doApplyTalk();
                break;
            case TALKING_WITH_RELEASE:
                changeToState(SpeakerButtonState.TALKING_WITH_PRESS);
                doCancelTimer();
                break;
            case LISTENING_WITH_RELEASE:
                changeToState(SpeakerButtonState.LISTENING_WITH_PRESS);
                break;
            case PRESSED_VACANT_CALL:
            case PRESSED_VACANT_TALK:
            case TALKING_WITH_PRESS:
            case LISTENING_WITH_PRESS:
                break;
        }
    }

    /**
     * Releasing a vacant call state places the call, and releasing a pending talk request
     * withdraws it. Releasing while talking starts the grace timer instead of releasing at once.
     */
    public void eventReleaseButton() {
        TLog.d(TAG, "eventReleaseButton, mCurrentState = " + mCurrentState);
        switch (mCurrentState) {
            case PRESSED_VACANT_CALL:
                changeToState(SpeakerButtonState.NORMAL_VACANT_CALL);
                doMakeCall();
                break;
            case PRESSED_VACANT_TALK:
                changeToState(SpeakerButtonState.NORMAL_VACANT_TALK);
                doReleaseTalk();
                break;
            case TALKING_WITH_PRESS:
                changeToState(SpeakerButtonState.TALKING_WITH_RELEASE);
                doStartTimer();
                break;
            case LISTENING_WITH_PRESS:
                changeToState(SpeakerButtonState.LISTENING_WITH_RELEASE);
                break;

            case TALKING_WITH_RELEASE:
            case LISTENING_WITH_RELEASE:
            case NORMAL_VACANT_CALL:
            case NORMAL_VACANT_TALK:
                break;
        }
    }

    public void eventListeningStart() {
        TLog.d(TAG, "eventListeningStart, mCurrentState = " + mCurrentState);
        switch (mCurrentState) {
            case NORMAL_VACANT_CALL:
            case NORMAL_VACANT_TALK:
            case TALKING_WITH_RELEASE:
                changeToState(SpeakerButtonState.LISTENING_WITH_RELEASE);
                break;
            case PRESSED_VACANT_CALL:
            case PRESSED_VACANT_TALK:
            case TALKING_WITH_PRESS:
                changeToState(SpeakerButtonState.LISTENING_WITH_PRESS);
                break;
            case LISTENING_WITH_PRESS:
            case LISTENING_WITH_RELEASE:
                break;
        }
    }

    /**
     * If talking begins in NORMAL_VACANT_TALK with the button not held, the machine shows
     * TALKING_WITH_RELEASE and calls releaseTalk straight away, without starting a grace timer.
     */
    public void eventTalkingStart() {
        TLog.d(TAG, "eventTalkingStart, mCurrentState = " + mCurrentState);
        switch (mCurrentState) {
            case NORMAL_VACANT_CALL:
            case LISTENING_WITH_RELEASE:
                changeToState(SpeakerButtonState.TALKING_WITH_RELEASE);
                break;
            case NORMAL_VACANT_TALK:
                changeToState(SpeakerButtonState.TALKING_WITH_RELEASE);
                doReleaseTalk();
                break;
            case PRESSED_VACANT_CALL:
            case PRESSED_VACANT_TALK:
            case LISTENING_WITH_PRESS:
                changeToState(SpeakerButtonState.TALKING_WITH_PRESS);
                break;
            case TALKING_WITH_PRESS:
            case TALKING_WITH_RELEASE:
                break;
        }
    }

    /**
     * If the user is still holding the button when another speaker stops, the machine moves to
     * PRESSED_VACANT_TALK and requests the floor again.
     */
    public void eventEnterTalkIdle() {
        TLog.d(TAG, "eventEnterTalkIdle, mCurrentState = " + mCurrentState);
        switch (mCurrentState) {
            case NORMAL_VACANT_CALL:
            case TALKING_WITH_RELEASE:
            case LISTENING_WITH_RELEASE:
                changeToState(SpeakerButtonState.NORMAL_VACANT_TALK);
                break;
            case TALKING_WITH_PRESS:
                changeToState(SpeakerButtonState.PRESSED_VACANT_TALK);
                break;
            case LISTENING_WITH_PRESS:
                changeToState(SpeakerButtonState.PRESSED_VACANT_TALK);
                doApplyTalk();
                break;
            case PRESSED_VACANT_CALL:
            case PRESSED_VACANT_TALK:
            case NORMAL_VACANT_TALK:
                break;
        }
    }

    /**
     * Applies from any state and leaves any pending timer posted. When that timer fires,
     * eventTimerOut does nothing unless the state has become TALKING_WITH_RELEASE again by then.
     */
    public void eventEnterCallDisconnected() {
        TLog.d(TAG, "eventEnterCallDisconnected, mCurrentState = " + mCurrentState);

        // 通话已断开，恢复为可呼叫状态
        changeToState(SpeakerButtonState.NORMAL_VACANT_CALL);
    }

    /**
     * Checks the state again because other events may have moved the machine since the timer was
     * posted. Example: a release at 0 ms followed by eventListeningStart at 100 ms gives
     * LISTENING_WITH_RELEASE, so the firing at 300 ms changes nothing.
     */
    private void eventTimerOut() {
        TLog.d(TAG, "eventTimerOut，" + " mCurrentState = " + mCurrentState);
        if (mCurrentState == SpeakerButtonState.TALKING_WITH_RELEASE) {
            changeToState(SpeakerButtonState.NORMAL_VACANT_TALK);
            doReleaseTalk();
        }
    }

    private void doApplyTalk() {
        TLog.d(TAG, "doApplyTalk");
        mStateChangeDelegate.applyTalk();
    }

    private void doReleaseTalk() {
        TLog.d(TAG, "doReleaseTalk");
        mStateChangeDelegate.releaseTalk();
    }

    private void doMakeCall() {
        TLog.d(TAG, "doMakeCall");
        mStateChangeDelegate.makeCall();
    }


    private void doStartTimer() {
        TLog.d(TAG, "doStartTimer");
        mTimeoutHandler.postDelayed(mTimerRunnable, TIMER_DELAY_MILLIS);
    }

    private void doCancelTimer() {
        TLog.d(TAG, "doCancelTimer");
        mTimeoutHandler.removeCallbacks(mTimerRunnable);
    }
}
