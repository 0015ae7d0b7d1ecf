/*
 * Drives push-to-talk end to end under Robolectric. Before each test, signIn uses onLine to sign
 * in on Wi-Fi with recording allowed, and puts a newly registered friend in mPeer. Each test then
 * acts on the chat panel, or on the overlay an incoming call puts over other apps. It checks the
 * panel's status text, the chat-message rows in the SQLite database, their sound files and the
 * loopback SIP server. Touches go straight to views at their centre, and waits poll a condition
 * through VoiceEmoticonChatTest.until. The helpers other tests reuse (touch, tap, overlay, friend,
 * onLine) are static.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.net.Backend;
import com.daltedex.andes.tools.Activator;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.net.LoopbackServiceHost;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.video.engine.VideoEngine;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Push-to-talk with a friend from the chat panel: call, talk, listen, hang up, voice messages. */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {
    private static final String CALLER = "u100078"; // the app's singletons outlive a test: each call its own peer
    private AppHost mHost;
    /**
     * The chat panel under test: set by openPanel, or to the top activity after an incoming call
     * is accepted.
     */
    private Activity mPanel;
    /**
     * Set in signIn to a new friend's user id; some tests replace it before opening the panel.
     */
    private String mPeer;

    /**
     * Messages kept for the current peer, queried afresh on every call so that polled conditions
     * see new rows.
     */
    private List<ChatMessageMetaInfo> rows() {
        return rows(mPeer);
    }

    /** The sound file a chat message keeps. */
    private static File audio(ChatMessageMetaInfo row) {
        // Pulls the audio_file_path value out of the JSON text with a regex rather than a parser,
        // then undoes JSON's escaped slashes, e.g. {"audio_file_path":"\/data\/a.amr"} gives
        // /data/a.amr. If the key is absent the regex matches nothing and the whole text is used
        // as the path.
        return new File(row.messageContent.replaceAll(".*\"audio_file_path\":\"([^\"]*)\".*", "$1").replace("\\/", "/"));
    }

    private static List<ChatMessageMetaInfo> rows(String peer) {
        // Every chat-message row whose peerId equals the given id; the tests take index 0 as the
        // first message and index 1 as the reply.
        return SQLite.select().from(ChatMessageMetaInfo.class).where(ChatMessageMetaInfo_Table.peerId.eq(peer)).queryList();
    }

    private String status() {
        // The panel's status line, which the tests compare with the string resource for each call
        // stage.
        return ((TextView) mPanel.findViewById(R.id.chat_status_text_view)).getText().toString();
    }

    /** A finger goes down on (or comes up from) the middle of the view. */
    static void touch(View view, int action) {
        // Down and up times are both now; the coordinates are the view's centre, so a view of zero
        // size gets (0, 0).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private void until(String status) {
        // Polls until the status line shows exactly the given text.
        VoiceEmoticonChatTest.until(mHost, () -> status.equals(status()));
    }

    /** Taps the middle of the view. */
    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** The views the app put straight into a window (over other apps). */
    static View overlay(int id) {
        // Walks every view added through the window manager's Robolectric shadow and returns the
        // first attached one holding the id. Detached views from closed windows are skipped, and
        // null means nothing is showing yet, which callers poll on.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(AppHost.app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.isAttachedToWindow() && view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    private void openPanel() {
        openPanel(mPeer);
    }

    private void openPanel(String peer) {
        // Opens the panel for the given peer with a PeerInfo whose first field is 0, then runs the
        // host 1500 ms so the panel has settled before it is touched.
        mPanel = mHost.start(new Intent(AppHost.app(), ChatPanelActivity.class)
                .putExtra(ChatPanelActivity.INTENT_EXTRA_PEER_INFO, new PeerInfo(0, peer)), 1500);
    }

    /** A long press on the speaker leaves a voice message of under a second. */
    private void leaveVoiceMessage() {
        View speaker = mPanel.findViewById(R.id.speaker_button);
        // The press must be held: after the down event the panel first shows its recording toast,
        // and only then are 600 ms run before release, which the tests expect to be kept as one
        // second.
        touch(speaker, MotionEvent.ACTION_DOWN);
        until(mPanel.getString(R.string.chat_panel_toast_async_recording));
        mHost.run(600);
        touch(speaker, MotionEvent.ACTION_UP);
    }

    /** A friend who signed up on another phone: the user id the backend gave them. */
    static String friend(String phone) {
        // Registers the phone as signed up elsewhere, with nothing done there, then looks the
        // number up and takes the first result's user id.
        ShadowNetEngine.onOtherPhone(phone, () -> { });
        return NetEngine.getInst().queryUserInfoListByPhoneNumber(new String[] {phone})[0].userId;
    }

    /** Signs in on Wi-Fi, allowed to record, with the voice server behind the tunnel. */
    static AppHost onLine(String phone) throws Exception {
        LoopbackServiceHost.start(); // the tunnel's HTTP proxy: the voice server
        android.animation.ValueAnimator.setDurationScale(0); // animations off: the talk wave animates without end
        EngineOnlineTest.wifi(true);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return VoiceEmoticonChatTest.login(phone);
    }

    @Before
    public void signIn() throws Exception {
        // Every test starts signed in as this number, with the second number's account as the
        // friend.
        mHost = onLine("13800006666");
        mPeer = friend("13900007777");
    }

    @Test
    public void callTalkListenAndHangUp() throws Exception {
        openPanel();
        View speaker = mPanel.findViewById(R.id.speaker_button);
        // A tap, not a hold, places the call. The status passes through the calling text to the
        // accepted text, and holding to talk begins only after acceptance.
        tap(speaker);
        until(mPanel.getString(R.string.chat_panel_init_call));
        assertEquals(mPanel.getString(R.string.chat_panel_init_call), status());
        until(mPanel.getString(R.string.chat_panel_peer_accept_call));

        touch(speaker, MotionEvent.ACTION_DOWN);
        until(mPanel.getString(R.string.chat_panel_toast_host_talking));
        short[] voice = new short[2000]; // 250 ms of what the microphone hears, as the streamer hands it on
        for (int i = 0; i < voice.length; i++) {
            // A recognisable pattern that wraps through short: i = 100 gives 61329, stored as
            // 61329 - 65536 = -4207.
            voice[i] = (short) (i * 613 + 29);
        }
        // Feeds the samples as 8000 Hz audio, so 2000 samples make the 250 ms above, while the
        // host is talking.
        VideoEngine.getInst().setAudioRawData(8000, voice, voice.length);
        // Keeps the button held 500 ms so the audio goes out before release.
        mHost.run(500);
        touch(speaker, MotionEvent.ACTION_UP);
        until(mPanel.getString(R.string.chat_panel_toast_peer_talking)); // the peer says back what it heard
        // Waits for two rows, the sentence said and the reply, and for the reply's file to have
        // content; row 1 must come from the peer.
        VoiceEmoticonChatTest.until(mHost, () -> rows().size() == 2 && audio(rows().get(1)).length() > 0);
        assertEquals(mPeer, rows().get(1).senderId);
        for (ChatMessageMetaInfo row : rows()) { // the sentence said and the one heard back
            // Reads each kept file as 16-bit little-endian samples, and its first 2000 must equal
            // what was fed in. A file holding fewer samples makes get throw
            // BufferUnderflowException.
            java.nio.ShortBuffer kept = java.nio.ByteBuffer.wrap(Files.readAllBytes(audio(row).toPath()))
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            short[] head = new short[voice.length];
            kept.get(head);
            assertArrayEquals(voice, head);
        }

        // Tapping the chat switch ends the call; after a second the call manager holds no call
        // interface for this peer.
        tap(mPanel.findViewById(R.id.button_chat_switch));
        mHost.run(1000);
        assertNull(MicroCallActionManager.getInst().getMicroCallInterface(mPeer));
    }

    @Test
    public void anIncomingTalkShowsTheBarPlaysAndIsKept() throws Exception {
        // The server rings this phone from CALLER, and the accept button is looked for in overlay
        // windows rather than in an activity.
        LoopbackSipServer.get().callFromPeer(CALLER, "+8613900001111");
        VoiceEmoticonChatTest.until(mHost, () -> overlay(R.id.action_accept) != null);
        tap(overlay(R.id.action_accept));
        mHost.run(1000);
        // Accepting puts the chat panel on top, addressed to the caller.
        mPanel = mHost.top();
        assertEquals(new PeerInfo(0, CALLER), mPanel.getIntent().getSerializableExtra(ChatPanelActivity.INTENT_EXTRA_PEER_INFO));

        // The caller talks for 800 ms, and the call must return true. Then the panel must show the
        // peer-talking text and keep exactly one row from the caller.
        assertTrue(LoopbackSipServer.get().peerTalk(CALLER, 800));
        until(mPanel.getString(R.string.chat_panel_toast_peer_talking));
        VoiceEmoticonChatTest.until(mHost, () -> rows(CALLER).size() == 1);
        assertEquals(CALLER, rows(CALLER).get(0).senderId);
        assertTrue(audio(rows(CALLER).get(0)).length() > 0);
        assertEquals(1, new JSONObject(rows(CALLER).get(0).messageContent).getLong("audio_duration")); // 0.8 s, kept in seconds
    }

    @Test
    public void aLongPressLeavesAVoiceMessageThatIsSentAndReceived() throws Exception {
        openPanel();
        leaveVoiceMessage();
        // Waits until the server holds a message for the friend before checking that the status
        // says it was sent.
        VoiceEmoticonChatTest.until(mHost, () -> !LoopbackSipServer.get().messagesTo(mPeer).isEmpty());
        assertEquals(mPanel.getString(R.string.chat_panel_toast_async_voice_sent), status());
        JSONObject sent = new JSONObject(LoopbackSipServer.get().messagesTo(mPeer).get(0));
        assertEquals(1, sent.getInt("duration")); // under a second, kept and sent in whole seconds
        // The locally kept row records the same whole-second duration.
        assertEquals(1, new JSONObject(rows().get(0).messageContent).getLong("audio_duration"));

        // the friend answers with a voice message of his own: it is fetched and kept
        sent.remove("owner");
        // The reply is the sent JSON with its owner key removed and a new timestamp, delivered
        // from the peer as a talk message.
        sent.put("timestamp", String.valueOf(System.currentTimeMillis()));
        LoopbackSipServer.get().peerMessage(mPeer, "application/json;schema=talk", sent.toString());
        VoiceEmoticonChatTest.until(mHost, () -> rows().size() == 2 && audio(rows().get(1)).length() > 0);
        assertEquals(mPeer, rows().get(1).senderId);
        // The reply, built from the same JSON, must be kept with a file of the same length as the
        // sent one.
        assertEquals(audio(rows().get(0)).length(), audio(rows().get(1)).length());
    }

    /** A voice message left for a friend who is not signed in reaches him when he signs in on this phone. */
    @Test
    public void aVoiceMessageKeptForAFriendReachesHimWhenHeSignsInHere() throws Exception {
        // A second account is made on the backend. me is the signed-in user's id from preferences,
        // or the empty string if none is set.
        String friend = Backend.signUp("13800005555", "Bea");
        String me = PrefEssentialUtil.getKeyString("account_user_id", "");
        // Phone-state reading is allowed and the device activated, and the message is left only
        // once the seattle_tp_cookie preference is non-empty.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activator.activate(true); // the device's token, as the first start fetches it
        VoiceEmoticonChatTest.until(mHost, () -> !PrefEssentialUtil.getKeyString("seattle_tp_cookie", "").isEmpty());
        openPanel(friend);
        leaveVoiceMessage();
        VoiceEmoticonChatTest.until(mHost, () -> !LoopbackSipServer.get().messagesTo(friend).isEmpty()
                && !rows(friend).isEmpty() && audio(rows(friend).get(0)).length() > 0);
        // Keeps the exact bytes of the message left, to compare once the friend signs in.
        byte[] left = Files.readAllBytes(audio(rows(friend).get(0)).toPath());

        // Signs out through the tab activity and signs in as the friend on this phone. A row whose
        // peer is me must arrive, sent by me, with identical bytes.
        EngineOnlineTest.signOut(mHost, mHost.start(new Intent(AppHost.app(), TTabActivity.class), 1000));
        VoiceEmoticonChatTest.signIn("13800005555");
        VoiceEmoticonChatTest.until(mHost, () -> !rows(me).isEmpty() && audio(rows(me).get(0)).length() > 0);
        assertEquals(me, rows(me).get(0).senderId);
        assertArrayEquals(left, Files.readAllBytes(audio(rows(me).get(0)).toPath()));
    }

    /** Signing out forgets the conversations: the next user on the phone finds none of them. */
    @Test
    public void signingOutLeavesNoConversationToTheNextUser() throws Exception {
        // A number no other test in this file uses, so the checks after sign-out concern only this
        // conversation.
        mPeer = friend("13900004848");
        openPanel();
        leaveVoiceMessage();
        VoiceEmoticonChatTest.until(mHost, () -> !LoopbackSipServer.get().messagesTo(mPeer).isEmpty());
        JSONObject answer = new JSONObject(LoopbackSipServer.get().messagesTo(mPeer).get(0));
        answer.remove("owner");
        answer.put("timestamp", String.valueOf(System.currentTimeMillis()));
        LoopbackSipServer.get().peerMessage(mPeer, "application/json;schema=talk", answer.toString());
        VoiceEmoticonChatTest.until(mHost, () -> rows().size() == 2 && audio(rows().get(1)).length() > 0);
        // Remembers the reply's file, to check later that signing out deleted it.
        File heard = audio(rows().get(1));
        // Before sign-out the reply counts as one unread message.
        assertEquals(1, MessageReminderManager.getUnreadMessageCount(mPeer));

        EngineOnlineTest.signOut(mHost, mHost.start(new Intent(AppHost.app(), TTabActivity.class), 1000));
        VoiceEmoticonChatTest.signIn("13800004646");
        // Signed in as another number, the call-log list, with its header rows skipped, must hold
        // no entry for the old peer.
        ListView list = mHost.start(new Intent(AppHost.app(), TTabActivity.class), 1000).findViewById(R.id.call_log_list_view);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            assertNotEquals(mPeer, ((CallLogMetaInfo) list.getAdapter().getItem(i)).peerId);
        }
        // The rows, the unread count and the reply's sound file must all be gone.
        assertTrue(rows().isEmpty());
        assertEquals(0, MessageReminderManager.getUnreadMessageCount(mPeer));
        assertFalse(heard.exists());
    }

    @Test
    public void callingAnIdNobodyHoldsSaysTheCalleeIsUnavailable() {
        // An id no account holds, so tapping the speaker must end on the unavailable text.
        mPeer = "u40404040";
        openPanel();
        tap(mPanel.findViewById(R.id.speaker_button));
        until(mPanel.getString(R.string.chat_panel_toast_peer_unavailable));
        assertEquals(mPanel.getString(R.string.chat_panel_toast_peer_unavailable), status());
    }

    @Test
    public void aDeclinedCallIsNotMissed() {
        // An incoming call from the friend is declined from the overlay. The test waits until the
        // server has no call with the peer, then a further second for any notification.
        LoopbackSipServer.get().callFromPeer(mPeer, "+8613900007777");
        VoiceEmoticonChatTest.until(mHost, () -> overlay(R.id.action_decline) != null);
        tap(overlay(R.id.action_decline));
        VoiceEmoticonChatTest.until(mHost, () -> !LoopbackSipServer.get().inCallWith(mPeer));
        mHost.run(1000);
        // No notification with id 700 may be posted. The peer's call-log row must hold status 5;
        // if there is no row, querySingle returns null and the test fails with an exception.
        assertNull(shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification(700));
        assertEquals(5, SQLite.select().from(CallLogMetaInfo.class).where(CallLogMetaInfo_Table.peerId.eq(mPeer))
                .querySingle().callLogStatus); // ended, not missed (6)
    }
}
