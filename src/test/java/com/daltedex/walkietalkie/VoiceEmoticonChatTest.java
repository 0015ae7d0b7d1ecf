/*
 * Runs the app under Robolectric and signs a user in through NetEngine, reading the SMS code back
 * from ShadowNetEngine. Each scenario then drives real screens (chat panel, message history,
 * stranger profile) or injects SIP messages through LoopbackSipServer. It checks the outcome in
 * the chat-message rows stored for PEER, in what the server received, or in emoticon listener
 * callbacks. Sending and receiving run on app threads, so tests poll a condition with until
 * instead of relying on a fixed delay. The static signIn, login and until are also used by
 * VoiceEmoticonDownloadTest.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.emoticon.EmoticonDialogActivity;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.activity.chatmessage.ChatMessageActivity;
import com.daltedex.andes.ui.widgets.emojiboard.AbsEmojiView;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.utils.PushMessageUtil;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Voice emoticons in a conversation: send from the emoji board, receive, replay. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEmoticonChatTest {
    /**
     * The conversation partner in every test; rows() filters on this id, so messages from any
     * other sender, such as u100098, are never counted.
     */
    private static final String PEER = "u100099";

    /** Signs in with the code the backend sent by SMS. */
    static void signIn(String phone) {
        // The code is read back from ShadowNetEngine only after it has been requested for the same
        // phone, so these two calls must stay in this order.
        NetEngine.getInst().requestVerifyCode(phone, "sms");
        NetEngine.getInst().verifyCode(phone, ShadowNetEngine.getLastVerifyCode(phone));
    }

    /** Signs in and runs the app until the voip core is on line. */
    static AppHost login(String phone) {
        AppHost host = new AppHost();
        signIn(phone);
        // Scans every broadcast sent so far, so an online broadcast from earlier in the run also
        // counts; an intent without the online extra reads as false and does not.
        until(host, () -> shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(i ->
                MicroCallUIResponder.ACTION_ONLINE_STATE_CHANGE.equals(i.getAction())
                        && i.getBooleanExtra(MicroCallUIResponder.ACTION_EXTRA_IS_ONLINE, false)));
        // Gives the app another 500 ms of run time after it is on line, before the host is handed
        // to the test.
        host.run(500);
        return host;
    }

    /**
     * Every test in this class signs in with the same phone number.
     */
    private static AppHost login() {
        return login("13800009999");
    }

    /**
     * Waits in two phases: first up to 30 steps of 200 ms of app time (at most 6 s), then up to 20
     * s of wall-clock time, checking every 50 ms and running pending app work with run(0). It
     * returns silently on timeout, so the caller's following assertion is what reports the
     * failure.
     */
    static void until(AppHost host, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            host.run(200);
        }
        long end = System.currentTimeMillis() + 20000; // on a busy machine the app's threads take longer
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of discarding it; the wait loop carries on
                // until done or the deadline.
                Thread.currentThread().interrupt();
            }
            host.run(0);
        }
    }

    /**
     * Queries the database again on each call, so it reflects what is stored at that moment; tests
     * call it inside until conditions for that reason.
     */
    private static List<ChatMessageMetaInfo> rows() {
        return SQLite.select().from(ChatMessageMetaInfo.class).where(ChatMessageMetaInfo_Table.peerId.eq(PEER)).queryList();
    }

    /** The cell of the emoji board that holds the emoji. */
    private static View emoji(View view, String id) throws Exception {
        // Searches depth first; a matching cell is recognised by the id in its private mData
        // field, which is read by reflection. It returns null when no cell matches, so a caller's
        // performClick would then fail with a NullPointerException.
        if (view instanceof AbsEmojiView) {
            java.lang.reflect.Field data = AbsEmojiView.class.getDeclaredField("mData");
            data.setAccessible(true);
            return id.equals(((EmojiData) data.get(view)).id) ? view : null;
        }
        // The instanceof test is part of the loop condition, so a view that is neither an emoji
        // cell nor a group ends the search at once and returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = emoji(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Covers sending from the chat panel's emoji board: an ordinary emoji must reach the SIP
     * server and be stored, and a 3D one must be stored with its local URL and duration.
     */
    @Test
    public void emojiFromTheBoardPlaysIsSentAndSaved() throws Exception {
        AppHost host = login();
        Activity panel = host.start(new Intent(AppHost.app(), ChatPanelActivity.class)
                .putExtra(ChatPanelActivity.INTENT_EXTRA_PEER_INFO, new PeerInfo(0, PEER)), 1500);
        View button = panel.findViewById(R.id.button_voice_emotion);
        // Down and up share the time stamp t and the point (1,1), so the button gets a tap of zero
        // length.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        host.run(500);

        emoji(panel.getWindow().getDecorView(), "feiwen").performClick();
        // The expected text is built with the same helper and the app's own label string, so the
        // check does not depend on the push format.
        String sent = PushMessageUtil.getEmojiPushContent("default", "feiwen", panel.getString(R.string.emoji_feiwen));
        until(host, () -> rows().size() > 0 && LoopbackSipServer.get().messagesTo(PEER).contains(sent)); // sent off the main thread
        assertTrue(LoopbackSipServer.get().messagesTo(PEER).contains(sent));
        // Exactly one row shows the emoji was stored once and not duplicated.
        assertEquals(1, rows().size());

        // a 3D emoticon to someone not on the line: it plays here, goes as a message and is kept
        emoji(panel.getWindow().getDecorView(), "3d-hello").performClick();
        until(host, () -> rows().size() > 1);
        assertEquals(2, rows().size());
        // The second stored row is taken to be the 3D emoticon sent just now.
        assertEquals("local://3d-hello", rows().get(1).emoticonUrl);
        assertEquals(1, new org.json.JSONObject(rows().get(1).messageContent).getLong("duration")); // its short tone, in seconds
    }

    /**
     * Covers receiving with no chat screen open: the emoji is stored as unread and counted by
     * MessageReminderManager; after blacklisting, the sender's rows disappear.
     */
    @Test
    public void emojiReceivedWhileNotTalkingIsSavedUnread() {
        AppHost host = login();
        LoopbackSipServer.get().peerMessage(PEER, "text/plain", PushMessageUtil.getEmojiPushContent("default", "haha", "Haha"));
        until(host, () -> rows().size() > 0);
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).isUnread);
        assertEquals(1, MessageReminderManager.getUnreadMessageCount(PEER));

        // from a black-listed sender it is dropped (and what was kept from him is cleared)
        BlackListManager.getInst().addBlackList(PEER);
        LoopbackSipServer.get().peerMessage(PEER, "text/plain", PushMessageUtil.getEmojiPushContent("default", "haha", "Haha"));
        // The wait ends only when the count is back to zero, so the earlier row must be cleared
        // and not merely left unchanged.
        until(host, () -> rows().isEmpty());
        assertTrue(rows().isEmpty());
    }

    /**
     * Covers replay from history: tapping a stored 3D emoticon starts EmoticonDialogActivity with
     * its id and marks the row read.
     */
    @Test
    public void emoticonFromHistoryReplaysAndIsMarkedRead() throws Exception {
        AppHost host = login();
        LoopbackSipServer.get().peerMessage(PEER, "text/plain", PushMessageUtil.getEmojiPushContent("3d", "3d-hello", "Hello"));
        until(host, () -> rows().size() > 0);
        assertEquals("local://3d-hello", rows().get(0).emoticonUrl);

        Activity history = host.start(new Intent(AppHost.app(), ChatMessageActivity.class)
                .putExtra(ChatMessageActivity.INTENT_EXTRA_PEER_ID, PEER), 1000);
        ListView list = history.findViewById(R.id.message_list_view);
        // The list view wraps its adapter because of header views, so the row is built from the
        // wrapped adapter at position 0 instead of waiting for layout.
        View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
        row.findViewById(R.id.emoticon_view).performClick();
        // peek leaves the started intent in the queue, so the dialog can still come up when the
        // host runs.
        Intent replay = shadowOf(AppHost.app()).peekNextStartedActivity();
        assertEquals("3d-hello", replay.getStringExtra(EmoticonDialogActivity.EXTRA_EMOTICON_URL));
        // Checked right after the click and before the host runs, so marking the message read must
        // happen within the click itself.
        assertFalse(rows().get(0).isUnread);
        host.run(0); // the dialog plays the animation, then closes itself
        // Waits until the dialog has closed and history is the top activity again.
        until(host, () -> host.top() == history);
        assertTrue(host.top() == history);
    }

    /**
     * A 3D emoticon from a blacklisted sender must never reach the listener, while the same
     * emoticon from another sender does.
     */
    @Test
    public void aBlackListedSendersEmoticonIsNotShown() {
        AppHost host = login();
        List<String> shownFrom = new java.util.ArrayList<>();
        // Records the sender of each 3D emoticon the manager reports.
        com.daltedex.andes.emoticon.EmoticonManager.getInst().register3DEmoticonListener((sender, url) -> shownFrom.add(sender));
        // The blacklisted peer also has a stored profile, so the drop cannot be caused by the
        // sender being unknown.
        com.daltedex.andes.actionmanager.contact.UserMetaInfoManager.getInst().addUserMetaInfoToDatabase(PEER, "Bob", null, null, 6);
        BlackListManager.getInst().addBlackList(PEER);
        LoopbackSipServer.get().peerMessage(PEER, "text/plain", PushMessageUtil.getEmojiPushContent("3d", "3d-hello", "Hello"));
        // A second sender who is not blacklisted, so the test has an event to wait for.
        LoopbackSipServer.get().peerMessage("u100098", "text/plain", PushMessageUtil.getEmojiPushContent("3d", "3d-hello", "Hello"));
        until(host, () -> shownFrom.contains("u100098"));
        // Runs another 500 ms after the expected arrival, so a late emoticon from PEER would also
        // be recorded before the check.
        host.run(500);
        // A single-element list proves that only u100098 was shown, and only once.
        assertEquals(java.util.Collections.singletonList("u100098"), shownFrom);
    }

    /** The emoji tab saved last time is past the tabs there are now (its pack was deleted): a stranger's profile still sends my custom emoticon. */
    @Test
    public void aSavedTabPastTheLastStillSendsACustomEmoji() throws Exception {
        AppHost host = login();
        // Fills in the user's own nickname, gender and constellation before the stranger profile
        // is opened.
        com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager me = com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager.getInst();
        me.setNickname("Me");
        me.setGender("male");
        me.setConstellation("leo");
        com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager.getInst().getCustomEmojiManager()
                .saveEmotionByte(new byte[4096], "mine");
        // Saves page index 4 as the last selected tab, while the custom tab below is child 3 of
        // the tab bar.
        com.daltedex.andes.utils.PrefUtil.setKey("emoji_last_select_page", 4);
        Activity profile = host.start(new Intent(AppHost.app(), com.daltedex.andes.echoseeking.ui.StrangerProfileActivity.class)
                .putExtra("peer_id", PEER).putExtra("nick_name", "Ann"), 1000);
        EchoSeekingTest.tap(profile.findViewById(R.id.voice_emotion_button));
        host.run(300);
        ((ViewGroup) profile.findViewById(R.id.tab_emoji)).getChildAt(3).performClick(); // the custom tab
        host.run(300);
        emoji(profile.getWindow().getDecorView(), "mine").performClick();
        // The custom emoticon counts as sent once a row for PEER is stored.
        until(host, () -> rows().size() > 0);
        assertEquals(1, rows().size());
    }
}
