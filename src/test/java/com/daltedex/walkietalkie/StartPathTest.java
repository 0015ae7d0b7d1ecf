/*
 * Follows the first start paths: a share link opening StartupActivity on a fresh install, and a
 * later start once the guide has been seen. The guide must show its first page title, and the
 * speaker tap must pass the invite code from the end of the link to MainActivity, clear the
 * first-run flag and close the startup screen. Once the flag is cleared, a user with no account
 * lands on login.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.daltedex.andes.StartupActivity;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.utils.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Test
    public void firstRunShowsTheGuideAndTheSpeakerTapOpensMainWithTheInviteCode() {
        // Appends the invite code to the share URL, and the test expects it back unchanged as the
        // MainActivity extra.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(com.daltedex.andes.web.WebConstants.SHARE_INVITE_URL + "ABCDEF123456"));
        AppHost host = new AppHost();
        Activity startup = host.start(link.setClass(AppHost.app(), StartupActivity.class), 2500);
        assertTrue(AppHost.texts(startup).contains(startup.getString(R.string.startup_page1_title)));

        ((ViewPager) startup.findViewById(R.id.page_viewer)).setCurrentItem(3);
        host.run(100);
        startup.findViewById(R.id.speaker_button_content).performClick();

        Intent main = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ABCDEF123456", main.getStringExtra(MainActivity.INVITE_CODE));
        assertFalse(PrefUtil.getKeyBoolean("first_in_default_app", true));
        assertTrue(startup.isFinishing());
    }

    @Test
    public void withTheGuideSeenMainRoutesANewUserToLogin() {
        // Set before the host starts, so the launcher finds the guide already seen.
        PrefUtil.setKey("first_in_default_app", false);
        AppHost host = new AppHost();
        Activity top = host.start(null, 1000);
        assertTrue(top instanceof LoginActivity);
    }
}
