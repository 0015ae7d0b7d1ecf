/*
 * Exercises the chat panel against one friend: the time limit on a held talk, the speaker-mode bar
 * and the volume controls, audio focus after another app borrows it, and the peer's photo. A
 * @Before method signs in, adds the friend and opens a fresh panel for each test. Static state in
 * the app (the panel singleton, the audio focus flag) is reset by reflection, so a test does not
 * inherit what an earlier test left behind. Waits and touches are borrowed from PushToTalkTest and
 * VoiceEmoticonChatTest.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.activity.groupinfo.GroupInfoActivity;
import com.daltedex.andes.ui.widgets.chatpanel.ChatAssembleViewHolder;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButton;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButtonState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.util.AudioUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The chat panel's controls: the 30 s talk limit, speaker mode and volume, the peer's settings. */
@RunWith(RobolectricTestRunner.class)
public class PanelControlsTest {
    /**
     * The friend's user id, used both for the panel intent and for finding the talk state.
     */
    private String mPeer;
    private AppHost mHost;
    private Activity mPanel;

    /**
     * The order matters: the user must be signed in and the friend known before the panel opens
     * for that friend.
     */
    @Before
    public void signIn() throws Exception {
        mHost = PushToTalkTest.onLine("13800006677");
        mPeer = PushToTalkTest.friend("13900007777");
        // as in a fresh process, the panel (a singleton) is built in this test's application
        java.lang.reflect.Field holder = ChatAssembleViewHolder.class.getDeclaredField("sInstance");
        // Clearing the static panel holder makes the next ChatPanelActivity build its panel in
        // this test's application instead of reusing one bound to an earlier test.
        holder.setAccessible(true);
        holder.set(null, null);
        mPanel = mHost.start(new Intent(AppHost.app(), ChatPanelActivity.class)
                .putExtra(ChatPanelActivity.INTENT_EXTRA_PEER_INFO, new PeerInfo(0, mPeer)), 1500);
    }

    /**
     * Reads the status line, which carries the call and countdown messages checked below.
     */
    private String status() {
        return ((TextView) mPanel.findViewById(R.id.chat_status_text_view)).getText().toString();
    }

    /**
     * Talk state of the call with this peer, as the call manager sees it rather than as the button
     * shows it.
     */
    private MicroCallTalkState talk() {
        return MicroCallActionManager.getInst().getMicroCallInterface(mPeer).getMicroTalkState();
    }

    @Test
    public void aTalkCountsDownItsLastFiveSecondsAndEndsAtThirty() {
        // A tap (down then up) calls the peer; the status line then reports that the call was
        // accepted.
        View speaker = mPanel.findViewById(R.id.speaker_button);
        PushToTalkTest.touch(speaker, MotionEvent.ACTION_DOWN);
        PushToTalkTest.touch(speaker, MotionEvent.ACTION_UP);
        String accepted = mPanel.getString(R.string.chat_panel_peer_accept_call);
        VoiceEmoticonChatTest.until(mHost, () -> accepted.equals(status()));

        // This press is held for the rest of the test; it is never released.
        PushToTalkTest.touch(speaker, MotionEvent.ACTION_DOWN);
        VoiceEmoticonChatTest.until(mHost, () -> talk() == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING);
        // At 25.5 s into the talk 4.5 s remain, shown as "5"; after 4 s more, at 29.5 s, "1" is
        // shown and the talk is still going.
        mHost.run(25500);
        assertEquals(mPanel.getString(R.string.chat_panel_toast_speaking_time_counting_down, "5"), status());
        mHost.run(4000);
        assertEquals(mPanel.getString(R.string.chat_panel_toast_speaking_time_counting_down, "1"), status());
        assertEquals(MicroCallTalkState.MICROCALL_TALK_STATE_TALKING, talk());
        // still held, but the server ends the talk at 30 s and the friend says back what he heard
        VoiceEmoticonChatTest.until(mHost, () -> talk() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING);
        // The button is still held while the peer talks, so its state is listening with the press
        // kept.
        assertEquals(SpeakerButtonState.LISTENING_WITH_PRESS, ((SpeakerButton) speaker).getCurrentState());
        assertEquals(mPanel.getString(R.string.chat_panel_toast_peer_talking), status());
    }

    @Test
    public void theModeButtonSwitchesToTheEarpieceAndTheBarAndKeysSetTheVolume() {
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        View mode = mPanel.findViewById(R.id.button_speaker_mode);
        View bar = mPanel.findViewById(R.id.volume_bar);
        // The panel opens in speaker mode.
        assertTrue(audio.isSpeakerphoneOn());
        PushToTalkTest.touch(mode, MotionEvent.ACTION_DOWN);
        PushToTalkTest.touch(mode, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Clicking the speaker control switches to the earpiece, and the choice is saved as false
        // under "audio_speak_mode".
        bar.findViewById(R.id.volume_speaker).performClick(); // speaker off: the earpiece
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(PrefUtil.getKeyBoolean("audio_speak_mode", true));
        assertEquals(mPanel.getString(R.string.chat_panel_icon_speaker_mode),
                ((TextView) mode.findViewById(R.id.button_text)).getText().toString());

        ((SeekBar) bar.findViewById(R.id.volume)).setProgress(2);
        // The bar writes straight to the stream volume: 2, then up once gives 3, then down twice
        // gives 1.
        assertEquals(2, audio.getStreamVolume(AudioUtils.STREAM_TYPE));
        mPanel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, audio.getStreamVolume(AudioUtils.STREAM_TYPE));
        mPanel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        mPanel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, audio.getStreamVolume(AudioUtils.STREAM_TYPE));
    }

    @Test
    public void thePanelKeepsTheSoundAfterAnotherAppBorrowedItAndATalkEnded() throws Exception {
        // as in a fresh process: no focus held yet (the beeps of earlier tests never end), then the panel takes it
        java.lang.reflect.Field held = AudioUtils.class.getDeclaredField("sFocusModeFlag");
        held.setAccessible(true);
        held.set(null, 0);
        AudioUtils.requestAudioFocus(1); // as ChatAssembleView.onShownInWindow
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // The listener given with the panel's focus request is called directly to play out another
        // app taking and returning the sound.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // another app's short sound
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A talk takes and releases focus with mode 2; releasing it must not abandon the panel's
        // mode-1 focus.
        AudioUtils.requestAudioFocus(2); // a talk starts and ends (StateEngine.toggleAudioMode)
        AudioUtils.releaseAudioFocus(2);
        mHost.run(1500);
        // After 1.5 s no focus listener has been abandoned, so the panel keeps the sound.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void tappingThePeersPhotoOpensTheSettingsOfThisChat() {
        // Opening the peer's settings finishes the panel, so the settings screen replaces it.
        mPanel.findViewById(R.id.photo_action).performClick();
        Activity info = mHost.run(1000);
        assertTrue(info instanceof GroupInfoActivity);
        assertTrue(mPanel.isFinishing());
        String me = PrefEssentialUtil.getKeyString("account_user_id", "");
        // the screen appends its "add friends" cell to the list it is given
        assertEquals(Arrays.asList(me, mPeer), info.getIntent().getStringArrayListExtra(GroupInfoActivity.GROUP_MEMBER_ID_LIST).subList(0, 2));
    }
}
