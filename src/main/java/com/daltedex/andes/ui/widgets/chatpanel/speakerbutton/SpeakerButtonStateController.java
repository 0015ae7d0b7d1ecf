/*
 * Routes one button's press, release, call and recording events to up to two machines chosen by a
 * bit mask: a SpeakerButtonStateMachine and a RecordButtonStateMachine. On a 2G network a press
 * always goes to the recorder. Otherwise a silent group call records, and any other group or
 * single chat goes to the speaker machine. For single chats, a long-press timer can switch to
 * recording. A release cancels that timer and goes to whichever machine the delegate's current
 * state points at. All other events are forwarded to the matching machine, and do nothing when
 * that machine was not built.
 */
package com.daltedex.andes.ui.widgets.chatpanel.speakerbutton;

import android.os.Handler;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.voip.GroupCallInterface;

public class SpeakerButtonStateController {
    private static final String TAG = "SpeakerButtonStateController";

    private IStateChangeDelegate mStateChangeDelegate;
    private SpeakerButtonStateMachine mStateMachineSpeaker;
    private RecordButtonStateMachine mStateMachineRecorder;
    /**
     * new Handler() binds to the constructing thread's Looper, so construct this on a thread that
     * has one; the long-press runnable runs there.
     */
    private Handler mHandler;

    /**
     * Bit flags for the constructor mask. For example, STATE_MACHINE_TYPE_SPEAKER |
     * STATE_MACHINE_TYPE_RECORDER = 3 builds both machines, 2 builds only the recorder, and 0
     * builds none, so every event is a no-op.
     */
    public static final int STATE_MACHINE_TYPE_SPEAKER = (1 << 0);
    public static final int STATE_MACHINE_TYPE_RECORDER = (1 << 1);

    public SpeakerButtonStateController(IStateChangeDelegate stateChangeDelegate, SpeakerButtonState initState, int stateMachineType) {
        mHandler = new Handler();
        mStateChangeDelegate = stateChangeDelegate;
        if ((stateMachineType & STATE_MACHINE_TYPE_SPEAKER) != 0) {
            mStateMachineSpeaker = new SpeakerButtonStateMachine(stateChangeDelegate, initState);
        }

        if ((stateMachineType & STATE_MACHINE_TYPE_RECORDER) != 0) {
            mStateMachineRecorder = new RecordButtonStateMachine(stateChangeDelegate);
        }
    }

    public void eventPressButton() {
        // Under 2G the press goes straight to the recorder whatever the peer type, and the speaker
        // machine is not touched.
        if (isBadNetwork()) {
            TLog.d(TAG, "eventPressButton: apply record under bad network");
            if (mStateMachineRecorder != null) {
                mStateMachineRecorder.eventApplyRecord();
            }
        } else {
            // peerInfo is dereferenced without a check, so the delegate must return a non-null
            // peer here.
            PeerInfo peerInfo = mStateChangeDelegate.getPeerInfo();
            // peer type 1: group chat, 0: single chat
            if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(peerInfo.peerId);
                // A group with a silent call records instead of talking. A null group call
                // interface sends the press to the speaker machine.
                if (groupCallInterface != null && groupCallInterface.isSilent()) {
                    if (mStateMachineRecorder != null) {
                        mStateMachineRecorder.eventApplyRecord();
                    }
                } else if (mStateMachineSpeaker != null) {
                    mStateMachineSpeaker.eventPressButton();
                }
            } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                TLog.d(TAG, "mStateChangeDelegate.getCurrentState() = " + mStateChangeDelegate.getCurrentState());
                // The state is read before the speaker machine handles the press, so it reflects
                // the moment before this press. Peer types other than group and single do nothing.
                if (mStateChangeDelegate.getCurrentState() == SpeakerButtonState.NORMAL_VACANT_CALL) {
                    // For example, with a threshold of 500, a press still vacant 500 ms later
                    // starts recording through the runnable below.
                    mHandler.postDelayed(mLongPressDetectRunnable, mStateChangeDelegate.getLongPressDetectThreshold());
                }
                if (mStateMachineSpeaker != null) {
                    mStateMachineSpeaker.eventPressButton();
                }
            }
        }
    }

    private boolean isBadNetwork() {
        return NetworkUtil.is2G(TPApplication.getAppContext());
    }

    public void eventReleaseButton() {
        // The pending long-press check is cancelled first, so a short tap cannot start recording
        // after the finger is up.
        mHandler.removeCallbacks(mLongPressDetectRunnable);
        SpeakerButtonState currentState = mStateChangeDelegate.getCurrentState();
        // The route follows the delegate's current state, not the machine that took the press, so
        // a long press that became a recording is released through the recorder.
        if (currentState == SpeakerButtonState.PRESSED_RECORD_PREPARE ||
                currentState == SpeakerButtonState.PRESSED_RECORDING) {
            if (mStateMachineRecorder != null) {
                mStateMachineRecorder.eventReleaseButton();
            }
        } else {
            if (mStateMachineSpeaker != null) {
                mStateMachineSpeaker.eventReleaseButton();
            }
        }
    }

    private Runnable mLongPressDetectRunnable = new Runnable() {
        @Override
        public void run() {
            TLog.d(TAG, "runnable: mStateChangeDelegate.getCurrentState() = " + mStateChangeDelegate.getCurrentState());
            // Recording starts only if the button is still in a vacant state. The recorder itself
            // acts only from NORMAL_VACANT_CALL, and the speaker machine is reset after the record
            // request.
            if (mStateChangeDelegate.getCurrentState() == SpeakerButtonState.NORMAL_VACANT_CALL ||
                    mStateChangeDelegate.getCurrentState() == SpeakerButtonState.PRESSED_VACANT_CALL) {
                if (mStateMachineRecorder != null) {
                    mStateMachineRecorder.eventApplyRecord();
                }
                if (mStateMachineSpeaker != null) {
                    mStateMachineSpeaker.resetStateMachine();
                }
            }
        }
    };

    public void eventListeningStart() {
        if (mStateMachineSpeaker != null) {
            mStateMachineSpeaker.eventListeningStart();
        }
    }

    public void eventTalkingStart() {
        if (mStateMachineSpeaker != null) {
            mStateMachineSpeaker.eventTalkingStart();
        }
    }

    public void eventEnterTalkIdle() {
        if (mStateMachineSpeaker != null) {
            mStateMachineSpeaker.eventEnterTalkIdle();
        }
    }

    public void eventEnterCallDisconnected() {
        if (mStateMachineSpeaker != null) {
            mStateMachineSpeaker.eventEnterCallDisconnected();
        }
    }

    public void eventAsyncVoiceRecordReady() {
        if (mStateMachineRecorder != null) {
            // The controller's "ready" signal maps to the recorder's kernel-start event, moving a
            // preparing recorder to PRESSED_RECORDING.
            mStateMachineRecorder.eventKernelStartRecord();
        }
    }

    public void eventAsyncVoiceRecordKernelError() {
        if (mStateMachineRecorder != null) {
            // A kernel error is handled as a timeout, which returns the recorder to normal without
            // calling releaseRecord.
            mStateMachineRecorder.eventAsyncVoiceRecordTimeout();
        }
    }

    public boolean isRecording() {
        // Without a recorder machine the button is never reported as recording.
        return mStateMachineRecorder != null && mStateMachineRecorder.isRecording();
    }
}
