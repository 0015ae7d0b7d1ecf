/*
 * Robolectric tests that start the app through AppHost against the local LoopbackServiceHost and
 * check that device activation leaves the app with an auth token the server has. One test starts
 * from the launcher and the other from MainActivity. Both wait on preference values the app writes
 * instead of sleeping for a fixed time.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.daltedex.andes.net.LoopbackServiceHost;
import com.daltedex.andes.tools.Activator;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.web.WebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device activation at the service on the first start. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Test
    public void theFirstStartActivatesTheDeviceAndTheAppKeepsTheServicesToken() throws Exception {
        LoopbackServiceHost server = LoopbackServiceHost.start();
        // The app is given the phone-state permission before it starts, so the app code that
        // depends on it is not denied.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PrefUtil.setKey("first_in_default_app", false);
        AppHost host = new AppHost();
        // A null intent makes the host launch the package's launcher intent. It runs the app for
        // 500 ms of app time and returns the topmost activity that is not finishing.
        Activity first = host.start(null, 500);
        assertTrue(first instanceof LoginActivity);
        // The activation is not yet checked here; the test first waits until the app has stored a
        // non-null token under "token" in that preferences file.
        WebPagesTest.await(host, () -> AppHost.app().getSharedPreferences("token_recommendchannel", 0).getString("token", null) != null);

        // a network change has the app fetch the token again while it has none
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Because the default is false, an unset flag keeps the wait going until the app marks
        // itself activated.
        WebPagesTest.await(host, () -> PrefUtil.getKeyBoolean(Activator.IS_ACTIVATED, false));
        // The loopback server must report that it has whatever token WebUtils now hands out, which
        // ties the app's stored token to the server side.
        assertTrue(server.hasToken(WebUtils.getAuthToken()));
    }

    /** A start with the main screen first on a device not yet activated (as after a failed first activation). */
    @Test
    public void theMainScreenFirstActivatesTheDevice() throws Exception {
        LoopbackServiceHost server = LoopbackServiceHost.start();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppHost host = new AppHost();
        // An explicit MainActivity intent skips the launcher, so the main screen is the first
        // activity the host sets up.
        host.start(new Intent(AppHost.app(), MainActivity.class), 500);
        // The empty-string default means a missing cookie counts the same as an empty one, and
        // both keep the wait going.
        WebPagesTest.await(host, () -> !PrefEssentialUtil.getKeyString("seattle_tp_cookie", "").isEmpty());
        assertTrue(server.hasToken(WebUtils.getAuthToken()));
    }
}
