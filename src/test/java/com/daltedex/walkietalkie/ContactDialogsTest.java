/*
 * Robolectric tests that build HappyDialogActivity and ShowDialogActivity directly with
 * Robolectric.buildActivity. Each intent's dialog-type extra picks the dialog. The test presses
 * the dialog's button and checks the activity or service that follows. signIn creates the host and
 * logs in before every test.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.net.Backend;
import com.daltedex.andes.ui.activity.HappyDialogActivity;
import com.daltedex.andes.ui.activity.ShowDialogActivity;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.voip.MicroCallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The invite-outcome and group-call dialogs, chosen by dialog_type. */
@RunWith(RobolectricTestRunner.class)
public class ContactDialogsTest {
    /**
     * Group id sent in as the extra and expected back as the peer id.
     */
    private static final String GROUP = "7@conference.voip.example";

    @Before
    public void signIn() {
        new AppHost();
        Backend.login("13800000001");
        // Lets the host idle after login before any dialog is built.
        HostContacts.idle(500);
    }

    /** The import dialog shows the count; the join-group dialog opens the group's chat panel. */
    @Test
    public void happyDialogsShowTheImportAndOpenTheJoinedGroup() {
        // The import dialog is given a count of 12 and must show the import hint formatted with
        // 12.
        Intent imported = new Intent(AppHost.app(), HappyDialogActivity.class)
                .putExtra(HappyDialogActivity.DIALOG_TYPE, HappyDialogActivity.TYPE_IMPORT_SYSTEM)
                .putExtra(HappyDialogActivity.SYSTEM_COUNT, 12);
        // setup() takes the activity through create, start and resume, so its views exist.
        HappyDialogActivity dialog = Robolectric.buildActivity(HappyDialogActivity.class, imported).setup().get();
        assertEquals(dialog.getString(R.string.import_system_hint, 12),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // Pressing its action button finishes the activity.
        dialog.findViewById(R.id.action).performClick();
        assertTrue(dialog.isFinishing());

        Intent joined = new Intent(AppHost.app(), HappyDialogActivity.class)
                .putExtra(HappyDialogActivity.DIALOG_TYPE, HappyDialogActivity.TYPE_JOIN_GROUP)
                .putExtra(HappyDialogActivity.GROUP_ID, GROUP)
                .putExtra(HappyDialogActivity.GROUP_NAME, "Hikers");
        dialog = Robolectric.buildActivity(HappyDialogActivity.class, joined).setup().get();
        assertTrue(AppHost.texts(dialog).contains("Hikers"));
        // This dialog's button starts the chat panel for the group, with peer id GROUP and peer
        // type 1.
        dialog.findViewById(R.id.action).performClick();
        Intent panel = shadowOf(AppHost.app()).getNextStartedActivity();
        PeerInfo peer = (PeerInfo) panel.getSerializableExtra("peer_info");
        assertEquals(GROUP, peer.peerId);
        assertEquals(1, peer.peerType);
    }

    /** The member-limit dialog quits the group; the SMS share of a new group call texts the numbers. */
    @Test
    public void groupDialogsQuitTheFullGroupAndShareANewCallBySms() {
        Intent limit = new Intent(AppHost.app(), ShowDialogActivity.class)
                .putExtra(ShowDialogActivity.INTENT_EXTRA_DIALOG_TYPE, ShowDialogActivity.DIALOG_TYPE_MEET_GROUP_LIMIT_CANNOT_JOIN)
                .putExtra(ShowDialogActivity.INTENT_EXTRA_GROUP_ID, GROUP);
        ShowDialogActivity activity = Robolectric.buildActivity(ShowDialogActivity.class, limit).setup().get();
        ((TDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.positiveBtn).performClick();
        Intent quit;
        // Other services may start before the quit, so the queue is drained until the quit action
        // appears. If no quit was started, the loop reads the null the empty queue returns and the
        // test fails with an exception.
        do {
            quit = shadowOf(AppHost.app()).getNextStartedService();
        } while (!"com.daltedex.andes.voip.action.GROUPCALL_QUIT".equals(quit.getAction()));
        // The group id travels in the VOIP call bundle under groupcall_groupid.
        assertEquals(GROUP, quit.getBundleExtra(MicroCallService.VOIP_CALL_BUNDLE).getString("groupcall_groupid"));
        assertTrue(activity.isFinishing());

        // The share dialog gets the SMS share action and one number to text.
        Intent share = new Intent(AppHost.app(), ShowDialogActivity.class)
                .putExtra(ShowDialogActivity.INTENT_EXTRA_DIALOG_TYPE, ShowDialogActivity.DIALOG_TYPE_GROUP_CALL_BY_SHARE)
                .putExtra(ShowDialogActivity.INTENT_EXTRA_GROUP_CALL_SHARE_ACTION, "share_by_sms")
                .putExtra(ShowDialogActivity.INTENT_EXTRA_GROUP_CALL_SELECT_NUMBERS, new String[]{"13800000003"});
        activity = Robolectric.buildActivity(ShowDialogActivity.class, share).setup().get();
        // Idles 800 ms so that every activity the dialog starts is queued.
        HostContacts.idle(800);
        StringBuilder started = new StringBuilder();
        // Drains all started activities into one space-separated string, with the class name for
        // explicit intents and the data URI otherwise.
        for (Intent next; (next = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            started.append(next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString()).append(' ');
        }
        // The trailing space stops a longer name from matching by prefix, and the string itself is
        // the failure message.
        assertTrue(started.toString(), started.toString().contains("com.daltedex.andes.chats "));
        assertTrue(started.toString(), started.toString().contains("smsto:13800000003 "));
        assertTrue(activity.isFinishing());
    }
}
