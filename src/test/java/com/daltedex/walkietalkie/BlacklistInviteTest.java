/*
 * Robolectric tests that call from a blacklisted peer, filter a blocked friend out of the friend
 * list, open the header "+" menu, and carry invite codes from a share link or from a friend who
 * redeemed one. Each test builds the app afresh with AppHost and signs users up or in through
 * Backend. Actions by other users run as that user's phone inside ShadowNetEngine.onOtherPhone.
 * Helpers from sibling tests log in and wait until a condition holds. The tests then check the
 * database, the started intents or the views on screen.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.StartupActivity;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.net.Backend;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.ui.activity.HappyDialogActivity;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.ui.activity.addfriends.AddFriendsActivity;
import com.daltedex.andes.ui.activity.customring.CustomRingFriendActivity;
import com.daltedex.andes.ui.activity.customring.CustomRingFriendItem;
import com.daltedex.andes.ui.activity.groupinfo.GroupAddActivity;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.web.WebConstants;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** Calls from a blacklisted peer, the header "+" menu, and an invite link from a friend. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistInviteTest {
    /**
     * The signed-in user's number; peers sign up with other numbers, so their calls and invites
     * come from distinct accounts.
     */
    private static final String PHONE = "13800138000";

    /** The call of a blacklisted peer is hung up at once and leaves no trace; another peer's call rings. */
    @Test
    public void aBlacklistedPeersCallIsRejected() {
        // Logs in as PHONE and keeps the host, which the awaits below need to advance the app.
        AppHost host = VoiceEmoticonChatTest.login(PHONE);
        // on Wi-Fi (Robolectric's default network is 2G, where every call is declined)
        shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Registers Bob and yields his user id, which the SIP server, the meta-info table and the
        // blacklist all key on.
        String bob = Backend.signUp("13800000002", "Bob");
        // Bob's profile row is stored exactly as Carol's is below, so the blacklist entry is the
        // only thing that differs between the two calls.
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase(bob, "Bob", null, null, 6);
        BlackListManager.getInst().addBlackList(bob);

        // The call must actually be placed for the check to mean anything; the caller id is Bob's
        // number in +86 form.
        assertTrue(LoopbackSipServer.get().callFromPeer(bob, "+8613800000002"));
        // From outside, the app's refusal shows as the server no longer having a call with Bob.
        WebPagesTest.await(host, () -> !LoopbackSipServer.get().inCallWith(bob)); // the app declines it
        // No call-log row for Bob means the refused call left no trace.
        assertNull(callLog(bob));

        // Carol is the control case: set up like Bob but not blacklisted.
        String carol = Backend.signUp("13800000003", "Carol");
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase(carol, "Carol", null, null, 6);
        assertTrue(LoopbackSipServer.get().callFromPeer(carol, "+8613800000003"));
        // Her call reaches the app, which writes a call-log row for her.
        WebPagesTest.await(host, () -> callLog(carol) != null);
        // The server still has her in the call, so Bob's call ending is not something that happens
        // to every call.
        assertTrue(LoopbackSipServer.get().inCallWith(carol));
    }

    /**
     * Returns the call-log row for the peer, or null when there is none.
     */
    private static CallLogMetaInfo callLog(String peerId) {
        return SQLite.select().from(CallLogMetaInfo.class).where(CallLogMetaInfo_Table.peerId.eq(peerId)).querySingle();
    }

    /** A friend added from an invite has no number; blacklisting someone keeps that friend in the list. */
    @Test
    public void aFriendWithoutANumberStaysListedBesideABlockedOne() {
        // Signs in directly without the login helper, because only ContactManager is exercised
        // here.
        new AppHost();
        Backend.login(PHONE);
        // Null for the third and fourth arguments gives friends with no number, the case the list
        // must still show.
        ContactManager.getInst().addFriend("u7", "Ann", null, null);
        ContactManager.getInst().addFriend("u8", "Bob", null, null);
        // Blocking u8 must drop only u8, although u7 lacks a number just as u8 does.
        BlackListManager.getInst().addBlackList("u8");
        List<ContactItem> friends = ContactManager.getInst().getAndesFriendList();
        assertEquals(1, friends.size());
        assertEquals("u7", friends.get(0).getUserId());
    }

    /**
     * Searches every window root, not just the activity's content, so views in popups or dialogs
     * are found too. isShown skips hidden views, so a closed menu yields null, which the menu test
     * relies on.
     */
    private static View inWindows(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View found = windows.getRootView(name).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** Taps the "+" at the right end of the header's search box. */
    private static void plus(Activity tabs) {
        // The tap goes to the search view itself at x = width - 2, y = 2, inside its right end.
        View search = tabs.findViewById(R.id.info_search);
        long t = android.os.SystemClock.uptimeMillis();
        // DOWN and UP share the down time t, with UP 50 ms later, so the pair reads as one short
        // tap.
        search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, search.getWidth() - 2, 2, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, search.getWidth() - 2, 2, 0));
        // Runs the queued main-looper work so the menu the tap opens is on screen before the
        // caller looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The header "+" opens a menu that starts a group chat or adds friends. */
    @Test
    public void plusMenuStartsAGroupOrAddsFriends() throws InterruptedException {
        AppHost host = new AppHost();
        Backend.login(PHONE);
        Activity tabs = host.start(new Intent(AppHost.app(), TTabActivity.class), 500);
        plus(tabs);
        // Choosing the group item must start GroupAddActivity.
        inWindows(R.id.group).performClick();
        assertEquals(GroupAddActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        // It must also close the menu; inWindows ignores views that are no longer shown.
        assertNull(inWindows(R.id.group));

        Thread.sleep(350); // the menu is not shown again within 300 ms (wall clock) of closing
        plus(tabs);
        // The reopened menu's invite item leads to AddFriendsActivity.
        inWindows(R.id.invite).performClick();
        assertEquals(AddFriendsActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A friend's share link opens the app with its code, carried through login to the offer of the inviter. */
    @Test
    public void aShareLinkBringsTheInviteThroughLogin() {
        // Set before the host is built, so the app starts with this preference already false.
        PrefUtil.setKey("first_in_default_app", false);
        AppHost host = new AppHost();
        // Ann is the inviter; her name is what the final dialog must show.
        Backend.signUp("13800000006", "Ann");
        String[] code = new String[1];
        // Generates a code as Ann on her phone. The one-element array carries it out of the
        // lambda, which cannot assign a local variable.
        ShadowNetEngine.onOtherPhone("13800000006", () -> code[0] = NetEngine.getInst().pushTalkGenCode("user", "", "1").inviteCode);

        // Opens the share URL with the code appended, as a tapped link would. PHONE is not yet
        // logged in, so the app must land on LoginActivity.
        Activity login = host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(WebConstants.SHARE_INVITE_URL + code[0])), 1500);
        assertTrue(login instanceof LoginActivity);
        // The code rides on the login screen's intent under MainActivity.INVITE_CODE, which is how
        // it outlives the login step.
        assertEquals(code[0], login.getIntent().getStringExtra(MainActivity.INVITE_CODE));

        Backend.login(PHONE);
        // The tab screen is started with the login intent's extras copied over, which brings the
        // invite code into it.
        host.start(new Intent(AppHost.app(), TTabActivity.class).putExtras(login.getIntent()), 300);
        // The offer appears asynchronously, so the test waits until HappyDialogActivity is on top.
        WebPagesTest.await(host, () -> host.top() instanceof HappyDialogActivity);
        Activity dialog = host.top();
        // The dialog is the single-friend kind and names Ann, who generated the code.
        assertEquals(HappyDialogActivity.TYPE_SINGLE_FRIEND, dialog.getIntent().getStringExtra(HappyDialogActivity.DIALOG_TYPE));
        assertEquals("Ann", dialog.getIntent().getStringExtra(HappyDialogActivity.USER_NAME));
    }

    /** The custom-ring friend list offers the friends who took the user's invite (pushTalkInviteSearch). */
    @Test
    public void friendsWhoTookTheInviteAreOfferedACustomRing() {
        AppHost host = new AppHost();
        // Dave is also put in the device address book under his number, the number checked on the
        // list row at the end.
        HostContacts book = HostContacts.install();
        Backend.signUp("13800000004", "Dave");
        book.add("Dave", "13800000004");
        Backend.login(PHONE);
        // Lets the app settle after login before an invite code is requested.
        host.run(1500);
        String[] url = new String[1];
        // Only the long URL is kept, because the code is read from its query string.
        ShareUtil.getInviteCode(AppHost.app(), null, (longUrl, shortUrl) -> url[0] = longUrl);
        WebPagesTest.await(host, () -> url[0] != null);
        // The code sits in the link's query under StartupActivity.WEB_INVITE_CODE.
        String code = Uri.parse(url[0]).getQueryParameter(StartupActivity.WEB_INVITE_CODE);
        // Dave redeems the code from his own phone, which makes him one of the friends who took
        // the invite.
        ShadowNetEngine.onOtherPhone("13800000004", () -> NetEngine.getInst().pushTalkQueryCode(code));

        Activity ring = host.start(new Intent(AppHost.app(), CustomRingFriendActivity.class), 500);
        ListView list = ring.findViewById(R.id.custom_ring_friends_list_view);
        // The list fills asynchronously, so the test waits for the adapter's first row.
        WebPagesTest.await(host, () -> list.getAdapter().getCount() > 0);
        // The first row is Dave, his number normalized: 13800000004 becomes +8613800000004.
        assertEquals("+8613800000004", ((CustomRingFriendItem) list.getAdapter().getItem(0)).getNormalizedPhone());
    }
}
