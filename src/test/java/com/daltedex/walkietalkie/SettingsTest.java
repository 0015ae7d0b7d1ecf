/*
 * Drives the app's settings screens under Robolectric and checks their effects through shared
 * preferences, broadcasts, the clipboard, toasts, dialogs and the queue of started activities.
 * Each test builds its own app host, or signs in through WebPagesTest when the loopback HTTP
 * server must be reached over the tunnel's proxy. open builds an activity and brings it to the
 * resumed state, and next reads back the activity a click launched, taking it off the queue. Waits
 * rely on ProfileTest.waitFor, given a condition that is always false where the test only needs
 * time to pass.
 */
package com.daltedex.walkietalkie;

import static com.daltedex.walkietalkie.ProfileTest.login;
import static com.daltedex.walkietalkie.ProfileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.model.basic.AppUpdateData;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.net.LoopbackHttpServer;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.permission.OuterPermissionActivity;
import com.daltedex.andes.permission.PermissionGuideAcitivity;
import com.daltedex.andes.tools.update.AppUpdateActivity;
import com.daltedex.andes.tools.update.AppUpdaterNew;
import com.daltedex.andes.ui.activity.LoginActivity;
import com.daltedex.andes.ui.activity.PreferenceSettingActivity;
import com.daltedex.andes.ui.activity.setting.BugReportActivity;
import com.daltedex.andes.ui.activity.setting.FloatGuideActivity;
import com.daltedex.andes.ui.activity.setting.LongPressVolumeActivity;
import com.daltedex.andes.ui.activity.setting.NewMessageSettingActivity;
import com.daltedex.andes.utils.EmailUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Settings jobs: the preference screens, bug report and e-mail of the logs, the update, the permission guide, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Sets the class on the given intent itself, then runs create, start and resume, so the
     * returned activity is on screen and a caller's intent comes back changed.
     */
    private static Activity open(Class<? extends Activity> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(AppHost.app(), cls)).setup().get();
    }

    /** Activated and signed in, with the tunnel up: the upload hosts are reached through its HTTP proxy. */
    private static void onLine(String phone) throws Exception {
        // Blocks until ProxyProvider reports an HTTP proxy, so the test's uploads start with the
        // route already in place.
        AppHost host = WebPagesTest.signedIn(phone);
        WebPagesTest.await(host, () -> ProxyProvider.getHttpProxy() != null);
    }

    /**
     * Takes the oldest unread started intent off the activity's queue and returns its class name;
     * each call consumes one entry, so clicks and reads must stay in step.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void preferenceScreensSaveTheirSettings() throws Exception {
        new AppHost();
        // Every media source reports a duration of 200 and no preparation delay, so any sound a
        // settings screen plays can prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Activity hub = open(PreferenceSettingActivity.class, new Intent());
        // Each tap must start exactly the expected screen, and reading it right after the tap
        // keeps the queue aligned.
        hub.findViewById(R.id.switch_volumn_mode).performClick();
        assertEquals(LongPressVolumeActivity.class.getName(), next(hub));
        hub.findViewById(R.id.notification_setting).performClick();
        assertEquals(NewMessageSettingActivity.class.getName(), next(hub));
        // The contact row starts nothing; it copies the contact string, so the check reads the
        // clipboard's primary clip.
        hub.findViewById(R.id.contact_us_item).performClick();
        ClipboardManager clipboard = (ClipboardManager) hub.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hub.getString(R.string.contact_us_qq), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Activity volume = open(LongPressVolumeActivity.class, new Intent());
        volume.findViewById(R.id.switch_button).performClick();
        // One click must store false, and reading with a default of true makes a key that was
        // never written fail the check.
        assertFalse(PrefUtil.getKeyBoolean("volumn_mode", true));
        // The change is also announced, and the newest broadcast from the application must carry
        // this action.
        assertEquals("com.daltedex.andes_volumn_mode_change",
                shadowOf(AppHost.app()).getBroadcastIntents().get(shadowOf(AppHost.app()).getBroadcastIntents().size() - 1).getAction());

        Activity bubble = open(FloatGuideActivity.class, new Intent());
        bubble.findViewById(R.id.switch_button).performClick();
        assertFalse(PrefUtil.getKeyBoolean("paopao_enable", true));
        // The switch image follows the saved value and is unselected once bubbles are off.
        assertFalse(bubble.findViewById(R.id.switch_image).isSelected());

        Activity notify = open(NewMessageSettingActivity.class, new Intent());
        notify.findViewById(R.id.new_message_vibrate).performClick();
        assertFalse(PrefUtil.getKeyBoolean("enable_new_message_vibrate", true));
        SeekBar beep = notify.findViewById(R.id.bibi_seekbar);
        beep.setProgress(6);
        // Calls the stop-tracking callback the way a finished drag would; the assert then expects
        // a progress of 6 to be saved as 3, not as the raw progress.
        shadowOf(beep).getOnSeekBarChangeListener().onStopTrackingTouch(beep);
        assertEquals(3, PrefUtil.getKeyInt("bibi_volume", 0));
    }

    @Test
    public void bugReportIsUploadedOrFailsWithItsCode() throws Exception {
        onLine("13800000301");
        LoopbackHttpServer server = LoopbackHttpServer.get();
        // With the server down the upload fails, and the screen shows the error toast but stays
        // open so the report can be sent again.
        server.setDown(true);
        Activity failed = sendReport();
        // The toast only appears after background work, so the test polls for it before asserting.
        waitFor(() -> "error code: 4400".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("error code: 4400", ShadowToast.getTextOfLatestToast());
        assertFalse(failed.isFinishing());
        // Once the server is back, a fresh report screen sends the same text, and success both
        // closes the screen and shows the success toast.
        server.setDown(false);
        Activity sent = sendReport();
        waitFor(sent::isFinishing);
        assertEquals(sent.getString(R.string.send_feedback_email_success), ShadowToast.getTextOfLatestToast());
        // The server keeps received reports in order, and the newest one must contain the reason
        // that sendReport typed.
        assertTrue(server.reports().get(server.reports().size() - 1).getString("message").contains("no sound"));

        // Mailing the logs starts a chooser from the application context, wrapping a multi-file
        // send with at least one recipient.
        EmailUtil.sendLogByEmail();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Opens a new report screen, types a fixed reason and presses send, then returns at once, so
     * callers wait for the outcome themselves.
     */
    private static Activity sendReport() {
        Activity report = open(BugReportActivity.class, new Intent());
        ((TextView) report.findViewById(R.id.feedback_reason_content)).setText("no sound");
        report.findViewById(R.id.action).performClick();
        return report;
    }

    @Test
    public void updateIsDownloadedAndInstalled() throws Exception {
        onLine("13800000302");
        LoopbackHttpServer server = LoopbackHttpServer.get();
        // The newer APK is served as 4096 zero bytes, so the size of the downloaded file can be
        // checked exactly later.
        server.put("/apk/walkietalkie-2.apk", new byte[4096]);
        ShadowNetEngine.publishAppUpdate(new AppUpdateData(server.url("/apk/walkietalkie-1.apk"), "1.0.0", "4 KB",
                "2023-06-01", "{}", 1)); // the installed version: nothing to offer
        Activity hub = open(PreferenceSettingActivity.class, new Intent());
        hub.findViewById(R.id.update_setting).performClick();
        // The condition never holds, so the wait only gives the update check time to finish.
        waitFor(() -> false);
        // An up-to-date app starts nothing; the answer is a dialog showing the up-to-date message.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals(hub.getString(R.string.update_uptodate), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Version 1.10 is now published with one change-log entry, so the same tap must open the
        // update screen.
        ShadowNetEngine.publishAppUpdate(new AppUpdateData(server.url("/apk/walkietalkie-2.apk"), "1.10", "4 KB",
                "2024-01-01", "{\"1 Faster*\":\"talk\"}", 1));
        hub.findViewById(R.id.update_setting).performClick();
        waitFor(() -> false);
        Intent shown = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), shown.getComponent().getClassName());

        // The update screen is built from the very intent the hub started, so it receives the same
        // update data.
        Activity update = open(AppUpdateActivity.class, shown);
        update.findViewById(R.id.update).performClick();
        // Pressing update downloads the APK and closes the screen, then hands the file to an
        // ACTION_VIEW intent, and the path saved in preferences must hold all 4096 bytes.
        waitFor(update::isFinishing);
        Intent install = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(4096, new java.io.File(PrefUtil.getKeyString("app_background_apk_path", "")).length());

        // Reuses the published data with its updateType changed to 2 and opens the screen with
        // show type 2.
        AppUpdateData forced = shown.getParcelableExtra("update_data");
        forced.updateType = 2;
        Activity force = open(AppUpdateActivity.class, new Intent().putExtra("show_type", 2).putExtra("update_data", forced));
        // Back must not just close this screen: the newest broadcast must carry the
        // finish-activity command.
        force.onBackPressed();
        ArrayList<Intent> sent = new ArrayList<>(shadowOf(AppHost.app()).getBroadcastIntents());
        assertEquals("command_finish_activity", sent.get(sent.size() - 1).getStringExtra("action_command"));
    }

    /** The update the user asked for on mobile data goes on when the network changes again. */
    @Test
    public void anUpdateOnMobileDataIsNotCancelledByANetworkChange() throws Exception {
        new AppHost();
        // Clears the private static field through reflection, passing null as the target because
        // the field is static.
        java.lang.reflect.Field proxy = ProxyProvider.class.getDeclaredField("sHttpProxy");
        proxy.setAccessible(true);
        proxy.set(null, null); // no tunnel here: the proxy of an earlier test's tunnel is gone
        // Holds the server's handler in the middle of the body until the test releases it.
        java.util.concurrent.CountDownLatch rest = new java.util.concurrent.CountDownLatch(1);
        // Port 0 lets the system pick a free port, which the update URL later reads back from the
        // server's address.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> { // sends half the apk, the rest once let go
            // Announces 8192 bytes but sends and flushes only 4096, so the download stops at 4096
            // of 8192, which is the 50 the test waits for.
            exchange.sendResponseHeaders(200, 8192);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            try {
                // Blocks the server's handler thread, and the finally below also counts down, so
                // this wait ends even if an assert fails.
                rest.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        try {
            Activity update = open(AppUpdateActivity.class, new Intent().putExtra("show_type", AppUpdateActivity.SHOWTYPE_SETTING)
                    .putExtra("update_data", new AppUpdateData("http://127.0.0.1:" + server.getAddress().getPort() + "/walkietalkie-3.apk",
                            "1.20", "8 KB", "2024-02-01", "{}", 1)));
            update.findViewById(R.id.update).performClick();
            // Polls the updater's progress, which is 50 while the server holds back the second
            // half.
            waitFor(() -> AppUpdaterNew.getInst().downloadProcess() == 50);
            // Two connectivity broadcasts during the download stand for the network changing and
            // then changing again, and the download must survive both.
            AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Gives the receivers time to act before the rest of the body is let through.
            waitFor(() -> false);
            rest.countDown();
            waitFor(update::isFinishing);
            assertTrue(update.isFinishing());
            // The saved file must hold both halves, 8192 bytes, which shows the transfer carried
            // on rather than being dropped.
            assertEquals(8192, new java.io.File(PrefUtil.getKeyString("app_background_apk_path", "")).length());
        } finally {
            rest.countDown();
            // Stops with no delay; the count-down just before it frees any handler still waiting.
            server.stop(0);
        }
    }

    @Test
    public void permissionGuideStepsThroughTheVendorSettings() throws Exception {
        new AppHost();
        // Sets the reported manufacturer, so the guide follows that vendor's path.
        ShadowBuild.setManufacturer("OPPO");
        Activity guide = open(PermissionGuideAcitivity.class, new Intent().putExtra("can_close", true));
        TextView button = guide.findViewById(R.id.positiveBtn);
        // Clicks through at most 10 steps with a wait after each and stops once the guide
        // finishes, so a guide that never ends fails the assert instead of hanging the test.
        for (int i = 0; i < 10 && !guide.isFinishing(); i++) {
            button.performClick();
            waitFor(() -> false);
        }
        assertTrue(guide.isFinishing());
        // Finishing the guide records that it has been shown.
        assertTrue(PrefUtil.getKeyBoolean("permission_shown", false));
        Intent outer = null;
        // Drains every intent the application started and keeps the last one aimed at
        // OuterPermissionActivity; intents with no component, such as settings actions, are
        // skipped.
        for (Intent it; (it = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            if (it.getComponent() != null && OuterPermissionActivity.class.getName().equals(it.getComponent().getClassName())) {
                outer = it;
            }
        }
        assertNotNull(outer);
        // Opening the overlay and tapping its root view must not throw.
        open(OuterPermissionActivity.class, outer).getWindow().getDecorView().performClick();
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        login();
        TTabActivity tabs = (TTabActivity) open(TTabActivity.class, new Intent());
        // The tab at index 3 holds the logout row clicked next.
        tabs.selectTab(3);
        tabs.findViewById(R.id.logout_setting).performClick();
        // Logout must start login, clear the stored user id in the essential preferences and close
        // the tab screen.
        assertEquals(LoginActivity.class.getName(), next(tabs));
        assertEquals("", PrefEssentialUtil.getKeyString("account_user_id", ""));
        assertTrue(tabs.isFinishing());
    }
}
