/*
 * Drives the login screen and the tabbed main screen through an AppHost, a shadow network engine
 * and the Backend helper, then checks the activity on top, the views and the stored preferences.
 * The private helpers login, type and shown run in that order in most tests: login enters a number
 * and asks for a code, type enters a code, and both wait until the screen either moves on or shows
 * its error. Tab tests start the main screen through component aliases with open and check which
 * tab each alias selects. Each test builds its own AppHost before anything else.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.net.Backend;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.ui.activity.LoginFixActivity;
import com.daltedex.andes.ui.activity.StartupPersonalInfoActivity;
import com.daltedex.andes.ui.widgets.login.DigitalInputBox;
import com.daltedex.andes.ui.widgets.login.LoginPhoneNumberEditText;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.PushMessageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in with the SMS code, and the tabbed main screen opened by its aliases. */
@RunWith(RobolectricTestRunner.class)
public class LoginTabsTest {
    /**
     * Eleven digits, accepted as a phone number; the test expects it stored with a "+86" prefix
     * once signed in.
     */
    private static final String PHONE = "13800138000";

    /**
     * Returns the login activity after the code request has settled, whether it was sent or
     * refused, so callers can assert either outcome.
     */
    private static Activity login(AppHost host, String number) {
        // The invite code rides on the intent so the first-run profile screen can be checked for
        // it later. The 300 is a millisecond span, like the 61000 that
        // aSecondCodeRequestCountsDownAgain runs past a one-minute countdown.
        Activity login = host.start(new Intent(AppHost.app(), LoginActivity.class).putExtra(MainActivity.INVITE_CODE, "ABCDEF123456"), 300);
        ((LoginPhoneNumberEditText) login.findViewById(R.id.login_phone)).getEditText().setText(number);
        login.findViewById(R.id.login_get_code).performClick();
        // Two exits are needed: a good number leaves a code in ShadowNetEngine, while a bad one
        // such as "12345" only shows the error view. Waiting for just one of them would stall on
        // the other path.
        WebPagesTest.await(host, () -> ShadowNetEngine.getLastVerifyCode(number) != null || shown(login, R.id.login_error));
        // Lets the screen handle the answer after the await condition turns true.
        host.run(100);
        return login;
    }

