/*
 * Tracks the current PeerAvatarState and moves it in response to events for listening, talking,
 * recorded bytes, playback and disconnection. Most event methods switch on the current state and
 * call changeToState only for the states they handle, leaving every other state as it is.
 * changeToState stores the new state and reports it to the delegate. Disconnect and playback
 * failure set a state whatever the current one is. Progress updates go straight to the delegate
 * without touching the state.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import com.daltedex.andes.tools.debug.TLog;

public class PeerAvatarStateMachine {
    private static final String TAG = "PeerAvatarStateMachine";

    /**
     * Receives every state change, including the initial one, plus playback progress passed
     * through unchanged.
     */
    public interface IStateChangeDelegate {
        void onStateChange(PeerAvatarState newState);
        void onProgressChanged(int currentDuration, int totalDuration);
    }

    private PeerAvatarState mCurrentState;
    private final IStateChangeDelegate mStateChangeDelegate;

    public PeerAvatarStateMachine(IStateChangeDelegate stateChangeDelegate, PeerAvatarState initState) {
        mStateChangeDelegate = stateChangeDelegate;
        // The delegate hears about the initial state during construction, so it must be ready for
        // callbacks before the constructor returns; a null delegate throws here.
        changeToState(initState);
    }

    /**
     * The delegate is notified even when the new state equals the current one, e.g. a disconnect
     * while already NORMAL.
     */
    private void changeToState(PeerAvatarState state) {
        mCurrentState = state;
        mStateChangeDelegate.onStateChange(state);
    }

    public void eventStartListening() {
        TLog.d(TAG, "eventStartListening, mCurrentState = " + mCurrentState);
        // GROUP and both listening states ignore this event.
        switch (mCurrentState) {
            case NORMAL:
                changeToState(PeerAvatarState.NORMAL_LISTENING);
                break;
            case HALO:
            case PLAYING_BACK:
                changeToState(PeerAvatarState.HALO_LISTENING);
                break;
            default:
                break;
        }
    }

    public void eventStartTalking() {
        TLog.d(TAG, "eventStartTalking, mCurrentState = " + mCurrentState);
        // Talking clears both listening and halo; NORMAL and GROUP stay as they are.
        switch (mCurrentState) {
            case HALO:
            case PLAYING_BACK:
            case NORMAL_LISTENING:
            case HALO_LISTENING:
                changeToState(PeerAvatarState.NORMAL);
                break;
            default:
                break;
        }
    }

    public void eventEnterTalkIdle() {
        TLog.d(TAG, "eventEnterTalkIdle, mCurrentState = " + mCurrentState);
        // Idle keeps a halo that was showing: PLAYING_BACK and HALO_LISTENING fall back to HALO,
        // and NORMAL_LISTENING falls back to NORMAL.
        switch (mCurrentState) {
            case PLAYING_BACK:
            case HALO_LISTENING:
                changeToState(PeerAvatarState.HALO);
                break;
            case NORMAL_LISTENING:
                changeToState(PeerAvatarState.NORMAL);
                break;
            default:
                break;
        }
    }

    public void eventEnterCallDisconnected() {
        TLog.d(TAG, "eventEnterCallDisconnected, mCurrentState = " + mCurrentState);
        // There is no state check, so even GROUP is reset to NORMAL.
        changeToState(PeerAvatarState.NORMAL);
    }

    public void eventRecordByteGenerated() {
        TLog.d(TAG, "eventRecordByteGenerated, mCurrentState = " + mCurrentState);
        // Recorded bytes add a halo and keep the listening flag: NORMAL becomes HALO and
        // NORMAL_LISTENING becomes HALO_LISTENING.
        switch (mCurrentState) {
            case NORMAL:
                changeToState(PeerAvatarState.HALO);
                break;
            case NORMAL_LISTENING:
                changeToState(PeerAvatarState.HALO_LISTENING);
                break;
            default:
                break;
        }
    }

    public void eventPlaybackStart() {
        TLog.d(TAG, "eventPlaybackStart, mCurrentState = " + mCurrentState);
        // Playback starts only from NORMAL or HALO; the listening states and GROUP ignore it.
        switch (mCurrentState) {
            case NORMAL:
                changeToState(PeerAvatarState.PLAYING_BACK);
                break;
            case HALO:
                changeToState(PeerAvatarState.PLAYING_BACK);
                break;
            default:
                break;
        }
    }

    public void eventPlaybackStop() {
        TLog.d(TAG, "eventPlaybackStop, mCurrentState = " + mCurrentState);
        // After playback the avatar keeps the halo instead of returning to NORMAL.
        switch (mCurrentState) {
            case PLAYING_BACK:
                changeToState(PeerAvatarState.HALO);
                break;
            default:
                break;
        }
    }

    public void eventPlaybackFailed() {
        TLog.d(TAG, "eventPlaybackFailed, mCurrentState = " + mCurrentState);
        // Unlike a stop, a failure sets HALO from any state, including the listening states and
        // GROUP.
        changeToState(PeerAvatarState.HALO);
    }

    public void eventPlaybackProgressUpdated(int currentDuration, int totalDuration) {
        // There is no state check, so progress reaches the delegate even outside PLAYING_BACK.
        mStateChangeDelegate.onProgressChanged(currentDuration, totalDuration);
    }
}
