/*
 * Robolectric tests of group features, run against the loopback SIP server and the NetEngine
 * shadow. Setup signs in by verifying an SMS code, waits for an online broadcast and stores three
 * contacts, u201 to u203. Tests open GroupInfoActivity either for a one-to-one chat with u201 or
 * for a group made through makeGroupCall, then drive the UI by the text it shows, using tap, pick
 * and find. The engine answers in real time, so many results are read from the GroupMetaInfo table
 * inside await, which polls for up to ten seconds. Invites and quits by other members are driven
 * from the loopback server.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.ChatInviteResponder;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo_Table;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.ui.activity.ShowDialogActivity;
import com.daltedex.andes.ui.activity.groupinfo.GroupAddActivity;
import com.daltedex.andes.ui.activity.customring.CustomRingActivity;
import com.daltedex.andes.ui.activity.customring.CustomRingFriendItem;
import com.daltedex.andes.ui.activity.groupinfo.GroupInfoActivity;
import com.daltedex.andes.ui.activity.groupinfo.GroupMemberListActivity;
import com.daltedex.andes.ui.activity.groupinfo.GroupNameEditActivity;
import com.daltedex.andes.ui.widgets.SearchPhoneNumberEditText;
import com.daltedex.andes.utils.CustomRingUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Groups: make one, add members, settings, member list, rename, quit, invites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupsTest {
    private AppHost mHost;
    private String mMe;
    /**
     * Set by groupSettings; tests that open a one-to-one chat's settings leave it null.
     */
    private String mGroup;

    @Before
    public void setUp() throws Exception {
        mHost = new AppHost();
        // as in a fresh process, the incoming bar (kept by the engine) is built in this test's application
        java.lang.reflect.Field responder = StateEngine.class.getDeclaredField("mChatInviteResponder");
        responder.setAccessible(true);
        responder.set(StateEngine.getInst(), new ChatInviteResponder(AppHost.app()));
        PrefUtil.setKey("first_in_default_app", false);
        // Sign-in: an SMS code is requested for the number, then verified with the code the
        // NetEngine shadow recorded as last sent to it.
        NetEngine.getInst().requestVerifyCode("13800138000", "sms");
        NetEngine.getInst().verifyCode("13800138000", ShadowNetEngine.getLastVerifyCode("13800138000"));
        // Runs at most 30 rounds of 200 ms (6 s of app time) until some ACTION_ONLINE_STATE_CHANGE
        // broadcast says online; unlike await, it does not fail when the rounds run out.
        for (int i = 0; i < 30 && !shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(it ->
                MicroCallUIResponder.ACTION_ONLINE_STATE_CHANGE.equals(it.getAction())
                        && it.getBooleanExtra(MicroCallUIResponder.ACTION_EXTRA_IS_ONLINE, false)); i++) {
            mHost.run(200);
        }
        // The signed-in user's id; it is empty if sign-in never stored one.
        mMe = PrefEssentialUtil.getKeyString("account_user_id", "");
        // Alice, Bob and Carol are stored with the last argument 6;
        // aMemberWhoIsNoFriendCanBeAddedOrBlocked stores Bob again with 3 before making its group.
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("u201", "Alice", "+8613900000001", null, 6);
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("u202", "Bob", "+8613900000002", null, 6);
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("u203", "Carol", "+8613900000003", null, 6);
    }

    static View find(View view, java.util.function.Predicate<View> wanted) {
        // Depth-first search that returns the view itself if it matches, otherwise the first match
        // among its descendants in child order, or null. Because the loop condition tests the view
        // again, a matching group is returned without visiting its children.
        for (int i = 0; !wanted.test(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return wanted.test(view) ? view : null;
    }

    /** Taps the row or tile that shows the text; returns the top activity after. */
    private Activity tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        // Climbs from the matched label to the nearest ancestor with a click listener, so a row or
        // tile is tapped even when its text view has no listener of its own; some ancestor must
        // have one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The 500 ms run lets a started activity come up, and the activity then on top is
        // returned.
        return mHost.run(500);
    }

    /** Picks the friends in GroupAddActivity's list and confirms. */
    private Activity pick(Activity picker, String... names) {
        ListView list = picker.findViewById(R.id.search_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is read as a ContactItem; items whose name is in names are clicked
            // by index, with a row built by getView, and names missing from the list are skipped.
            if (Arrays.asList(names).contains(((ContactItem) adapter.getItem(i)).getName())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // The action button confirms the picks; after 300 ms the top activity is returned.
        picker.findViewById(R.id.action).performClick();
        return mHost.run(300);
    }

    /** Runs the app until done holds (the engine answers in real time). */
    private void await(java.util.function.BooleanSupplier done) {
        // Polls in 100 ms app steps until done holds or ten seconds of wall-clock time pass, then
        // checks done once more, so a condition met on the last step still passes.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            mHost.run(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The id of the group the server made and the app saved, with all its members joined. */
    private String madeGroup(int members) {
        // A one-element array lets the lambda record the id it finds.
        String[] id = new String[1];
        await(() -> {
            for (GroupMetaInfo info : SQLite.select().from(GroupMetaInfo.class).queryList()) {
                // A row counts when getUserIdList(0) holds at least members ids and
                // getUserIdList(1) is empty; with several such rows the last one read wins.
                if (info.getUserIdList(0).size() >= members && info.getUserIdList(1).isEmpty()) {
                    id[0] = info.groupId;
                }
            }
            return id[0] != null;
        });
        return id[0];
    }

    private static GroupMetaInfo group(String id) {
        // querySingle gives null when no row has the id, which the quit and invite tests wait for.
        return SQLite.select().from(GroupMetaInfo.class).where(GroupMetaInfo_Table.groupId.eq(id)).querySingle();
    }

    private Activity chatSettings() {
        // A one-to-one chat's settings: only the member ids of me and u201 are passed, with no
        // group id.
        return mHost.start(new Intent(AppHost.app(), GroupInfoActivity.class).putStringArrayListExtra(
                GroupInfoActivity.GROUP_MEMBER_ID_LIST, new ArrayList<>(Arrays.asList(mMe, "u201"))), 500);
    }

    @Test
    public void addingAFriendToAChatMakesAGroupAtTheServer() {
        Activity settings = chatSettings();
        assertTrue(AppHost.texts(settings).contains("Alice"));
        // Tapping add friends opens GroupAddActivity; picking Bob there turns the chat with Alice
        // into a group, and the settings screen finishes.
        Activity picker = tap(settings, settings.getString(R.string.group_info_add_friends));
        assertTrue(picker instanceof GroupAddActivity);
        pick(picker, "Bob");
        await(settings::isFinishing);

        // madeGroup(3) waits for a row with at least three joined members; the assert below needs
        // exactly me, Alice and Bob.
        String id = madeGroup(3);
        assertTrue(id.endsWith(PeerInfo.PEER_ID_SUFFIX_GROUP));
        List<String> members = group(id).getUserIdList(0);
        assertEquals(3, members.size()); // the server names me as the app names members: no second "me"
        assertTrue(members.containsAll(Arrays.asList(mMe, "u201", "u202")));
    }

    /** A group with Alice and Bob made through the engine, as GroupAddActivity makes it. */
    private Activity groupSettings() {
        // A group call with me, Alice and Bob and an empty name; madeGroup then waits for the
        // server's group with all three joined.
        MicroCallActionManager.getInst().makeGroupCall(new String[] {mMe, "u201", "u202"}, "", false, null);
        mGroup = madeGroup(3);
        return mHost.start(new Intent(AppHost.app(), GroupInfoActivity.class)
                .putExtra(GroupInfoActivity.INTENT_EXTRA_GROUPID, mGroup), 500);
    }

    @Test
    public void chatSettingsSetTheRingAndBlockAfterAsking() {
        // Alice is stored as a custom-ring friend before her chat's settings open.
        CustomRingUtil.insertCustomRingToDB(Collections.singletonList(
                new CustomRingFriendItem(ContactManager.getInst().getFriendByUserId("u201"))));
        Activity settings = chatSettings();
        assertTrue(tap(settings, settings.getString(R.string.custom_ring_not_set)) instanceof CustomRingActivity);
        // The ring picker's answer is faked: the top activity is given RESULT_OK with a ring name
        // and path and finished, and after 300 ms the path must be stored for u201 and the name
        // shown.
        mHost.top().setResult(Activity.RESULT_OK, new Intent().putExtra("ringName", "Bells").putExtra("ringPath", "/sdcard/bells.mp3"));
        mHost.top().finish();
        mHost.run(300);
        assertEquals("/sdcard/bells.mp3", CustomRingUtil.getCustomRingPath("u201"));
        assertTrue(AppHost.texts(settings).contains("Bells"));

        CheckBox block = settings.findViewById(R.id.group_info_checkbox);
        // In a one-to-one chat this checkbox blocks, but the click alone only asks; Alice enters
        // the blacklist once the dialog's positive button is pressed.
        block.performClick();
        assertFalse(UserMetaInfoManager.getInst().isInBlackList("u201"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        mHost.run(500);
        assertTrue(UserMetaInfoManager.getInst().isInBlackList("u201"));
    }

    @Test
    public void addingAMemberInvitesThroughTheEngine() {
        Activity settings = groupSettings();
        assertTrue(AppHost.texts(settings).containsAll(Arrays.asList("Alice", "Bob")));
        pick(tap(settings, settings.getString(R.string.group_info_add_friends)), "Carol");
        // The sent-invite toast shows at once; Carol counts as a member only once the row lists
        // her in getUserIdList(0) and getUserIdList(1) is empty.
        assertEquals(settings.getString(R.string.group_add_member_sent_hint), ShadowToast.getTextOfLatestToast());
        await(() -> group(mGroup).getUserIdList(0).contains("u203") && group(mGroup).getUserIdList(1).isEmpty());
        assertTrue(AppHost.texts(settings).contains("Carol"));

        // In a group the same checkbox id toggles the group's notification mode in the chat
        // message manager, so the check compares against the state read before the click.
        CheckBox notify = settings.findViewById(R.id.group_info_checkbox);
        boolean notifying = notify.isChecked();
        notify.performClick();
        assertEquals(!notifying, StateEngine.getInst().getChatMessageManager().isMemberInNotificationMode(mGroup));
    }

    /** A member who is no friend offers adding as a friend or blocking, in rows that say so. */
    @Test
    public void aMemberWhoIsNoFriendCanBeAddedOrBlocked() {
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("u202", "Bob", "+8613900000002", null, 3);
        Activity settings = groupSettings();
        // Tapping Bob's row opens a dialog with add-friend and block rows and no edit row;
        // blocking asks once more in a confirm dialog.
        tap(settings, "Bob");
        android.app.Dialog choose = ShadowDialog.getLatestDialog();
        assertEquals("Add friend", ((TextView) choose.findViewById(R.id.add_friend)).getText().toString());
        assertEquals("Block", ((TextView) choose.findViewById(R.id.add_black_list)).getText().toString());
        assertNull(choose.findViewById(R.id.edit));
        choose.findViewById(R.id.add_black_list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        assertTrue(UserMetaInfoManager.getInst().isInBlackList("u202"));

        // After blocking, the row reads Unblock, and add friend is refused with a dialog titled
        // can_not_add_friend_when_in_black_list.
        tap(settings, "Bob");
        assertEquals("Unblock", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.add_black_list)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.add_friend).performClick();
        assertEquals(settings.getString(R.string.can_not_add_friend_when_in_black_list),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void allMembersAreListed() {
        Activity settings = groupSettings();
        // The all-members row text is formatted with the member count, 3 here, so tap matches the
        // exact string shown.
        Activity list = tap(settings, settings.getString(R.string.group_info_all_members, 3));
        assertTrue(list instanceof GroupMemberListActivity);
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Alice", "Bob")));
    }

    @Test
    public void renameGoesThroughTheEngineWithinTenCharacters() {
        Activity settings = groupSettings();
        Activity edit = tap(settings, settings.getString(R.string.group_info_name));
        assertTrue(edit instanceof GroupNameEditActivity);
        EditText name = (EditText) find(edit.getWindow().getDecorView(), v -> v instanceof EditText);
        View done = edit.findViewById(R.id.action);
        // A blank name disables done, and an emoji is refused on done with the illegal-character
        // toast.
        name.setText("  ");
        assertFalse(done.isEnabled());
        name.setText("Hikers \uD83D\uDE00");
        done.performClick();
        assertEquals(edit.getString(R.string.group_name_contains_illegal_char), ShadowToast.getTextOfLatestToast());
        // The 17-character name is cut to its first 10, Mountain c, with the out-of-bound toast,
        // and that cut name must reach the group row through the engine.
        name.setText("Mountain climbers");
        assertEquals("Mountain c", name.getText().toString());
        assertEquals(edit.getString(R.string.group_name_out_of_bound), ShadowToast.getTextOfLatestToast());
        done.performClick();
        await(() -> "Mountain c".equals(group(mGroup).groupName));
        assertTrue(AppHost.texts(settings).contains("Mountain c"));
    }

    @Test
    public void quittingLeavesTheGroup() {
        Activity settings = groupSettings();
        // Quitting asks first; once confirmed, the group row is deleted, the screen finishes and
        // the engine keeps no call interface for the group.
        tap(settings, settings.getString(R.string.group_info_quit));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        await(() -> group(mGroup) == null);
        assertTrue(settings.isFinishing());
        assertNull(MicroCallActionManager.getInst().getGroupCallInterface(mGroup));
    }

    @Test
    public void invitesAreJoinedUnlessTheInviterIsBlocked() {
        // inviteToGroup returns the new group's id; the invite shows up as a call interface, and
        // after joinGroup no member may be waiting and the row must list both me and Alice.
        String hikers = LoopbackSipServer.get().inviteToGroup("u201", "+8613900000001", "Hikers");
        await(() -> MicroCallActionManager.getInst().getGroupCallInterface(hikers) != null);
        MicroCallActionManager.getInst().joinGroup(hikers, null);
        await(() -> Arrays.stream(MicroCallActionManager.getInst().getGroupCallInterface(hikers).getAllMembers())
                .noneMatch(m -> m.isWaitState()) && group(hikers).getUserIdList(0).containsAll(Arrays.asList(mMe, "u201")));
        assertEquals("Hikers", group(hikers).groupName);

        // With Bob blocked, his invite must leave no group row and no call-log entry after a
        // second of running.
        BlackListManager.getInst().addBlackList("u202");
        String spam = LoopbackSipServer.get().inviteToGroup("u202", "+8613900000002", "Spam");
        mHost.run(1000);
        assertNull(group(spam));
        assertEquals(0, SQLite.select().from(CallLogMetaInfo.class).where(CallLogMetaInfo_Table.peerId.eq(spam)).queryList().size());
        // Quitting the joined group ends this test's call.
        MicroCallActionManager.getInst().quitGroup(hikers, null); // leave no call behind for the next test
        await(() -> group(hikers) == null);
    }

    /** The Contacts tab's search finds a group by its name, whatever the case. */
    @Test
    public void searchFindsAGroupByItsNameInAnyCase() {
        String trail = LoopbackSipServer.get().inviteToGroup("u201", "+8613900000001", "Trail Runners");
        await(() -> group(trail) != null && "Trail Runners".equals(group(trail).groupName));
        // The Contacts tab is started by component name; searching the lowercase text trail must
        // show Trail Runners.
        Activity tab = mHost.start(new Intent().setComponent(new ComponentName(AppHost.app(), "com.daltedex.andes.contacts")), 500);
        ((SearchPhoneNumberEditText) tab.findViewById(R.id.info_search)).getEditText().setText("trail");
        mHost.run(1000);
        assertTrue(AppHost.texts(tab).contains("Trail Runners"));
    }

    @Test
    public void acceptingAnInviteToAGroupSinceDissolvedSaysItIsGone() {
        EngineOnlineTest.wifi(true); // on 2G the app declines what comes in
        String hikers = LoopbackSipServer.get().inviteToGroup("u201", "+8613900000001", "Hikers");
        // The invite shows an accept action in an overlay; the inviter quits before it is tapped,
        // so accepting must open ShowDialogActivity with the
        // dialog_group_not_exist_button_positive text on its positive button.
        await(() -> PushToTalkTest.overlay(R.id.action_accept) != null);
        LoopbackSipServer.get().peerQuitGroup("u201", hikers);
        PushToTalkTest.tap(PushToTalkTest.overlay(R.id.action_accept));
        await(() -> mHost.top() instanceof ShowDialogActivity);
        assertEquals(mHost.top().getString(R.string.dialog_group_not_exist_button_positive), // chat with the inviter
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn)).getText().toString());
    }
}