    /**
     * Typing the full code submits it, so no button is clicked here.
     */
    private static void type(AppHost host, Activity login, String code) {
        ((DigitalInputBox) login.findViewById(R.id.login_code)).setText(code);
        // Stops once another activity is on top (accepted) or the error view shows (refused). The
        // caller decides which outcome it expected.
        WebPagesTest.await(host, () -> host.top() != login || shown(login, R.id.login_error));
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The code the backend sent signs the new user in and opens the profile page with the invite. */
    @Test
    public void theSmsCodeSignsInAndOpensTheProfile() {
        AppHost host = new AppHost();
        Activity login = login(host, PHONE);
        type(host, login, ShadowNetEngine.getLastVerifyCode(PHONE));

        Activity top = host.top();
        assertTrue(top instanceof StartupPersonalInfoActivity);
        assertEquals("ABCDEF123456", top.getIntent().getStringExtra(MainActivity.INVITE_CODE));
        assertTrue(login.isFinishing());
        assertFalse(PrefEssentialUtil.getKeyString("account_user_id", "").isEmpty());
        assertEquals("+86" + PHONE, PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", ""));
    }

    /** A wrong code and a bad number are refused with their errors. */
    @Test
    public void aWrongCodeOrABadNumberIsRefused() {
        AppHost host = new AppHost();
        Activity login = login(host, PHONE);
        String code = ShadowNetEngine.getLastVerifyCode(PHONE);
        // Picks a code that surely differs from the real one: if the sent code is "0000" it types
        // "1111", otherwise "0000".
        type(host, login, code.equals("0000") ? "1111" : "0000");
        TextView error = login.findViewById(R.id.login_error);
        assertEquals(login, host.top());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(R.string.login_code_error), error.getText().toString());
        // A refused code must not store any user id.
        assertEquals("", PrefEssentialUtil.getKeyString("account_user_id", ""));

        // Same host, new login screen; the five-digit number ends the wait through the error
        // branch.
        login = login(host, "12345");
        assertEquals(login.getString(R.string.login_phone_format_error),
                ((TextView) login.findViewById(R.id.login_error)).getText().toString());
    }

    /** "Didn't get a code?" shows its help below the head bar, and opens again after going back. */
    @Test
    public void noCodeShowsItsHelpAgainAfterBack() {
        AppHost host = new AppHost();
        Activity login = host.start(new Intent(AppHost.app(), LoginActivity.class), 300);
        // Two rounds prove the help opens again after going back, not just the first time.
        for (int i = 0; i < 2; i++) {
            login.findViewById(R.id.login_no_code).performClick();
            Activity help = host.run(300);
            assertTrue(help instanceof LoginFixActivity);
            assertTrue(AppHost.texts(help).contains(help.getString(R.string.login_fix_help)));
            help.findViewById(R.id.back).performClick();
            assertEquals(login, host.run(300));
        }
    }

    /**
     * Starts the component by its alias name rather than its class, so each alias picks its own
     * opening tab; the cast fails if the alias resolves to anything other than a TTabActivity.
     */
    private static TTabActivity open(AppHost host, String alias) {
        return (TTabActivity) host.start(new Intent().setComponent(new ComponentName(AppHost.app(), alias)), 500);
    }

    /** The aliases open Chats and Discover; an invite push badges the Contacts tab until it is left. */
    @Test
    public void aliasesOpenTheirTabsAndAnInviteBadgesContacts() throws Exception {
        AppHost host = new AppHost();
        Backend.login(PHONE);
        // signUp returns Erin's user id, used as the sender and inside the JSON payload.
        String erin = Backend.signUp("13800000005", "Erin");
        // what the main process is handed when the SIP MESSAGE of Erin's invite arrives
        PushMessageUtil.processPushMessageInMainProcess(erin, "{\"type\":\"" + PushMessageUtil.CONTENT_TYPE_INVITE_PUSH
                + "\",\"message\":{\"user_id\":\"" + erin + "\",\"user_name\":\"Erin\"}}");
        // Handling the invite push makes Erin a friend at once and raises the Contacts badge flag.
        assertTrue(UserMetaInfoManager.getInst().isFriend(erin));
        assertTrue(PrefUtil.getKeyBoolean("contact_badge_need_show", false));

        TTabActivity tabs = open(host, "com.daltedex.andes.chats");
        assertEquals(0, tabs.getCurrentIndex());
        // Child 1 of the tab bar is the Contacts button; its badge counts the single invite, hence
        // "1".
        TextView badge = ((android.view.ViewGroup) tabs.findViewById(R.id.tab_bar)).getChildAt(1).findViewById(R.id.tab_button_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // Entering Contacts and leaving it again hides the badge and clears the flag; selecting it
        // alone is not what the test checks.
        tabs.selectTab(1);
        tabs.selectTab(0);
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(PrefUtil.getKeyBoolean("contact_badge_need_show", true));
        // The Discover alias opens on tab index 2, where the Chats alias opened on 0.
        assertEquals(2, open(host, "com.daltedex.andes.discover").getCurrentIndex());
    }

    /** Signing out of tabs opened on Contacts, with Chats never shown, closes them for the login. */
    @Test
    public void signingOutOfTabsOpenedOnContactsClosesThem() {
        AppHost host = new AppHost();
        Backend.login(PHONE);
        TTabActivity tabs = open(host, "com.daltedex.andes.contacts");
        // Tab 3 holds the sign-out setting; Chats is never selected before signing out.
        tabs.selectTab(3);
        tabs.findViewById(R.id.logout_setting).performClick();

        assertTrue(host.run(500) instanceof LoginActivity);
        // The tabs must be destroyed, not just hidden behind the login screen.
        assertTrue(tabs.isDestroyed());
    }

    /** Once the countdown is over, asking for a code again counts a full minute down again. */
    @Test
    public void aSecondCodeRequestCountsDownAgain() {
        AppHost host = new AppHost();
        Activity login = login(host, PHONE);
        TextView getCode = login.findViewById(R.id.login_get_code);
        // 61 s runs past the one-minute countdown, so the button is enabled again.
        host.run(61000);
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        // After 3 s the second request is still counting down, so the button stays disabled.
        host.run(3000);
        assertFalse(getCode.isEnabled());
    }
}
