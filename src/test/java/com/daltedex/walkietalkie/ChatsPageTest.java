/*
 * Robolectric tests of the Chats list inside TTabActivity. They check which screen each call-log
 * row opens and swipe-to-delete of a conversation. They also cover the offline banner, how
 * call-log status notices reach the database and the list, and how missed calls raise and clear
 * notifications and the badge. Each test logs in, seeds rows directly, opens the tab through
 * AppHost and acts through touches, adapter views or the app's singletons. Tests that talk to the
 * call service first rebind MainProcessUIResponder to it. The static GROUP, callLog and tap
 * helpers are also used by ChatHistoryTest.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.daltedex.andes.actionmanager.calllog.MissCallResponder;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.MainProcessUIResponder;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.ui.activity.calllog.GroupMessageCenterActivity;
import com.daltedex.andes.ui.activity.miscellany.BadNetworkHintActivity;
import com.daltedex.andes.ui.widgets.slidablelist.IScrollableListItem;
import com.daltedex.andes.voip.MicroCallService;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The Chats tab: its rows, deleting a conversation, the offline banner, call-log status and missed calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatsPageTest {
    /**
     * g1 followed by PeerInfo's group suffix, the group id form used by these tests and by
     * ChatHistoryTest.
     */
    static final String GROUP = "g1" + PeerInfo.PEER_ID_SUFFIX_GROUP;
    private AppHost mHost;

    @Before
    public void setUp() {
        ProfileTest.login();
        mHost = new AppHost();
    }

    /**
     * Saves a call-log row stamped with the current wall-clock time and returns it; peerType and
     * status are stored as given.
     */
    static CallLogMetaInfo callLog(String peerId, int peerType, int status) {
        CallLogMetaInfo info = new CallLogMetaInfo();
        info.peerId = peerId;
        info.peerType = peerType;
        info.callLogStatus = status;
        info.lastTalkTimestamp = System.currentTimeMillis();
        info.save();
        return info;
    }

    /**
     * Sends DOWN then UP at (1, 1) with the same down time, 50 ms apart, which exercises the
     * view's touch handling, unlike performClick. No looper is run, so posted effects wait for the
     * caller's next run.
     */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The app's singletons outlive Robolectric's app between tests: bind the main side to this test's call service. */
    private void bindMainToCallService() throws Exception {
        // Clears the private mRemoteService by reflection so that bindToMicroCallService binds
        // again for this test.
        Field remote = MainProcessUIResponder.class.getDeclaredField("mRemoteService");
        remote.setAccessible(true);
        remote.set(MainProcessUIResponder.getInst(), null);
        MainProcessUIResponder.getInst().bindToMicroCallService();
        // Gives the binding 100 ms of host time to complete before the test uses it.
        mHost.run(100);
    }

    private Activity openChats() {
        return mHost.start(new Intent(AppHost.app(), TTabActivity.class), 500);
    }

    /** The list's row for the peer, made by the list's own adapter. */
    private static View row(Activity tabs, String peerId) {
        ListView list = tabs.findViewById(R.id.call_log_list_view);
        ListAdapter adapter = list.getAdapter();
        // Starts after the header rows, whose items are not CallLogMetaInfo and would fail the
        // cast. getView gets no convertView, so the returned row is a fresh view, not the one on
        // screen.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            if (peerId.equals(((CallLogMetaInfo) adapter.getItem(i)).peerId)) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    private static Intent clickRow(Activity tabs, String peerId) {
        // Clicks base_view in that row and returns the next activity intent the app started, or
        // null if it started none.
        row(tabs, peerId).findViewById(R.id.base_view).performClick();
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    @Test
    public void rowsOpenThePeersScreen() {
        // The two users' rows differ in the last argument, 6 versus 9, and in echo's unread count;
        // the test shows they open different screens.
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("alice", "Alice", null, null, 6);
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("echo", "Echo", null, null, 9);
        callLog("alice", 0, 5);
        callLog("echo", 0, 5);
        // The group row uses peer type 2 and status 6.
        callLog(GROUP, 2, 6);
        // Echo starts with one unread message, which opening the profile must clear.
        MessageReminderManager.incUnreadCount("echo");
        Activity tabs = openChats();

        Intent chat = clickRow(tabs, "alice");
        assertEquals("com.daltedex.andes.ui.activity.ChatPanelActivity", chat.getComponent().getClassName());
        // PeerInfo is compared with equals, so both type 0 and id alice must match.
        assertEquals(new PeerInfo(0, "alice"), chat.getSerializableExtra("peer_info"));

        Intent stranger = clickRow(tabs, "echo");
        assertEquals("com.daltedex.andes.echoseeking.ui.StrangerProfileActivity", stranger.getComponent().getClassName());
        assertEquals("echo", stranger.getStringExtra("peer_id"));
        // The default of -1 would show if the role extra were absent.
        assertEquals(1, stranger.getIntExtra("echo_mate_role", -1));
        assertEquals(0, MessageReminderManager.getUnreadMessageCount("echo"));

        // A group row leads to the group-message centre instead of a chat panel.
        assertEquals(GroupMessageCenterActivity.class.getName(), clickRow(tabs, GROUP).getComponent().getClassName());
    }

    @Test
    public void deletingAConversationRemovesItsRows() {
        // Bob has a call-log row, a message and an unread count; deleting the conversation must
        // remove all three.
        callLog("bob", 0, 5);
        ChatMessageMetaInfo message = new ChatMessageMetaInfo();
        message.peerId = "bob";
        message.senderId = "bob";
        message.save();
        MessageReminderManager.incUnreadCount("bob");
        Activity tabs = openChats();

        ListView list = tabs.findViewById(R.id.call_log_list_view);
        // The first row after the headers; the swipe runs along its vertical centre.
        View item = list.getChildAt(list.getHeaderViewsCount());
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Swipes left from x = 600 to 200 in px. At xhdpi the 360dp screen is 720 px wide, so the
        // swipe starts near the right edge. Eight MOVEs go to 550, 500, …, 200, then UP at 200.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, y, 0));
        for (int x = 550; x >= 200; x -= 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, y, 0));
        // The row must report itself open before its delete frame is clicked.
        assertFalse(((IScrollableListItem) item).isItemClosed());
        item.findViewById(R.id.delete_view_frame).performClick();
        // Deleting asks for confirmation; the latest dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();

        assertNull(SQLite.select().from(CallLogMetaInfo.class).where(CallLogMetaInfo_Table.peerId.eq("bob")).querySingle());
        assertTrue(SQLite.select().from(ChatMessageMetaInfo.class).queryList().isEmpty());
        // Bob's reminder type falls to 0 once his unread count is gone.
        assertEquals(0, MessageReminderManager.getMessageReminderType("bob"));
        // Deletion also starts the call service with the action that clears played-back audio
        // files.
        Intent clear = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals("com.daltedex.andes.voip.action.MICROCALL_CLEAR_PLAYBACK_AUDIO_FILE", clear.getAction());
    }

    /** Waits for what the app does as it comes up: the engine comes online and says so, the page asks for the state
     *  (3 s after it came in), until a round passes with no new notice of the state. */
    private void onlineSettled() {
        // Each round records the online-state broadcast count, waits until the engine reports
        // online, then runs 3 s. The loop stops when a round leaves the count unchanged, or after
        // 10 rounds. seen starts at -1, so the first round always runs.
        for (long seen = -1, i = 0; seen != WebPagesTest.broadcasts(MicroCallUIResponder.ACTION_ONLINE_STATE_CHANGE) && i < 10; i++) {
            seen = WebPagesTest.broadcasts(MicroCallUIResponder.ACTION_ONLINE_STATE_CHANGE);
            VoiceEmoticonChatTest.until(mHost, () -> Boolean.TRUE.equals(EngineOnlineTest.online()));
            mHost.run(3000);
        }
    }

    @Test
    public void offlineBannerOpensNetworkHelp() {
        Activity tabs = openChats();
        View banner = tabs.findViewById(R.id.bad_network_hint);
        onlineSettled();
        // Once settled and online, the banner is hidden.
        assertEquals(View.GONE, banner.getVisibility());

        // Sends the online-state broadcast by its action string with is_online false.
        AppHost.app().sendBroadcast(new Intent("com.daltedex.andes.actionmanager.microcall.online_state_change").putExtra("is_online", false));
        // 1500 ms of host time lets the banner appear.
        mHost.run(1500);
        assertEquals(View.VISIBLE, banner.getVisibility());

        tap(banner);
        // Tapping the banner opens BadNetworkHintActivity, which run returns as the top activity
        // after 300 ms.
        assertEquals(BadNetworkHintActivity.class, mHost.run(300).getClass());

        // A broadcast with is_online true hides the banner again.
        AppHost.app().sendBroadcast(new Intent("com.daltedex.andes.actionmanager.microcall.online_state_change").putExtra("is_online", true));
        mHost.run(300);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void callLogStatusReachesTheChatsList() throws Exception {
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("carol", "Carol", null, null, 6);
        Activity tabs = openChats();
        // Rebinds after the tab is open and before any status notice is sent.
        bindMainToCallService();

        // Status 3 for user carol creates her call-log row with status 5, and the list shows the
        // talking text.
        StateDriver.getInst().getCallLogStatusChangeNotifier().notifyCallLogStatusChange(new PeerInfo(0, "carol"), 3);
        mHost.run(500);
        assertEquals(5, SQLite.select().from(CallLogMetaInfo.class).where(CallLogMetaInfo_Table.peerId.eq("carol")).querySingle().callLogStatus);
        assertTrue(AppHost.texts(tabs).contains(tabs.getString(R.string.call_log_item_status_talking)));

        // For a group peer, status 3 and then 5 leaves no call-log row; this is checked without
        // running the host.
        StateDriver.getInst().getCallLogStatusChangeNotifier().notifyCallLogStatusChange(new PeerInfo(1, GROUP), 3);
        StateDriver.getInst().getCallLogStatusChangeNotifier().notifyCallLogStatusChange(new PeerInfo(1, GROUP), 5);
        assertNull(SQLite.select().from(CallLogMetaInfo.class).where(CallLogMetaInfo_Table.peerId.eq(GROUP)).querySingle());
    }

    @Test
    public void missedCallsRaiseNotificationsUntilChatsIsSeen() {
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("dave", "Dave", null, null, 6);
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(NotificationManager.class);

        // One missed call from a user and one from the group raise notifications 700 and 701; the
        // content intent of 701 opens the group-message centre.
        MissCallResponder.onMissCall(new PeerInfo(0, "dave"));
        MissCallResponder.onMissCall(new PeerInfo(1, GROUP));
        assertNotNull(shadowOf(notifications).getNotification(700));
        assertEquals(GroupMessageCenterActivity.class.getName(), shadowOf(shadowOf(notifications).getNotification(701).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(2, MissCallResponder.getMissCallCount());
        // reduce keeps the last badge-count broadcast, which must carry 2, the missed-call count.
        assertEquals(2, shadowOf(AppHost.app()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get().getIntExtra("badge_count", -1));

        // Opening the tab clears both notifications and resets the count to 0.
        openChats();
        assertNull(shadowOf(notifications).getNotification(700));
        assertNull(shadowOf(notifications).getNotification(701));
        assertEquals(0, MissCallResponder.getMissCallCount());
    }

    @Test
    public void remoteMetaInfoChangeReloadsTheMainProcess() throws Exception {
        openChats();
        bindMainToCallService();
        // The group row is written to the database directly, so the manager does not know of it
        // yet.
        GroupMetaInfo group = new GroupMetaInfo();
        group.groupId = GROUP;
        group.groupName = "Hikers";
        group.save();
        assertFalse(GroupMetaInfoManager.getInst().existsAndesGroup(GROUP));

        // The meta-info-change action sent through the call service makes the main side reload,
        // after which the name Hikers is known.
        MicroCallService.startVoipService(AppHost.app(), "com.daltedex.andes.voip.action.NOTIFY_GROUP_META_INFO_CHANGE", null);
        mHost.run(300);
        assertEquals("Hikers", GroupMetaInfoManager.getInst().getGroupDisplayName(GROUP));
    }

    /** A call missed while the phone lies with its screen off is recorded, though the app was left on Chats. */
    @Test
    public void aCallMissedWithTheScreenOffIsRecorded() {
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("dave", "Dave", null, null, 6);
        openChats();
        // Before the missed call, stores 0 as the current page index and marks the device
        // non-interactive.
        com.daltedex.andes.utils.PrefUtil.setKey("current_page_index", 0);
        shadowOf(AppHost.app().getSystemService(android.os.PowerManager.class)).setIsInteractive(false);

        MissCallResponder.onMissCall(new PeerInfo(0, "dave"));
        // In that state the missed call is still counted.
        assertEquals(1, MissCallResponder.getMissCallCount());
    }
}
