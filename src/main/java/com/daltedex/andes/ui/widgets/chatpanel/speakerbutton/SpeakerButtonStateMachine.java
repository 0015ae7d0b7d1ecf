/*
 * Drives a push-to-talk button through press, release, listening, talking and idle states, turning
 * button events and call events into state changes and delegate actions. Each public event method
 * switches on the current state, and changeToState reports the new state to the delegate before
 * storing it; some transitions then call applyTalk, releaseTalk, makeCall or the feedback hook.
 * Releasing while talking starts a 300 ms timer on a Handler. A press within that window cancels
 * the timer and keeps talking; otherwise the timeout returns to NORMAL_VACANT_TALK and releases
 * talk.
 */
package com.daltedex.andes.ui.widgets.chatpanel.speakerbutton;

import android.os.Handler;

import com.daltedex.andes.tools.debug.TLog;

public class SpeakerButtonStateMachine {
	private final static String TAG = "SpeakerButtonStateMachine";
	/**
	 * Delay in milliseconds passed to postDelayed in doStartTimer.
	 */
	private final static int TIMER_DELAY_MILLIS = 300;


	private final IStateChangeDelegate mStateChangeDelegate;
	private SpeakerButtonState mCurrentState;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object. The
	 * timeout therefore runs on that thread, and the machine must be built on a thread that has a
	 * Looper.
	 */
	private Handler mTimeoutHandler = new Handler();
	/**
	 * Held in a field so doCancelTimer can remove the same Runnable instance that doStartTimer
	 * posted.
	 */
	private Runnable mTimerRunnable = new Runnable() {
		@Override
		public void run() {
			eventTimerOut();
		}
	};

	public SpeakerButtonStateMachine(IStateChangeDelegate delegate, SpeakerButtonState initState) {
		mStateChangeDelegate = delegate;
		// Goes through changeToState so the delegate hears the initial state; the log shows null
		// as the previous state here.
		changeToState(initState);
	}

	public SpeakerButtonState getCurrentState() {
		return mCurrentState;
	}

	private void changeToState(SpeakerButtonState state) {
		TLog.d(TAG, "changeToState: " + mCurrentState + " => " + state + "  speaker Button machine : " + this);
		// The delegate is called before mCurrentState changes, so a getCurrentState call made from
		// inside onStateChange still returns the old state.
		mStateChangeDelegate.onStateChange(state);
		mCurrentState = state;
	}

