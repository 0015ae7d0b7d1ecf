/*
 * Robolectric tests of the add-friends screen and the contact picker. Before each test, signIn
 * sets up a host, a contacts book holding Carol, a signed-up user Dave and a login as 13800000001.
 * The search helper types a number into the screen's search field, and the click helper presses
 * the control that shows a given text. The tests then check what is on screen through
 * AppHost.texts, the contacts provider, the activities and services the app started, and the
 * backend's answer for an invite code.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.contactpicker.PickerActivity;
import com.daltedex.andes.model.basic.InviteInfoData;
import com.daltedex.andes.net.Backend;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.ui.activity.addfriends.AddFriendsActivity;
import com.daltedex.andes.ui.widgets.SearchPickerEditText;
import com.daltedex.andes.ui.widgets.TextWatcherListener;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.web.WebConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding friends by number, and inviting phone contacts by SMS through the picker. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsTest {
    /**
     * The user id of the signed-in account, taken from Backend.login in signIn. The SMS test uses
     * it to check that an invite code leads back to this user.
     */
    private String mHost;

    @Before
    public void signIn() {
        // The AppHost is built only for what its constructor sets up (mounted storage, loopback
        // hosts, bindable services); the instance is not kept.
        new AppHost();
        HostContacts book = HostContacts.install();
        Backend.signUp("13800000004", "Dave");
        book.add("Carol", "13800000003");
        // The login comes after Dave's sign-up and Carol's entry, so the account already sees both
        // when the screens open.
        mHost = Backend.login("13800000001").userid;
        HostContacts.idle(1500);
    }

    private static void search(AddFriendsActivity activity, String number) {
        // The search field is reached as the second child of the head bar's parent, so any change
        // to the order of that layout group breaks this lookup.
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.head_bar).getParent();
        ((SearchPickerEditText) root.getChildAt(1)).getEditText().setText(number);
        // The pause gives the screen time to run the search and show results before the test reads
        // texts.
        HostContacts.idle(800);
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT also matches views whose text only contains the given text,
        // ignoring case, so a single search can find several candidates.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match is the fallback, and the loop replaces it with the last view whose text
        // is exactly equal. With no match at all, get(0) throws and the test fails.
        View view = found.get(0);
        for (View v : found) {
            if (text.equals(((TextView) v).getText().toString())) {
                view = v;
            }
        }
        // The matched label often sits inside a row that owns the click listener, so the loop
        // climbs parents until it reaches a view that has one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** A user found by number is added: a friend row and a raw contact with the number. */
    @Test
    public void aUserFoundByNumberIsAddedAsFriend() {
        // setup() drives the activity through create, start and resume, so the screen is laid out
        // before the search.
        AddFriendsActivity activity = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        search(activity, "13800000004");
        click(activity, activity.getString(R.string.add_friend_action));
        ((TDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.positiveBtn).performClick();
        HostContacts.idle(1000);

        assertTrue(ContactManager.getInst().hasFriend("13800000004"));
        // The test expects exactly one data row whose data1 column holds the number in its +86
        // form, which means the number was written once as a raw contact.
        Cursor phones = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "data1 = ?", new String[]{"+8613800000004"}, null);
        assertEquals(1, phones.getCount());
        assertTrue(AppHost.texts(activity).contains(activity.getString(R.string.friend_added)));
    }

    /** A phone contact who is no user is offered an invite; the own number finds nobody. */
    @Test
    public void aContactWhoIsNoUserIsOfferedAnInvite() {
        AddFriendsActivity activity = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        // The wait lets the phone contacts load; a search run before that could not match Carol.
        HostContacts.idle(500);
        search(activity, "13800000003");
        // Carol exists only in the phone book and not at the backend, so the screen shows her name
        // together with the invite action.
        assertTrue(AppHost.texts(activity).contains("Carol"));
        assertTrue(AppHost.texts(activity).contains(activity.getString(R.string.add_friend_invite)));

        // Searching for the signed-in account's own number must show the no-result text instead of
        // the user.
        search(activity, "13800000001");
        assertTrue(AppHost.texts(activity).contains(activity.getString(R.string.add_friend_no_result)));
    }

    /** The SMS row opens the picker; the picked contacts get an SMS with the user's invite link. */
    @Test
    public void smsInviteGoesToThePickedContactsWithAnInviteLink() {
        AddFriendsActivity activity = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        click(activity, activity.getString(R.string.add_friend_share_message));
        // The share row only records a start of PickerActivity on the application shadow. The test
        // builds the picker from that recorded intent itself.
        Intent pick = shadowOf(AppHost.app()).getNextStartedActivity();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
        HostContacts.idle(1000);

        ListView contacts = (ListView) picker.findViewById(R.id.search_list);
        // Position 0 is the first row of the picker list, which is expected to be Carol, the one
        // phone contact added in signIn.
        contacts.performItemClick(null, 0, 0);
        assertTrue(AppHost.texts(picker).contains(picker.getString(R.string.picker_selected_title, 1)));
        picker.findViewById(R.id.action).performClick();
        HostContacts.idle(1000);

        // After the pick, the next recorded start is expected to be the SMS compose intent.
        Intent sms = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getData().toString().contains("13800000003"));
        String body = sms.getStringExtra("sms_body");
        // The code is everything after the invite URL in the body. For example, a body ending in
        // the URL followed by "abc" gives "abc", so the URL must be the last thing before the
        // code.
        String code = body.substring(body.indexOf(WebConstants.SHARE_INVITE_URL) + WebConstants.SHARE_INVITE_URL.length());
        // Asking the backend about the code gives the invite's owner, which must be the signed-in
        // user.
        InviteInfoData invite = NetEngine.getInst().pushTalkQueryCode(code);
        assertEquals(mHost, invite.userid);
    }

    /** From the web page one pick returns the number; for a group call the voip service invites by SMS. */
    @Test
    public void pickerReturnsOneNumberToTheWebPageAndInvitesForAGroupCall() {
        // Coming from the web page, a single row click ends the picker with RESULT_OK and the
        // picked contact's name in the result.
        Intent web = new Intent(AppHost.app(), PickerActivity.class).putExtra(PickerActivity.FROM, PickerActivity.FROM_WEB_ACTIVITY);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, web).setup().get();
        HostContacts.idle(1000);
        ((ListView) picker.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Carol", shadowOf(picker).getResultIntent().getStringExtra(PickerActivity.PHONE_NAME));

        Intent group = new Intent(AppHost.app(), PickerActivity.class).putExtra(PickerActivity.PICK_FROM_GROUP_CALL, true);
        picker = Robolectric.buildActivity(PickerActivity.class, group).setup().get();
        HostContacts.idle(1000);
        ((ListView) picker.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
        picker.findViewById(R.id.action).performClick();
        Intent invite;
        // Other services may have been started earlier, so the loop skips them until the
        // group-call invite. If there is none, getNextStartedService returns null and getAction()
        // throws, which fails the test.
        do {
            invite = shadowOf(AppHost.app()).getNextStartedService();
        } while (!"com.daltedex.andes.voip.action.GROUPCALL_INVITE".equals(invite.getAction()));
        assertEquals("share_by_sms", invite.getBundleExtra(MicroCallService.VOIP_CALL_BUNDLE).getString("action_group_call_action"));
    }

    /**
     * Setting the text once on the watched field must produce exactly one onTextChanged call that
     * carries the whole text "1380".
     */
    @Test
    public void aWatchedFieldHandsOnTheTextJustTyped() {
        EditText field = new EditText(AppHost.app());
        final List<String> seen = new ArrayList<>();
        field.addTextChangedListener(new TextWatcherListener(field, new TextWatcherListener.TextChangeListener() {
            @Override
            public void onTextChanged(EditText view, String text) {
                seen.add(text);
            }

            @Override
            public void afterTextChanged(String text) {
            }
        }));
        field.setText("1380");
        assertEquals(Arrays.asList("1380"), seen);
    }
}
