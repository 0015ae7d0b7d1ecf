/*
 * Tests the live-room screens and the chat video replay by driving the app through AppHost against
 * the shadow network engine and LoopbackSipServer, which records every message sent to a room.
 * Each test signs in afresh via signIn, which clears the app's static instances, resets shadows,
 * verifies a phone, runs until the online broadcast, and sets how simulated media plays. tearDown
 * closes every screen. The helpers cover the rest: theirLive creates a room as another phone, and
 * watch opens it as audience and waits for a stream URL. until polls a condition by running the
 * host, sent lists a room's messages in order, and session fetches the engine's session.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.bibilive.control.BiBiLiveEngine;
import com.daltedex.andes.bibilive.control.BiBiLiveManager;
import com.daltedex.andes.bibilive.ui.LiveHallActivity;
import com.daltedex.andes.bibilive.ui.LiveRoomActivity;
import com.daltedex.andes.bibilive.ui.LiveSetupActivity;
import com.daltedex.andes.echoseeking.ui.StrangerProfileActivity;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.ui.activity.chatmessage.ChatMessageVideoReplayActivity;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.video.views.LivePanelControlButton;
import com.daltedex.andes.web.WebConstants;
import com.daltedex.andes.web.jshandlers.LiveVoteJSHandler;
import com.daltedex.andes.video.engine.VideoLiveSession;
import com.daltedex.andes.video.player.VideoPlayerState;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.streamer.RecordStreamer;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** Live rooms: the hall, my live show, the room as host and as audience; replaying a chat video. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Signed in again before each test; its screens are closed after each test.
     */
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        // myLiveRoomIsRestoredAtLogin verifies this same number a second time.
        mHost = signIn("13800001111");
    }

    /** Signs in with the code the backend sent by SMS, runs the app until the voip core is on line. */
    static AppHost signIn(String phone) throws Exception {
        // the app's singletons outlive a test under Robolectric: start these afresh
        for (Class<?> c : new Class<?>[] {BiBiLiveManager.class, BiBiLiveEngine.class, ToastUtil.class}) {
            // Only static fields whose type is the class itself or Toast are nulled, which drops
            // the held instances and leaves other statics alone.
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && (f.getType() == c || f.getType() == android.widget.Toast.class)) {
                    // Needed because the fields may be private.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ShadowNetEngine.reset(); // nor the stand-in servers'
        org.pjsip.pjsua2.ShadowTalkAudioJNI.reset();
        AppHost host = new AppHost();
        // The code is requested by SMS, then the code the shadow engine last issued for this phone
        // is submitted.
        NetEngine.getInst().requestVerifyCode(phone, "sms");
        NetEngine.getInst().verifyCode(phone, ShadowNetEngine.getLastVerifyCode(phone));
        // Polls at most 30 rounds of 200 ms, about 6 s. getBroadcastIntents keeps every broadcast
        // so far, so an earlier online broadcast also ends the loop. If the app never comes
        // online, no failure is raised here.
        for (int i = 0; i < 30 && !shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(it ->
                MicroCallUIResponder.ACTION_ONLINE_STATE_CHANGE.equals(it.getAction())
                        && it.getBooleanExtra(MicroCallUIResponder.ACTION_EXTRA_IS_ONLINE, false)); i++) {
            host.run(200);
        }
        host.run(500);
        // every stream the player is given starts rendering at once and lasts 2 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        return host;
    }

    @After
    public void tearDown() {
        leave(mHost);
    }

    /** Closes every screen, so that the app's singletons let go of this test's sessions. */
    static void leave(AppHost host) {
        // host.top() is re-read each pass, and the loop stops once there is no top screen or it is
        // already finishing. That way a screen that does not close cannot spin the loop.
        for (Activity top = host.top(); top != null && !top.isFinishing(); top = host.top()) {
            top.finish();
            host.run(300);
        }
    }

    /** A live room made by someone on another phone. */
    private static String theirLive(String name) {
        // A one-element array, so the lambda can hand its result out.
        String[] id = new String[1];
        // The room is created while signed in as another number, so it belongs to someone else.
        ShadowNetEngine.onOtherPhone("13900002222", () -> id[0] = NetEngine.getInst().createBiBiLive(name, "", "", 0, 0));
        return id[0];
    }

    private void until(java.util.function.BooleanSupplier done) {
        // At most 30 rounds of 200 ms. On timeout it returns quietly, so each caller asserts the
        // condition afterwards.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            mHost.run(200);
        }
    }

    private static List<String> sent(String room) {
        // Messages the loopback server received for the room, oldest first; the tests compare
        // whole JSON strings, so key order matters.
        return LoopbackSipServer.get().messagesTo(room);
    }

    private static VideoLiveSession session(String room) {
        return BiBiLiveEngine.getInstance().getLiveSession(room);
    }

    @Test
    public void hallListsLivesButMine() {
        // Stores my own room id under existing_live_room_id; the hall is expected to leave that
        // room out.
        PrefUtil.setKey("existing_live_room_id", NetEngine.getInst().createBiBiLive("Mine", "", "", 0, 0));
        String theirs = theirLive("Their show");
        Activity hall = mHost.start(new Intent(AppHost.app(), LiveHallActivity.class), 1000);
        assertTrue(AppHost.texts(hall).contains("Their show"));
        assertFalse(AppHost.texts(hall).contains("Mine"));

        ListView list = hall.findViewById(R.id.live_list);
        list.getChildAt(0).performClick();
        // run returns the screen now on top.
        Activity room = mHost.run(1000);
        assertTrue(room instanceof LiveRoomActivity);
        assertEquals(theirs, room.getIntent().getStringExtra(LiveRoomActivity.INTENT_EXTRA_LIVE_ROOM_ID));
        // Role 1 is also what watch passes when opening someone else's room.
        assertEquals(1, room.getIntent().getIntExtra(LiveRoomActivity.INTENT_EXTRA_LIVE_ROLE, 0));
    }

    @Test
    public void myLiveShowIsMadeContinuedAndDeleted() {
        Activity setup = mHost.start(new Intent(AppHost.app(), LiveSetupActivity.class), 500);
        setup.findViewById(R.id.start_live_button).performClick();
        mHost.run(500);
        // An empty name only shows the toast; the next line checks that no room was created on the
        // server.
        assertEquals(setup.getString(R.string.bibi_live_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, NetEngine.getInst().queryBiBiLiveList("MY", 0, 0).length);

        ((EditText) setup.findViewById(R.id.live_name_edittext)).setText("My show");
        setup.findViewById(R.id.start_live_button).performClick();
        Activity room = mHost.run(1000);
        // The id comes from prefs, and the opened room must carry that same id.
        String id = PrefUtil.getKeyString("existing_live_room_id", "");
        assertTrue(room instanceof LiveRoomActivity);
        assertEquals(id, room.getIntent().getStringExtra(LiveRoomActivity.INTENT_EXTRA_LIVE_ROOM_ID));
        assertEquals("My show", PrefUtil.getKeyString("existing_live_room_name", ""));
        room.finish();

        setup = mHost.start(new Intent(AppHost.app(), LiveSetupActivity.class), 500);
        // Reopening setup prefills the stored room name.
        assertEquals("My show", ((EditText) setup.findViewById(R.id.live_name_edittext)).getText().toString());
        ((EditText) setup.findViewById(R.id.live_name_edittext)).setText("Evening show");
        setup.findViewById(R.id.continue_live_show_button).performClick();
        room = mHost.run(1000);
        assertTrue(room instanceof LiveRoomActivity);
        // Continuing renames the room on the server as well.
        assertEquals("Evening show", NetEngine.getInst().queryBiBiLiveList("MY", 0, 0)[0].liveName);
        room.finish();

        setup = mHost.start(new Intent(AppHost.app(), LiveSetupActivity.class), 500);
        setup.findViewById(R.id.delete_live_show_button).performClick();
        mHost.run(500);
        // Deleting closes setup, clears the stored id and removes the room from the server.
        assertTrue(setup.isFinishing());
        assertEquals("", PrefUtil.getKeyString("existing_live_room_id", ""));
        assertEquals(0, NetEngine.getInst().queryBiBiLiveList("MY", 0, 0).length);
    }

    @Test
    public void continuingALiveShowTheServerNoLongerHasOpensNoRoom() {
        Activity setup = openSetupOnAShowTheServerNoLongerHas();
        ((EditText) setup.findViewById(R.id.live_name_edittext)).setText("Evening show");
        setup.findViewById(R.id.continue_live_show_button).performClick();
        // The setup screen is still on top, so no room opened, and the stored name keeps its old
        // value.
        assertEquals(setup, mHost.run(1000));
        assertFalse(setup.isFinishing());
        assertEquals("My show", PrefUtil.getKeyString("existing_live_room_name", ""));
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheShowAndTheScreen() {
        Activity setup = openSetupOnAShowTheServerNoLongerHas();
        String id = PrefUtil.getKeyString("existing_live_room_id", "");
        setup.findViewById(R.id.delete_live_show_button).performClick();
        mHost.run(1000);
        assertFalse(setup.isFinishing());
        // The refused delete leaves the stored room id in place.
        assertEquals(id, PrefUtil.getKeyString("existing_live_room_id", ""));
    }

    /** Stores a live show of mine that the server has since dropped, and opens the setup screen on it. */
    private Activity openSetupOnAShowTheServerNoLongerHas() {
        String id = NetEngine.getInst().createBiBiLive("My show", "", "", 0, 0);
        PrefUtil.setKey("existing_live_room_id", id);
        PrefUtil.setKey("existing_live_room_name", "My show");
        // The server marks the room inactive while prefs still point at it.
        NetEngine.getInst().updateLiveStatus(id, "inactive");
        return mHost.start(new Intent(AppHost.app(), LiveSetupActivity.class), 500);
    }

    @Test
    public void hostStreamsSeesTheAudienceAndStopsOnConfirmedBack() {
        String id = NetEngine.getInst().createBiBiLive("My show", "", "", 0, 0);
        Activity room = mHost.start(new Intent(AppHost.app(), LiveRoomActivity.class)
                .putExtra(LiveRoomActivity.INTENT_EXTRA_LIVE_ROOM_ID, id), 500);
        until(() -> session(id).getSessionState() == VideoLiveSession.State.RECORDING);
        // The first message to the room is the record request.
        assertEquals("{\"operate\":\"live-record-apply\",\"room_id\":\"" + id + "\"}", sent(id).get(0));
        // the live server's answer (from <room>@live.voip.example) gives the push url; the pusher connects to it
        assertEquals("rtmp://127.0.0.1/live/" + id, session(id).getUrl());
        assertEquals(VideoLiveSession.State.RECORDING, session(id).getSessionState());
        until(() -> sent(id).size() > 1);
        // The status message puts room_id before operate, unlike the request above.
        assertEquals("{\"room_id\":\"" + id + "\",\"operate\":\"live-record-status\",\"status\":\"START\"}", sent(id).get(1));

        // The join and the comment come from one user id, so an audience count of 1 is expected.
        LoopbackSipServer.get().liveJoin(id, "u100099");
        LoopbackSipServer.get().liveComment(id, "u100099", "Ann", "Hi", 0);
        until(() -> session(id).getAudienceCount() == 1);
        assertEquals(1, session(id).getAudienceCount());

        room.onBackPressed();
        mHost.run(300);
        // Back alone does not close the host's room; a dialog asks first.
        assertFalse(room.isFinishing());
        // Its negative button confirms the stop, after which the last message carries status STOP.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeBtn).performClick();
        mHost.run(500);
        assertTrue(room.isFinishing());
        assertTrue(sent(id).get(sent(id).size() - 1).contains("\"status\":\"STOP\""));
    }

    @Test
    public void audienceWatchesLikesAndComments() throws Exception {
        String id = theirLive("Their show");
        Activity room = watch(id);
        // Watching starts with a live-join message.
        assertEquals("{\"operate\":\"live-join\",\"room_id\":\"" + id + "\"}", sent(id).get(0));
        // The session waits in PLAY_READY until the play button moves it to PLAYING.
        assertEquals(VideoLiveSession.State.PLAY_READY, session(id).getSessionState());
        room.findViewById(R.id.start_play_button).performClick();
        mHost.run(500);
        assertEquals(VideoLiveSession.State.PLAYING, session(id).getSessionState());

        // two hearts within a second go out as one like of 2
        room.findViewById(R.id.upvote_heart_icon).performClick();
        room.findViewById(R.id.upvote_heart_icon).performClick();
        room.findViewById(R.id.upvote_heart_icon).performClick();
        Thread.sleep(1000); // the app times the batch by the wall clock
        String like = "{\"operate\":\"live-like\",\"room_id\":\"" + id + "\",\"count\":";
        until(() -> sent(id).contains(like + "2}"));
        // Three clicks are expected to yield one like of 1 and one like of 2.
        assertTrue(sent(id).contains(like + "1}"));
        assertTrue(sent(id).contains(like + "2}"));

        View bar = room.findViewById(R.id.live_comment_edit_bar);
        bar.findViewById(R.id.send_comment_button).performClick();
        // A blank comment only shows this toast.
        assertEquals(room.getString(R.string.bibi_live_comment_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) bar.findViewById(R.id.comment_edit_text)).setText("Nice view");
        bar.findViewById(R.id.send_comment_button).performClick();
        mHost.run(300);
        assertTrue(AppHost.texts(room).contains("Nice view"));
        until(() -> sent(id).get(sent(id).size() - 1).contains("live-comment"));
        // The comment goes out Base64-encoded; trim drops the trailing newline that Base64.DEFAULT
        // adds.
        assertTrue(sent(id).get(sent(id).size() - 1).contains(Base64.encodeToString("Nice view".getBytes(), Base64.DEFAULT).trim()));

        LoopbackSipServer.get().liveComment(id, "u100099", "Ann", "Hello there", 3);
        until(() -> AppHost.texts(room).contains("Hello there"));
        assertTrue(AppHost.texts(room).contains("Hello there"));
        assertEquals(1, java.util.Collections.frequency(AppHost.texts(room), "Nice view")); // my own comment is not shown twice

        room.finish();
        mHost.run(300);
        // Closing the room makes live-quit the last message.
        until(() -> sent(id).get(sent(id).size() - 1).contains("live-quit"));
        assertTrue(sent(id).get(sent(id).size() - 1).contains("live-quit"));
    }

    /** A push the streamer cannot start (nowhere to push to) is reported to its status listener as a failed connect. */
    @Test
    public void aPushThatCannotStartIsReportedAsAFailedConnect() {
        KSYStreamerConfig config = new KSYStreamerConfig.Builder().build();
        // An empty URL leaves the streamer nowhere to push to.
        config.setUrl("");
        RecordStreamer streamer = new RecordStreamer(new CameraSharedData(), config);
        // A thread-safe list, so statuses added from any thread can be read here.
        List<Integer> status = new java.util.concurrent.CopyOnWriteArrayList<>();
        streamer.setStatusListener((what, arg1, arg2, msg) -> status.add(what));
        streamer.startStreaming();
        streamer.stopStreaming();
        streamer.release();
        // KSYVIDEO_CONNECT_FAILED must appear among the reported statuses.
        assertTrue(status.contains(RecorderConstants.KSYVIDEO_CONNECT_FAILED));
    }

    /** Their room, watched from here. */
    private Activity watch(String id) {
        // The stream is marked started before the screen opens, so the session can obtain a URL.
        LoopbackSipServer.get().liveStream(id, "START");
        Activity room = mHost.start(new Intent(AppHost.app(), LiveRoomActivity.class)
                .putExtra(LiveRoomActivity.INTENT_EXTRA_LIVE_ROOM_ID, id).putExtra(LiveRoomActivity.INTENT_EXTRA_LIVE_ROLE, 1), 500);
        // Waits for the URL rather than for a state, since the tests then check PLAY_READY or
        // press play themselves.
        until(() -> session(id).getUrl() != null);
        return room;
    }

    /** The first view of the type (holding the text, unless null) in the view. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth-first, checking the view before its children. hasText searches a whole
        // subtree, so a view matches when it or any view inside it shows the text.
        if (type.isInstance(view) && (text == null || hasText(view, text))) {
            return type.cast(view);
        }
        // The instanceof test in the condition makes a leaf view end the search with no children
        // visited.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        view.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    @Test
    public void theHostsPauseAndStopReachTheAudience() {
        String id = theirLive("Their show");
        Activity room = watch(id);
        room.findViewById(R.id.start_play_button).performClick();
        until(() -> session(id).getSessionState() == VideoLiveSession.State.PLAYING);
        // The host's PAUSE reaches the player as VideoPlayerState.PAUSE.
        LoopbackSipServer.get().liveStream(id, "PAUSE");
        until(() -> session(id).getPlayerState() == VideoPlayerState.PAUSE);
        assertEquals(VideoPlayerState.PAUSE, session(id).getPlayerState());
        // STOP returns the whole session to IDLE.
        LoopbackSipServer.get().liveStream(id, "STOP");
        until(() -> session(id).getSessionState() == VideoLiveSession.State.IDLE);
        assertEquals(VideoLiveSession.State.IDLE, session(id).getSessionState());
    }

    @Test
    public void landscapeButtonFillsTheScreenWithTheVideoAndBackReturns() {
        Activity room = watch(theirLive("Their show"));
        View video = room.findViewById(R.id.video_root_view);
        // Finds the first LivePanelControlButton in the top bar that holds the text "q".
        find(room.findViewById(R.id.top_bar), LivePanelControlButton.class, "q").performClick();
        mHost.run(300);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.getRequestedOrientation());
        assertEquals(View.GONE, room.findViewById(R.id.bibi_live_sliding_tab_view).getVisibility());
        // The video is stretched to full height while the tabs are hidden.
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);

        // In landscape, back restores portrait instead of leaving the room.
        room.onBackPressed();
        mHost.run(300);
        assertFalse(room.isFinishing());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, room.getRequestedOrientation());
        assertEquals(View.VISIBLE, room.findViewById(R.id.live_comment_edit_bar).getVisibility());
        // The video returns to the portrait panel height.
        assertEquals(room.getResources().getDimensionPixelSize(R.dimen.bibi_live_portrait_live_panel_height), video.getHeight());
    }

    @Test
    public void aRoomWeAreNotInIsLeftAgain() {
        String id = theirLive("Their show");
        // A comment arrives for a room this phone never opened.
        LoopbackSipServer.get().liveComment(id, "u100099", "Ann", "Anyone here?", 0);
        until(() -> sent(id).size() >= 2);
        // The app answers the comment with live-quit, then a record-status STOP for that room.
        assertEquals("{\"operate\":\"live-quit\",\"room_id\":\"" + id + "\"}", sent(id).get(0));
        assertEquals("{\"operate\":\"live-record-status\",\"room_id\":\"" + id + "\",\"status\":\"STOP\"}", sent(id).get(1));
    }

    @Test
    public void voteTabLoadsTheRoomsVotePage() {
        String id = theirLive("Their show");
        Activity room = watch(id);
        ((android.support.v4.view.ViewPager) room.findViewById(R.id.sliding_view_pager)).setCurrentItem(1);
        mHost.run(300);
        WebView web = find(room.findViewById(R.id.vote_web_view), WebView.class, null);
        // The vote page URL carries the room id as live_id.
        assertEquals("http://live.example/vote.html?live_id=" + id, shadowOf(web).getLastLoadedUrl());
        // The page's script reaches the app through an interface named AndesJSHandler.
        assertTrue(shadowOf(web).getJavascriptInterface("AndesJSHandler") instanceof LiveVoteJSHandler);
    }

    @Test
    public void audienceTabListsWhoWatchesAndOpensAStrangersProfile() {
        String id = theirLive("Their show");
        String[] ann = new String[1];
        // The other phone sets a profile, then finds its own user id by phone search.
        ShadowNetEngine.onOtherPhone("13900003333", () -> {
            NetEngine.getInst().pushTalkUserInfo("Ann", "female", "");
            ann[0] = NetEngine.getInst().pushTalkSearch("13900003333", "phone")[0].userId;
        });
        // Ann joins before this phone starts watching.
        LoopbackSipServer.get().liveJoin(id, ann[0]);
        Activity room = watch(id);
        ((android.support.v4.view.ViewPager) room.findViewById(R.id.sliding_view_pager)).setCurrentItem(2, false);
        until(() -> AppHost.texts(room).contains("Ann"));
        assertTrue(AppHost.texts(room).contains(room.getString(R.string.andes_phonenumber_owner)));

        android.view.ViewGroup list = room.findViewById(R.id.audience_list);
        // Clicks every row that holds "Ann".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), "Ann")) {
                list.getChildAt(i).performClick();
            }
        }
        mHost.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's left button opens the stranger's profile for Ann's id.
        dialog.findViewById(R.id.left_button).performClick();
        Activity profile = mHost.run(500);
        assertTrue(profile instanceof StrangerProfileActivity);
        assertEquals(ann[0], profile.getIntent().getStringExtra("peer_id"));
    }

    @Test
    public void shareSendsAnInviteToTheRoom() {
        String id = theirLive("Their show");
        Activity room = watch(id);
        find(room.findViewById(R.id.top_bar), LivePanelControlButton.class, "v").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // copy
        String link = WebConstants.SHARE_INVITE_BIBI_LIVE_URL;
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        until(() -> clipboard.hasPrimaryClip());
        // Removes everything up to and including the invite link, leaving only the code.
        // Pattern.quote makes the link match literally, so "…<link>abc" becomes "abc".
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString().replaceAll(".*" + java.util.regex.Pattern.quote(link), "");
        // Resolving the code on the server leads back to this room.
        assertEquals(id, NetEngine.getInst().pushTalkQueryCode(code).liveId);
    }

    @Test
    public void myLiveRoomIsRestoredAtLogin() {
        // An older inactive room and a newer active room exist; signing in again must restore only
        // the active one.
        NetEngine.getInst().updateLiveStatus(NetEngine.getInst().createBiBiLive("Old show", "", "", 0, 0), "inactive");
        String id = NetEngine.getInst().createBiBiLive("My show", "", "", 0, 0);
        NetEngine.getInst().requestVerifyCode("13800001111", "sms");
        NetEngine.getInst().verifyCode("13800001111", ShadowNetEngine.getLastVerifyCode("13800001111"));
        // Waits until the login has stored a room id.
        until(() -> !PrefUtil.getKeyString("existing_live_room_id", "").isEmpty());
        assertEquals(id, PrefUtil.getKeyString("existing_live_room_id", ""));
        assertEquals("My show", PrefUtil.getKeyString("existing_live_room_name", ""));
    }

    /** The next user on the phone, who has no room, is not offered the room of the one who signed out. */
    @Test
    public void signingOutTakesMyRoomAlong() {
        Activity setup = mHost.start(new Intent(AppHost.app(), LiveSetupActivity.class), 500);
        ((EditText) setup.findViewById(R.id.live_name_edittext)).setText("Harbour lights");
        setup.findViewById(R.id.start_live_button).performClick();
        // Finishes the room that starting the show opened.
        mHost.run(1000).finish();
        // Signs out from the main tab screen.
        EngineOnlineTest.signOut(mHost, mHost.start(new Intent(AppHost.app(), TTabActivity.class), 1000));

        // A different number that has no room.
        VoiceEmoticonChatTest.signIn("13800002323");
        mHost.run(1000);
        setup = mHost.start(new Intent(AppHost.app(), LiveSetupActivity.class), 500);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.start_live_button).getVisibility());
        // With no room stored, setup offers Start but not Continue.
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.continue_live_show_button).getVisibility());
        assertEquals("", ((EditText) setup.findViewById(R.id.live_name_edittext)).getText().toString());
    }

    @Test
    public void chatVideoReplaysToTheEnd() {
        Activity replay = mHost.start(new Intent(AppHost.app(), ChatMessageVideoReplayActivity.class)
                .putExtra(ChatMessageVideoReplayActivity.REPLAY_URL, "http://127.0.0.1/replay/1.mp4"), 500);
        assertFalse(replay.isFinishing());
        // 2500 ms is past the 2000 ms the media provider from signIn gives each stream, so
        // playback completes.
        mHost.run(2500);
        assertTrue(replay.isFinishing());
        assertEquals(replay.getString(R.string.video_replay_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatVideoReplayPlaysTheUrlOfANewIntent() {
        List<DataSource> played = new java.util.ArrayList<>();
        // Replaces the provider to record every source requested; no rendering-start event is
        // scheduled here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        Intent intent = new Intent(AppHost.app(), ChatMessageVideoReplayActivity.class);
        // Built directly instead of through mHost.start, so the test drives its lifecycle itself.
        ActivityController<ChatMessageVideoReplayActivity> replay = Robolectric.buildActivity(ChatMessageVideoReplayActivity.class,
                new Intent(intent).putExtra(ChatMessageVideoReplayActivity.REPLAY_URL, "http://127.0.0.1/replay/1.mp4")).setup();
        mHost.run(300);
        // The new intent arrives between pause and resume, as it would for a screen already
        // running.
        replay.pause().newIntent(new Intent(intent).putExtra(ChatMessageVideoReplayActivity.REPLAY_URL, "http://127.0.0.1/replay/2.mp4")).resume();
        mHost.run(300);
        // The most recently played source must be the URL from the new intent.
        assertEquals(DataSource.toDataSource("http://127.0.0.1/replay/2.mp4"), played.get(played.size() - 1));
        // Torn down here because mHost did not start it.
        replay.pause().stop().destroy();
    }

    /** The player's error code 3 means the picture is showing: no failure is reported. */
    @Test
    public void chatVideoReplayTakesCode3AsPlaying() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            // Schedules player error code 3 at 1 ms of playback.
            info.scheduleErrorAtOffset(1, 3, 0);
            return info;
        });
        mHost.start(new Intent(AppHost.app(), ChatMessageVideoReplayActivity.class)
                .putExtra(ChatMessageVideoReplayActivity.REPLAY_URL, "http://127.0.0.1/replay/1.mp4"), 1000);
        // No dialog appears, since no failure is reported for code 3.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
