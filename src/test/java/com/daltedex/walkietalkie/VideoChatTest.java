/*
 * Runs video inside a one-to-one call against the loopback SIP server. Before each test the app
 * signs in, makes a friend and opens the chat panel on that friend, and tests that need a call set
 * one up by tapping the speaker. Video state is read from the engine's live session for that peer,
 * and what the app sent is read from the server's list of video requests to the peer, oldest
 * first. until drives every wait by running the host in steps. After each test the peer hangs up
 * and the account leaves.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.activity.chatmessage.ChatMessageActivity;
import com.daltedex.andes.ui.activity.chatmessage.ChatMessageVideoReplayActivity;
import com.daltedex.andes.video.engine.VideoEngine;
import com.daltedex.andes.video.engine.VideoLiveSession;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** Video inside a 1:1 call: my camera, a friend's video, talking over it, its replay kept in the chat history. */
@RunWith(RobolectricTestRunner.class)
public class VideoChatTest {
    /**
     * Static and set again in openPanel, so session and sent always point at this test's friend.
     */
    private static String PEER; // a friend made on the backend in each test
    private AppHost mHost;
    private Activity mPanel;

    /**
     * Runs the host in steps of 200, at most 50 times, so no more than 10000 of host time, and
     * returns early once done holds; it never fails by itself, so the asserts after it check the
     * outcome.
     */
    private void until(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            mHost.run(200);
        }
    }

    /**
     * Looks the session up afresh on each call, with the same PeerInfo values the panel was opened
     * with.
     */
    private static VideoLiveSession session() {
        return VideoEngine.getInst().getLiveSession(new PeerInfo(0, PEER));
    }

    private static List<String> sent() {
        // The requests the server received for the peer, oldest first, as JSON strings.
        return LoopbackSipServer.get().videoRequestsTo(PEER);
    }

    @Before
    public void openPanel() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network and the recording permission are in place before sign-in and
        // before the panel opens.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mHost = LiveTest.signIn("13800006666");
        PEER = PushToTalkTest.friend("13900007777");
        mPanel = mHost.start(new Intent(AppHost.app(), ChatPanelActivity.class)
                .putExtra(ChatPanelActivity.INTENT_EXTRA_PEER_INFO, new PeerInfo(0, PEER)), 1500);
    }

    @After
    public void leave() {
        LoopbackSipServer.get().peerHangup(PEER); // the app keeps its call state from test to test
        // Runs the host so the hang-up is handled before the account leaves.
        mHost.run(500);
        LiveTest.leave(mHost);
    }

    /** A tap on the speaker calls the peer, who answers. */
    private void call() {
        PushToTalkTest.tap(mPanel.findViewById(R.id.speaker_button));
        String connected = mPanel.getString(R.string.chat_panel_peer_accept_call);
        // The call counts as up once the status text shows that the peer accepted.
        until(() -> connected.equals(((TextView) mPanel.findViewById(R.id.chat_status_text_view)).getText().toString()));
    }

    @Test
    public void myCameraStartsAndStopsInACall() {
        call();
        PushToTalkTest.tap(mPanel.findViewById(R.id.button_video));
        until(() -> session().getSessionState() == VideoLiveSession.State.RECORDING);
        // The first request to the peer starts recording, and the status START follows as the
        // second.
        assertTrue(sent().get(0).contains("\"operate\":\"start-record\""));
        assertEquals(VideoLiveSession.State.RECORDING, session().getSessionState());
        until(() -> sent().size() > 1);
        assertTrue(sent().get(1).contains("\"operate\":\"record-status\"") && sent().get(1).contains("\"value\":\"START\""));

        PushToTalkTest.tap(mPanel.findViewById(R.id.button_video));
        until(() -> sent().size() > 2);
        // A second tap stops recording: the third request is stop-record and the session is back
        // in IDLE.
        assertTrue(sent().get(2).contains("\"operate\":\"stop-record\""));
        assertEquals(VideoLiveSession.State.IDLE, session().getSessionState());
    }

    /** Stopping my camera ends the thread that set it up. */
    @Test
    public void myCameraLeavesNoThreadBehind() {
        // Counts live threads with the setup thread's name across the whole JVM; comparing against
        // the count taken before the call keeps threads from other tests out of the check.
        java.util.function.LongSupplier setups = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && "camera_setup_thread".equals(t.getName())).count();
        long before = setups.getAsLong();
        call();
        PushToTalkTest.tap(mPanel.findViewById(R.id.button_video));
        until(() -> session().getSessionState() == VideoLiveSession.State.RECORDING);
        PushToTalkTest.tap(mPanel.findViewById(R.id.button_video));
        until(() -> setups.getAsLong() == before);
        assertEquals(before, setups.getAsLong());
    }

    @Test
    public void noCameraWithoutATalk() {
        // Without a call the video button sends nothing and the session does not record.
        PushToTalkTest.tap(mPanel.findViewById(R.id.button_video));
        mHost.run(1000);
        assertTrue(sent().isEmpty());
        assertFalse(session().isRecordState());
    }

    /** The peer, in a call with us, starts a video and we play it. */
    private void playFriendsVideo() throws Exception {
        call();
        // The start message carries the stream URL and the owner's SIP address; the session
        // becomes ready, and the play button then moves it to PLAYING.
        JSONObject start = new JSONObject().put("url", "rtmp://127.0.0.1/video/peer1").put("owner", PEER + "@register.voip.example");
        LoopbackSipServer.get().peerVideo(PEER, "video-start", "peer1", start);
        until(() -> session().getSessionState() == VideoLiveSession.State.PLAY_READY);
        mPanel.findViewById(R.id.start_play_button).performClick();
        until(() -> session().getSessionState() == VideoLiveSession.State.PLAYING);
    }

    @Test
    public void friendsVideoPlaysGetsLikesAndStops() throws Exception {
        playFriendsVideo();
        assertEquals(VideoLiveSession.State.PLAYING, session().getSessionState());
        // Compared as whole strings, so key order and the version field must match exactly.
        assertTrue(sent().contains("{\"operate\":\"play-status\",\"value\":\"START\",\"version\":\"1.0\",\"tag\":\"peer1\"}"));

        // A single heart is sent with a count of 1 and the same tag.
        mPanel.findViewById(R.id.upvote_heart_icon).performClick();
        until(() -> sent().contains("{\"operate\":\"upvote\",\"count\":1,\"version\":\"1.0\",\"tag\":\"peer1\"}"));
        assertTrue(sent().contains("{\"operate\":\"upvote\",\"count\":1,\"version\":\"1.0\",\"tag\":\"peer1\"}"));

        LoopbackSipServer.get().peerVideo(PEER, "video-stop", "peer1", new JSONObject());
        until(() -> session().getSessionState() == VideoLiveSession.State.IDLE);
        assertEquals(VideoLiveSession.State.IDLE, session().getSessionState());
    }

    @Test
    public void aCallEndedDuringAVideoLeavesTheVideoOff() throws Exception {
        playFriendsVideo();
        // Kept from before the hang-up so the same session object is checked afterwards, and it
        // must end up disabled and in INIT rather than IDLE.
        VideoLiveSession video = session();
        LoopbackSipServer.get().peerHangup(PEER);
        until(() -> !video.isEnable());
        assertEquals(VideoLiveSession.State.INIT, video.getSessionState());
    }

    /** A heart held back (two within a second) is not sent once the peer has stopped the video. */
    @Test
    public void heldBackLikesGoNoFurtherOnceTheVideoStops() throws Exception {
        playFriendsVideo();
        mPanel.findViewById(R.id.upvote_heart_icon).performClick();
        mPanel.findViewById(R.id.upvote_heart_icon).performClick();
        Thread.sleep(1000); // the app times the batch by the wall clock
        LoopbackSipServer.get().peerVideo(PEER, "video-stop", "peer1", new JSONObject());
        until(() -> session().getSessionState() == VideoLiveSession.State.IDLE);
        // Runs well past the batching second; in all only one upvote may have been sent, so the
        // held-back heart was dropped with the video.
        mHost.run(1500);
        assertEquals(1, sent().stream().filter(s -> s.contains("\"operate\":\"upvote\"")).count());
    }

    /** In landscape a speaker over the video talks to the peer; the video is silent while we talk or listen. */
    @Test
    public void theVideoFallsSilentWhileWeTalkOrListen() throws Exception {
        android.animation.ValueAnimator.setDurationScale(0); // the talk wave animates without end
        List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
        // Collects every media player created from here on, and the last one created after the
        // video starts is taken as the video's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            player.setVolume(1f, 1f); // as a device's player starts
            players.add(shadow);
        });
        playFriendsVideo();
        ShadowMediaPlayer video = players.get(players.size() - 1);
        ((android.view.ViewGroup) mPanel.findViewById(R.id.control_button_container)).getChildAt(0).performClick(); // landscape
        View speaker = mPanel.findViewById(R.id.video_speaker_button);
        assertEquals(View.VISIBLE, speaker.getVisibility());

        // The peer talks for 300, and the video's left volume must drop to 0 and then return to 1.
        LoopbackSipServer.get().peerTalk(PEER, 300);
        until(() -> video.getLeftVolume() == 0f);
        assertEquals(0f, video.getLeftVolume(), 0f);
        until(() -> video.getLeftVolume() == 1f);
        assertEquals(1f, video.getLeftVolume(), 0f);

        // Holding the speaker down makes us talk, which the status text shows, and the video stays
        // silent until release.
        PushToTalkTest.touch(speaker, MotionEvent.ACTION_DOWN);
        String talking = mPanel.getString(R.string.chat_panel_toast_host_talking);
        until(() -> talking.equals(((TextView) mPanel.findViewById(R.id.chat_status_text_view)).getText().toString()));
        assertEquals(0f, video.getLeftVolume(), 0f);
        PushToTalkTest.touch(speaker, MotionEvent.ACTION_UP);
        until(() -> video.getLeftVolume() == 1f);
        assertEquals(1f, video.getLeftVolume(), 0f);
    }

    @Test
    public void replayIsKeptInTheHistoryAndPlays() throws Exception {
        call();
        LoopbackSipServer.get().peerVideo(PEER, "video-start", "peer1", new JSONObject().put("url", "rtmp://127.0.0.1/video/peer1"));
        // A replay message for the same tag gives the replay and screen URLs, which the app stores
        // in the chat history.
        LoopbackSipServer.get().peerVideo(PEER, "replay", "peer1", new JSONObject().put("owner", PEER)
                .put("replay-url", "http://127.0.0.1/replay/peer1.mp4").put("screen-url", "http://127.0.0.1/replay/peer1.png"));
        until(() -> {
            // Polls the database for the peer's history row of type 8 until its content holds the
            // probed duration.
            ChatMessageMetaInfo row = SQLite.select().from(ChatMessageMetaInfo.class).where(ChatMessageMetaInfo_Table.peerId.eq(PEER))
                    .and(ChatMessageMetaInfo_Table.messageType.eq(8)).querySingle();
            return row != null && row.messageContent.contains("\"duration\":2000"); // probed by playing it
        });

        Activity history = mHost.start(new Intent(AppHost.app(), ChatMessageActivity.class)
                .putExtra(ChatMessageActivity.INTENT_EXTRA_PEER_ID, PEER), 1000);
        ListView list = history.findViewById(R.id.message_list_view);
        // The list has header views, so rows are taken from the wrapped adapter.
        android.widget.ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        View replay = null;
        // Builds each row's view and stops at the first one with a visible replay panel.
        for (int i = 0; i < adapter.getCount() && replay == null; i++) {
            View row = adapter.getView(i, null, list).findViewById(R.id.video_replay_panel);
            replay = row != null && row.getVisibility() == View.VISIBLE ? row : null;
        }
        replay.performClick();
        Activity player = mHost.run(500);
        assertTrue(player instanceof ChatMessageVideoReplayActivity);
        // Clicking the panel opens the replay player, with the replay URL as its extra.
        assertEquals("http://127.0.0.1/replay/peer1.mp4", player.getIntent().getStringExtra(ChatMessageVideoReplayActivity.REPLAY_URL));
    }
}
