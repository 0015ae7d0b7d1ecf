/*
 * Tracks the recording side of a button, starting at NORMAL_VACANT_CALL. Applying a record moves
 * it to PRESSED_RECORD_PREPARE and asks the delegate to start recording, and a start signal moves
 * it to PRESSED_RECORDING. A release stops recording and returns it to normal, while a timeout
 * returns it to normal without calling releaseRecord. Any event arriving in a state its switch
 * does not list is ignored.
 */
package com.daltedex.andes.ui.widgets.chatpanel.speakerbutton;

import com.daltedex.andes.tools.debug.TLog;

public class RecordButtonStateMachine {

    private static final String TAG = "SpeakerButtonStateMachine";
    private IStateChangeDelegate mStateChangeDelegate;
    private SpeakerButtonState mCurrentState;

    public RecordButtonStateMachine(IStateChangeDelegate stateChangeDelegate) {
        mStateChangeDelegate = stateChangeDelegate;
        mCurrentState = SpeakerButtonState.NORMAL_VACANT_CALL;
    }

    /**
     * Acts only from NORMAL_VACANT_CALL, so a second apply while preparing or recording does not
     * call applyRecord again. The state is announced before the delegate is asked to record.
     */
    public void eventApplyRecord() {
        TLog.d(TAG, "eventApplyRecord, mCurrentState = " + mCurrentState);
        switch (mCurrentState) {
            case NORMAL_VACANT_CALL:
                changeToState(SpeakerButtonState.PRESSED_RECORD_PREPARE);
                doApplyRecord();
                break;
            default:
                break;
        }
    }

    public void eventKernelStartRecord() {
        TLog.d(TAG, "eventAsyncVoiceRecordReady, mCurrentState = " + mCurrentState);
        switch (mCurrentState) {
            case PRESSED_RECORD_PREPARE:
            // A repeated start while already recording re-announces PRESSED_RECORDING to the
            // delegate.
            case PRESSED_RECORDING:
                changeToState(SpeakerButtonState.PRESSED_RECORDING);
                break;
            default:
                break;
        }
    }

    public void eventReleaseButton() {
        TLog.d(TAG, "eventReleaseButton, mCurrentState = " + mCurrentState);
        switch (mCurrentState) {
            case PRESSED_RECORD_PREPARE:
            case PRESSED_RECORDING:
                // releaseRecord is called while the machine still holds the recording state, and
                // only then does it return to normal.
                doReleaseRecord();
                changeToState(SpeakerButtonState.NORMAL_VACANT_CALL);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike a release, this path never calls releaseRecord; it only moves the state back to
     * normal.
     */
    public void eventAsyncVoiceRecordTimeout() {
        TLog.d(TAG, "eventAsyncVoiceRecordKernelError, mCurrentState = " + mCurrentState);
        switch (mCurrentState) {
            case PRESSED_RECORD_PREPARE:
            case PRESSED_RECORDING:
                changeToState(SpeakerButtonState.NORMAL_VACANT_CALL);
                break;
            default:
                break;
        }
    }

    public boolean isRecording() {
        return mCurrentState == SpeakerButtonState.PRESSED_RECORDING;
    }

    private void changeToState(SpeakerButtonState recordButtonState) {
        TLog.d(TAG, "changeToState: " + mCurrentState + " => " + recordButtonState);
        // The delegate is told before mCurrentState changes, so during the onStateChange callback
        // isRecording still reflects the previous state.
        mStateChangeDelegate.onStateChange(recordButtonState);
        mCurrentState = recordButtonState;
    }

    private void doApplyRecord() {
        TLog.d(TAG, "doApplyRecord");
        mStateChangeDelegate.applyRecord();
    }

    private void doReleaseRecord() {
        TLog.d(TAG, "doReleaseRecord");
        mStateChangeDelegate.releaseRecord();
    }
}