	public void resetStateMachine() {
		// Sets the state without notifying the delegate. A timeout posted earlier stays queued,
		// but eventTimerOut only acts from TALKING_WITH_RELEASE.
		mCurrentState = SpeakerButtonState.NORMAL_VACANT_CALL;
	}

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
			// A press during the release grace period cancels the pending timeout, so talk
			// continues without being released.
			case TALKING_WITH_RELEASE:
				changeToState(SpeakerButtonState.TALKING_WITH_PRESS);
				doCancelTimer();
				doPlayContinueTalkingFeedback();
				break;
			case LISTENING_WITH_RELEASE:
				changeToState(SpeakerButtonState.LISTENING_WITH_PRESS);
				break;
			case PRESSED_VACANT_CALL:
			case PRESSED_VACANT_TALK:
			case LISTENING_WITH_PRESS:
			case TALKING_WITH_PRESS:
			default:
				break;
		}
	}

	public void eventReleaseButton() {
		TLog.d(TAG, "eventReleaseButton, mCurrentState = " + mCurrentState);
		switch (mCurrentState) {
			case PRESSED_VACANT_CALL:
				changeToState(SpeakerButtonState.NORMAL_VACANT_TALK);
				doMakeCall();
				break;
			case PRESSED_VACANT_TALK:
				changeToState(SpeakerButtonState.NORMAL_VACANT_TALK);
				doReleaseTalk();
				break;
			case TALKING_WITH_PRESS:
				changeToState(SpeakerButtonState.TALKING_WITH_RELEASE);
				// If no press arrives within TIMER_DELAY_MILLIS, eventTimerOut moves to
				// NORMAL_VACANT_TALK and calls releaseTalk.
				doStartTimer();
				break;
			case LISTENING_WITH_PRESS:
				changeToState(SpeakerButtonState.LISTENING_WITH_RELEASE);
				break;
			case NORMAL_VACANT_CALL:
			case NORMAL_VACANT_TALK:
			case LISTENING_WITH_RELEASE:
			case TALKING_WITH_RELEASE:
			default:
				break;
		}
	}

	public void eventListeningStart() {
		TLog.d(TAG, "eventListeningStart, mCurrentState = " + mCurrentState + " speaker button machine : " + this);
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
			default:
				break;
		}
	}

	public void eventTalkingStart() {
		TLog.d(TAG, "eventTalkingStart, mCurrentState = " + mCurrentState + " spearker button machine : " + this);
		switch (mCurrentState) {
			case NORMAL_VACANT_CALL:
			case LISTENING_WITH_RELEASE:
				changeToState(SpeakerButtonState.TALKING_WITH_RELEASE);
				break;
			// The state stays NORMAL_VACANT_TALK here; only releaseTalk is called.
			case NORMAL_VACANT_TALK:
				doReleaseTalk();
				break;
			case PRESSED_VACANT_CALL:
			case PRESSED_VACANT_TALK:
			case LISTENING_WITH_PRESS:
				changeToState(SpeakerButtonState.TALKING_WITH_PRESS);
				break;
			case TALKING_WITH_RELEASE:
			case TALKING_WITH_PRESS:
			default:
				break;
		}
	}

	public void eventEnterTalkIdle() {
		TLog.d(TAG, "eventEnterTalkIdle, mCurrentState = " + mCurrentState);
		switch (mCurrentState) {
			case NORMAL_VACANT_CALL:
			case NORMAL_VACANT_TALK:
			case TALKING_WITH_RELEASE:
			case LISTENING_WITH_RELEASE:
				changeToState(SpeakerButtonState.NORMAL_VACANT_TALK);
				break;
			case TALKING_WITH_PRESS:
				changeToState(SpeakerButtonState.PRESSED_VACANT_TALK);
				break;
			// The button is still held when the idle state arrives, so talk is applied at once.
			// From TALKING_WITH_PRESS no apply is made.
			case LISTENING_WITH_PRESS:
				changeToState(SpeakerButtonState.PRESSED_VACANT_TALK);
				doApplyTalk();
				break;
			case PRESSED_VACANT_TALK:
			case PRESSED_VACANT_CALL:
			default:
				break;
		}
	}

	public void eventEnterCallDisconnected() {
		TLog.d(TAG, "eventEnterCallDisconnected, mCurrentState = " + mCurrentState);
		// Runs from every state, including NORMAL_VACANT_CALL itself, and always reports the reset
		// to the delegate.
		changeToState(SpeakerButtonState.NORMAL_VACANT_CALL);
	}


	private void eventTimerOut() {
		TLog.d(TAG, "eventTimerOut， mCurrentState = " + mCurrentState);
		switch (mCurrentState) {
			case TALKING_WITH_RELEASE:
				changeToState(SpeakerButtonState.NORMAL_VACANT_TALK);
				doReleaseTalk();
				break;
			case NORMAL_VACANT_CALL:
			case NORMAL_VACANT_TALK:
			case TALKING_WITH_PRESS:
			case LISTENING_WITH_PRESS:
			case LISTENING_WITH_RELEASE:
			case PRESSED_VACANT_CALL:
			case PRESSED_VACANT_TALK:
			default:
				break;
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

	private void doPlayContinueTalkingFeedback() {
		TLog.d(TAG, "doPlayContinueTalkingFeedback");
		mStateChangeDelegate.playContinueTalkingFeedback();
	}
}
