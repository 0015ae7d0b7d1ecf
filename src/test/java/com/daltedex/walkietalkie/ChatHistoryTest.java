/*
 * Robolectric tests of the chat history screen: replaying voice and emoticon messages, video
 * replay, storing a pushed emoticon, opening the history from the chat panel, and the
 * group-invitation centre. setUp logs in and records Alice as a known user. Each test then writes
 * ChatMessageMetaInfo or GroupMetaInfo rows straight to the database and opens the screen through
 * AppHost. It drives the screen by tapping views found inside the list rows. Assertions read back
 * stored rows, started activities and services, toasts and notifications.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daltedex.andes.actionmanager.calllog.MissCallResponder;
import com.daltedex.andes.actionmanager.chatmessage.MessageContentPlayback;
import com.daltedex.andes.actionmanager.chatmessage.MessageContentSystemNotice;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.tempFeature.floatEmoji.MessageContentEmoticon;
import com.daltedex.andes.tempFeature.floatEmoji.TempEmojiUtil;
import com.daltedex.andes.ui.activity.calllog.GroupMessageCenterActivity;
import com.daltedex.andes.ui.activity.chatmessage.ChatMessageActivity;
import com.daltedex.andes.ui.activity.chatmessage.ChatMessageVideoReplayActivity;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Chat history with voice and emoticon replay, video replay, and the group-invitation centre. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatHistoryTest {
    /**
     * Built fresh in setUp; the tests start screens and let time pass through it.
     */
    private AppHost mHost;

    @Before
    public void setUp() {
        ProfileTest.login();
        mHost = new AppHost();
        // Alice's profile row supplies the display name that the system-notice text must contain.
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("alice", "Alice", null, null, 6);
    }

    /**
     * Saves a message in Alice's conversation, with Alice as both peer and sender, and returns it.
     * The timestamp is the key stored() finds it by later, so each test gives its messages
     * distinct timestamps.
     */
    static ChatMessageMetaInfo message(int type, String content, boolean unread, long timestamp) {
        ChatMessageMetaInfo message = new ChatMessageMetaInfo();
        message.peerId = "alice";
        message.senderId = "alice";
        message.messageType = type;
        message.messageContent = content;
        message.isUnread = unread;
        message.timestamp = timestamp;
        message.save();
        return message;
    }

    /**
     * Re-reads the row from the database by a linear scan, so assertions see the flag the app
     * saved, not the object the test holds. Returns null if no row has that timestamp.
     */
    private static ChatMessageMetaInfo stored(long timestamp) {
        for (ChatMessageMetaInfo m : SQLite.select().from(ChatMessageMetaInfo.class).queryList()) {
            if (m.timestamp == timestamp) {
                return m;
            }
        }
        return null;
    }

    /** The first shown view with this id in the history list's rows. */
    private static View inRows(Activity activity, int id) {
        // Only rows currently laid out as children are searched, so a row scrolled off screen is
        // not found.
        ListView list = activity.findViewById(R.id.message_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = find(list.getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first VISIBLE view with the id. It never descends into a
     * ViewGroup that is not VISIBLE, so a match inside a hidden parent is skipped.
     */
    private static View find(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity openHistory() {
        // The conversation partner is passed as the string extra peer_id.
        return mHost.start(new Intent(AppHost.app(), ChatMessageActivity.class).putExtra("peer_id", "alice"), 500);
    }

    @Test
    public void historyReplaysAVoiceMessageAndMarksRowsRead() throws IOException {
        // Writes 2000 * 16 = 32 000 zero bytes as the voice file that the playback message points
        // at.
        File audio = new File(AppHost.app().getFilesDir(), "voice.pcm");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[2000 * 16]);
        }
        // Type 0 carries the voice file and type 1 below a system notice; both start unread.
        message(0, new MessageContentPlayback(audio.getPath(), 2).toJsonString(), true, 1000);
        message(1, new MessageContentSystemNotice(4, "alice").toJsonString(), true, 2000);
        Activity history = openHistory();
        // The notice renders as the member-online string filled with Alice, the display name from
        // setUp.
        assertTrue(AppHost.texts(history).contains(history.getString(R.string.chat_system_notice_group_member_online, "Alice")));

        // Tapping the voice bubble starts playback.
        ChatsPageTest.tap(inRows(history, R.id.message_content_view));
        mHost.run(1200);
        // Playing a message marks its row read in the database.
        assertFalse(stored(1000).isUnread);
        // While playing, the row's progress bar has a positive width.
        assertTrue(inRows(history, R.id.playback_progress).getLayoutParams().width > 0);
        mHost.run(2500);
        // After a further 2.5 s of host time the bar is no longer visible, so playback has
        // finished.
        assertEquals(null, inRows(history, R.id.playback_progress));

        // Leaving the screen marks the system notice read, although it was never tapped.
        history.finish();
        mHost.run(300);
        assertFalse(stored(2000).isUnread);
    }

    @Test
    public void historyReplaysAnEmoticonMessage() {
        // Type 10 is the emoticon message, the type a received emoticon is stored with in the test
        // below.
        message(10, new MessageContentEmoticon("e1", "g1", "Wow", "local://wow.gif", 1).toJsonString(), true, 3000);
        Activity history = openHistory();

        // Clicking marks the message read at once, with no host run in between.
        inRows(history, R.id.emoticon_view).performClick();
        assertFalse(stored(3000).isUnread);
        Intent dialog = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("com.daltedex.andes.emoticon.EmoticonDialogActivity", dialog.getComponent().getClassName());
        assertEquals("wow.gif", dialog.getStringExtra("extra_emoticon_url"));
    }

    @Test
    public void videoReplayPlaysToTheEndAndNeedsAUrl() {
        String url = "http://127.0.0.1/replay/1.mp4";
        // Every data source reports 1000 ms of media with no preparation delay; rendering start is
        // signalled 100 ms in.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> info);
        info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        Intent intent = new Intent(AppHost.app(), ChatMessageVideoReplayActivity.class);
        // With a replay URL and an empty screen URL, 3 s of host time covers the 1000 ms video.
        // The screen then finishes and toasts the completion text.
        Activity replay = mHost.start(new Intent(intent).putExtra("replay_url", url).putExtra("screen_url", ""), 3000);
        assertTrue(replay.isFinishing());
        assertEquals(replay.getString(R.string.video_replay_complete), ShadowToast.getTextOfLatestToast());

        // Without replay_url the same screen finishes with the unknown-url toast.
        assertTrue(mHost.start(intent, 100).isFinishing());
        assertEquals("It is an unknown url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivedEmoticonIsStoredUnread() {
        // Feeds a push payload from Alice carrying the emoticon id, group and title.
        TempEmojiUtil.processEmojiPushMessage("alice", "{\"message\":{\"emoticon_id\":\"e1\",\"emoticon_group_id\":\"g1\",\"emoticon_title\":\"Wow\"}}");
        // setUp adds no messages, so the first row is the one the push created.
        ChatMessageMetaInfo row = SQLite.select().from(ChatMessageMetaInfo.class).queryList().get(0);
        assertEquals(10, row.messageType);
        assertTrue(row.isUnread);
        // Alice's unread counter counts it as exactly one message.
        assertEquals(1, MessageReminderManager.getUnreadMessageCount("alice"));
    }

    @Test
    public void chatPanelOpensTheHistoryWhenThereIsOne() {
        // The panel is started by class name with a PeerInfo of type 0 for alice.
        Intent panel = new Intent().setClassName(AppHost.app(), "com.daltedex.andes.ui.activity.ChatPanelActivity")
                .putExtra("peer_info", new PeerInfo(0, "alice"));
        ChatsPageTest.tap(mHost.start(panel, 500).findViewById(R.id.button_play_back));
        // With no messages yet, the play-back button only toasts the empty-history hint.
        assertEquals(AppHost.app().getString(R.string.chat_record_empty_hint), ShadowToast.getTextOfLatestToast());

        // Once any message exists, even a read one whose path names no file, the same button opens
        // the history.
        message(0, new MessageContentPlayback("none", 1).toJsonString(), false, 1000);
        ChatsPageTest.tap(mHost.top().findViewById(R.id.button_play_back));
        // run returns the top activity after the wait, here the history screen for alice.
        assertEquals(ChatMessageActivity.class, mHost.run(500).getClass());
        assertEquals("alice", mHost.top().getIntent().getStringExtra("peer_id"));
    }

    @Test
    public void groupInvitationsCanBeAnsweredOrDeclined() {
        // Saves groups g1 and g2 with alice as inviter, each with a call-log row of peer type 1
        // and status 6, so the centre lists two invitations.
        for (String id : new String[]{"g1", "g2"}) {
            GroupMetaInfo group = new GroupMetaInfo();
            group.groupId = id + PeerInfo.PEER_ID_SUFFIX_GROUP;
            group.inviterUserId = "alice";
            group.save();
            ChatsPageTest.callLog(group.groupId, 1, 6);
        }
        // A missed call in g1 posts a notification; opening the centre must clear it, which the
        // null lookup of id 701 checks.
        MissCallResponder.onMissCall(new PeerInfo(1, "g1" + PeerInfo.PEER_ID_SUFFIX_GROUP));
        Activity center = mHost.start(new Intent(AppHost.app(), GroupMessageCenterActivity.class), 500);
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(NotificationManager.class);
        assertEquals(null, shadowOf(notifications).getNotification(701));

        ListView list = center.findViewById(R.id.group_message_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are built straight from the adapter. Accepting the first row sends the group-call
        // join action to a service.
        ChatsPageTest.tap(list.getAdapter().getView(0, null, list).findViewById(R.id.action_accept));
        Intent join = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals("com.daltedex.andes.voip.action.GROUPCALL_JOIN", join.getAction());
        // Declining the second row sends the decline action.
        ChatsPageTest.tap(list.getAdapter().getView(1, null, list).findViewById(R.id.action_decline));
        assertEquals("com.daltedex.andes.voip.action.GROUPCALL_DECLINE", shadowOf(AppHost.app()).getNextStartedService().getAction());
    }
}
