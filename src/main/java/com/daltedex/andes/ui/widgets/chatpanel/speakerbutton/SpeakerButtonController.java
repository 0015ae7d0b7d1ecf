/*
 * Fans call and recording events out to registered speaker buttons. Each trigger method wraps its
 * work in an ISpeakerButtonActionExecutor and hands it to executeSpeakerButtonAction, which runs
 * it on every registered button whose peer matches. Several buttons may share one peer, and each
 * of them receives the event. isRecording is the one query that spans all buttons regardless of
 * peer.
 */
package com.daltedex.andes.ui.widgets.chatpanel.speakerbutton;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.voip.MicroCallState;

import java.util.ArrayList;

/**
 * Controller for speaker buttons
 */
public class SpeakerButtonController {
    private static final String TAG = "SpeakerButtonController";

    /**
     * Registration order is dispatch order, and registerSpeakerButton keeps the list free of
     * duplicates.
     */
    private ArrayList<ISpeakerButton> mSpeakerButtonList = new ArrayList<>();

    public SpeakerButtonController() {

    }

    /**
     * Null is ignored, and a button already present by equals is not added again, so each button
     * gets each event once.
     */
    public void registerSpeakerButton(ISpeakerButton speakerButton) {
        if (speakerButton != null) {
            if (!mSpeakerButtonList.contains(speakerButton)) {
                mSpeakerButtonList.add(speakerButton);
            }
        }
    }

    public void unregisterSpeakerButton(ISpeakerButton speakerButton) {
        // Removing a button that was never registered leaves the list unchanged.
        mSpeakerButtonList.remove(speakerButton);
    }

    public void triggerAsyncVoiceRecordStatusChange(PeerInfo peerInfo, final int status) {
        ISpeakerButtonActionExecutor actionExecutor = new ISpeakerButtonActionExecutor() {
            @Override
            public void onAction(ISpeakerButton speakerButton) {
                // Status 0 marks the recorder ready, and 1 or 3 are treated as recorder errors.
                // Any other value, such as 2, reaches no button. For example, status 3 calls
                // eventAsyncVoiceRecordKernelError, which sends a preparing or recording recorder
                // back to normal.
                switch (status) {
                    // recorder ready
                    case 0:
                        speakerButton.getStateController().eventAsyncVoiceRecordReady();
                        break;

                    // recorder errors
                    case 1:
                    case 3:
                        speakerButton.getStateController().eventAsyncVoiceRecordKernelError();
                        break;

                    default:
                        break;
                }
            }
        };

        executeSpeakerButtonAction(peerInfo, actionExecutor);
    }

    public void triggerEnterTalk(PeerInfo peerInfo) {
        ISpeakerButtonActionExecutor actionExecutor = new ISpeakerButtonActionExecutor() {
            @Override
            public void onAction(ISpeakerButton speakerButton) {
                speakerButton.getStateController().eventTalkingStart();
            }
        };

        executeSpeakerButtonAction(peerInfo, actionExecutor);
    }

    public void triggerEnterListen(PeerInfo peerInfo) {
        ISpeakerButtonActionExecutor actionExecutor = new ISpeakerButtonActionExecutor() {
            @Override
            public void onAction(ISpeakerButton speakerButton) {
                speakerButton.getStateController().eventListeningStart();
            }
        };

        executeSpeakerButtonAction(peerInfo, actionExecutor);
    }

    public void triggerEnterTalkIdle(PeerInfo peerInfo, final MicroCallState microCallState) {
        ISpeakerButtonActionExecutor actionExecutor = new ISpeakerButtonActionExecutor() {
            @Override
            public void onAction(ISpeakerButton speakerButton) {
                // The connecting flag is true only while the call is CALLING or RINGING. RINGING
                // gives true and every other state gives false, and the flag is set before the
                // state controller sees the idle event.
                speakerButton.onLineConnectingStateChange(
                        microCallState == MicroCallState.MICROCALL_STATE_CALLING || microCallState == MicroCallState.MICROCALL_STATE_RINGING);
                speakerButton.getStateController().eventEnterTalkIdle();
            }
        };

        executeSpeakerButtonAction(peerInfo, actionExecutor);
    }

    public void triggerCallDisconnect(PeerInfo peerInfo) {
        ISpeakerButtonActionExecutor actionExecutor = new ISpeakerButtonActionExecutor() {
            @Override
            public void onAction(ISpeakerButton speakerButton) {
                // The connecting flag is cleared before the disconnect event reaches the state
                // controller.
                speakerButton.onLineConnectingStateChange(false);
                speakerButton.getStateController().eventEnterCallDisconnected();
            }
        };

        executeSpeakerButtonAction(peerInfo, actionExecutor);
    }

    public void triggerGroupSilentStateChange(PeerInfo peerInfo, final boolean isSilent) {
        ISpeakerButtonActionExecutor actionExecutor = new ISpeakerButtonActionExecutor() {
            @Override
            public void onAction(ISpeakerButton speakerButton) {
                speakerButton.onGroupSilentStateChange(isSilent);
            }
        };

        executeSpeakerButtonAction(peerInfo, actionExecutor);
    }

    /**
     * Returns true as soon as any button's recorder is in PRESSED_RECORDING. Buttons without a
     * state controller are skipped, and an empty list gives false.
     */
    public boolean isRecording() {
        for (ISpeakerButton speakerButton : mSpeakerButtonList) {
            if (speakerButton.getStateController() != null) {
                if (speakerButton.getStateController().isRecording()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null executor does nothing. The list is walked with its iterator, so an action must not
     * register or unregister buttons during dispatch, or ArrayList throws
     * ConcurrentModificationException.
     */
    private void executeSpeakerButtonAction(PeerInfo peerInfo, ISpeakerButtonActionExecutor actionExecutor) {
        if (actionExecutor != null) {
            for (ISpeakerButton speakerButton : mSpeakerButtonList) {
                if (PeerInfo.equals(peerInfo, speakerButton.getPeerInfo())) {
                    actionExecutor.onAction(speakerButton);
                }
            }
        }
    }

    /**
     * Single-method callback that lets each trigger method pass its per-button work to the shared
     * dispatch loop.
     */
    private interface ISpeakerButtonActionExecutor {
        void onAction(ISpeakerButton speakerButton);
    }
}
