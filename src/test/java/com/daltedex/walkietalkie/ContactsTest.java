/*
 * Robolectric tests of address-book friends, each starting from signIn: it builds a fresh host and
 * installs a fake address book. The book holds one number that belongs to a signed-up user and one
 * that does not. signIn then logs in as a third number and waits for the login-time sync. The
 * tests read what the sync stored in the DBFlow UserMetaInfo table, then drive the Contacts tab,
 * the new-friends screen and the blacklist screen, checking the chat intents they start. mBook and
 * mBob carry the shared setup into every test.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.ContactSynchronizer;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo_Table;
import com.daltedex.andes.net.Backend;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.activity.addfriends.NewFriendsActivity;
import com.daltedex.andes.ui.activity.setting.BlackListMemberActivity;
import com.daltedex.andes.ui.widgets.SearchPhoneNumberEditText;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.utils.PrefUtil;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Friends from the address book: sync, the Contacts tab and its search, new friends, the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Fake address book for the current test; a test can add entries to it and then trigger a
     * resync.
     */
    private HostContacts mBook;
    /**
     * User id the backend gave the signed-up contact; the sync, search, chat and blacklist checks
     * all compare against it.
     */
    private String mBob;

    @Before
    public void signIn() {
        new AppHost();
        mBook = HostContacts.install();
        // Signing up before login means the number is already a user when the login-time sync asks
        // the backend, so it is stored as a friend.
        mBob = Backend.signUp("13800000002", "Bob");
        // Stored with spaces, while the row lookups use "+8613800000002", so the sync must strip
        // the formatting and add the country code before saving.
        mBook.add("Bob Li", "138 0000 0002");
        // This number never signs up, so the sync must not store it.
        mBook.add("Carol", "13800000003");
        Backend.login("13800000001");
        // Lets the sync started by login finish before any test reads the database.
        HostContacts.idle(2000);
    }

    /**
     * Reads the one stored contact whose phone number matches exactly, or null when none does; a
     * null result is how a skipped contact is detected.
     */
    private static UserMetaInfo row(String number) {
        return SQLite.select().from(UserMetaInfo.class)
                .where(UserMetaInfo_Table.contactPhoneNumber.eq(number)).querySingle();
    }

    /** Only address-book people who are users are saved and indexed, and later changes are picked up. */
    @Test
    public void syncSavesTheContactsWhoAreUsers() {
        // The stored row joins the backend user id and nickname with the name from the address
        // book.
        UserMetaInfo bob = row("+8613800000002");
        assertEquals(mBob, bob.userId);
        assertEquals("Bob Li", bob.contactName);
        assertEquals("Bob", bob.userNickname);
        assertNull(row("+8613800000003"));
        // A query of "bl" returns results; the letters are the initials of the synced contact
        // name, so the search index was built from it.
        assertFalse(TEngine.getInst().query("bl", true, false).isEmpty());

        Backend.signUp("13800000004", "Dave");
        mBook.add("Dave", "13800000004");
        // Calls the content-observer callback directly, as an address-book change would, to start
        // a resync that picks up the new user.
        new ContactSynchronizer(AppHost.app()).onChange(false);
        HostContacts.idle(2000);
        assertTrue(ContactManager.getInst().hasFriend("13800000004"));
    }

    /** The Contacts tab lists friends; a search by number finds them and opens the chat. */
    @Test
    public void contactsTabListsFriendsAndSearchOpensTheChat() {
        Intent intent = new Intent().setComponent(new ComponentName(AppHost.app(), "com.daltedex.andes.contacts"));
        // The intent targets the contacts component name, so the tab activity must open on tab
        // index 1 and list the synced contact.
        TTabActivity tab = Robolectric.buildActivity(TTabActivity.class, intent).setup().get();
        HostContacts.idle(500);
        assertEquals(1, tab.getCurrentIndex());
        assertTrue(AppHost.texts(tab).contains("Bob Li"));

        ((SearchPhoneNumberEditText) tab.findViewById(R.id.info_search)).getEditText().setText("0002");
        HostContacts.idle(1000);
        assertTrue(AppHost.texts(tab).contains("138 0000 0002"));
        ListView results = (ListView) tab.findViewById(R.id.list);
        // Clicking the first result row must start the chat panel for that contact.
        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent chat = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ChatPanelActivity.class.getName(), chat.getComponent().getClassName());
        // The peer_info extra carries the chat peer; its id must be the searched user's id.
        assertEquals(mBob, ((PeerInfo) chat.getSerializableExtra("peer_info")).peerId);
    }

    /** New friends are listed once, then cleared. */
    @Test
    public void newFriendsAreListedThenCleared() {
        String erin = Backend.signUp("13800000005", "Erin");
        // Marks the new user as a new friend for the contacts view; the call reports success with
        // true.
        assertTrue(ContactManager.getInst().addNewFriendInContactView(erin));
        NewFriendsActivity activity = Robolectric.buildActivity(NewFriendsActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.head_bar).getParent();
        // The friend list is the last child of the head bar's parent.
        ListView list = (ListView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(1, list.getCount());
        // Opening the screen resets the new-friend count to 0 and clears the contacts badge flag;
        // the default of true makes a missing key fail the check.
        assertEquals(0, ContactManager.getInst().getNewFriendInContactViewCount());
        assertFalse(PrefUtil.getKeyBoolean("contact_badge_need_show", true));

        // The click is dispatched by position, so no row view is needed.
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(erin, ((PeerInfo) chat.getSerializableExtra("peer_info")).peerId);
    }

    /** A blocked friend loses the chat history and leaves the friend list until removed again. */
    @Test
    public void blockingDeletesHistoryAndTheListRemovesTheBlock() {
        // A call-log row for the friend, which blocking must delete.
        CallLogMetaInfo log = new CallLogMetaInfo();
        log.peerId = mBob;
        log.save();
        BlackListManager.getInst().addBlackList(mBob);
        assertTrue(UserMetaInfoManager.getInst().isInBlackList(mBob));
        assertNull(SQLite.select().from(CallLogMetaInfo.class).where(CallLogMetaInfo_Table.peerId.eq(mBob)).querySingle());
        // The blocked user must be absent from the friend list.
        for (ContactItem friend : ContactManager.getInst().getAndesFriendList()) {
            assertNotEquals(mBob, friend.getUserId());
        }

        BlackListMemberActivity activity = Robolectric.buildActivity(BlackListMemberActivity.class).setup().get();
        HostContacts.idle(300);
        assertTrue(AppHost.texts(activity).contains("Bob Li"));
        // Removing from the blacklist takes two steps: the remove text, then the positive button
        // of the confirming dialog.
        activity.findViewById(R.id.remove_text).performClick();
        ((TDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.positiveBtn).performClick();
        assertFalse(UserMetaInfoManager.getInst().isInBlackList(mBob));
        // After unblocking, the stored row's userIdentifier reads 0.
        assertEquals(0, row("+8613800000002").userIdentifier);
    }
}
