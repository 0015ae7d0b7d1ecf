/*
 * Callbacks a button state machine uses to report new states, start or stop recording and talking,
 * and place a call. It also reads the button's current state, type and peer through them.
 */
package com.daltedex.andes.ui.widgets.chatpanel.speakerbutton;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public interface IStateChangeDelegate {
    enum SpeakerButtonType {
        MAIN_SPEAKER_BUTTON,
        MICRO_SPEAKER_BUTTON,
        VIDEO_SPEAKER_BUTTON,
        DEMO_SPEAKER_BUTTON,
        ECHO_SEEKING_RECORDER_BUTTON
    }
    void onStateChange(SpeakerButtonState speakerButtonState);
    void applyRecord();
    void releaseRecord();
    void applyTalk();
    void releaseTalk();
    void makeCall();
    void playContinueTalkingFeedback();
    SpeakerButtonState getCurrentState();
    /**
     * This value is passed to Handler.postDelayed as the long-press delay, so it is in
     * milliseconds.
     */
    int getLongPressDetectThreshold();
    SpeakerButtonType getSpeakerButtonType();
    PeerInfo getPeerInfo();
}
