/*
 * Exercises broadcast receivers by sending intents to the app's own package and running the main
 * looper. It then checks their effects: friends and address-book entries, started services and
 * wake locks, the speakerphone and screen listeners, and operator banners fetched from loopback
 * servers. Tests that need the call process's receivers rename the current process by reflection
 * and restore the name in finally. Each test builds its own AppHost or signed-in host, and no
 * state is kept in fields.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.media.AudioManager;
import android.provider.ContactsContract;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.actionmanager.ScreenStateManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.listener.HeadsetPlugReceiver;
import com.daltedex.andes.listener.MainProcessDataChangeReceiver;
import com.daltedex.andes.listener.RemoteProcessDataChangeReceiver;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.net.Backend;
import com.daltedex.andes.net.LoopbackHttpServer;
import com.daltedex.andes.net.LoopbackServiceHost;
import com.daltedex.andes.presentation.ActionCallbackReceiver;
import com.daltedex.andes.presentation.PresentationClient;
import com.daltedex.andes.ui.widgets.BannerView;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ProcessUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.receiver.VoipCheckLockReceiver;
import com.daltedex.presentation.service.GcmPushListenerService;
import com.daltedex.presentation.service.PresentationSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Receivers of the manifest and of the call process, and the data-change receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * The page every banner config's action points to; the tests check that the web view loads
     * exactly this URL.
     */
    private static final String PAGE = "http://www.service.example/andes/event.html";

    private static void send(Intent intent) {
        // Restricts delivery to this app's package, then idles 300 ms so the receivers have run
        // before the caller asserts.
        AppHost.app().sendBroadcast(intent.setPackage(AppHost.app().getPackageName()));
        HostContacts.idle(300);
    }

    /** The host runs one process: it names it as the given one (the call process registers its own receivers). */
    private static void process(String name) throws Exception {
        // Overwrites ProcessUtil's private static process name by reflection, so code reading it
        // acts as in the named process; callers restore the main name.
        Field field = ProcessUtil.class.getDeclaredField("sCurrentProcessName");
        field.setAccessible(true);
        field.set(null, name);
    }

    private static int bookEntries(String name) {
        // Counts contacts with exactly this display name; try-with-resources closes the cursor.
        try (Cursor c = AppHost.app().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                "display_name = ?", new String[] {name}, null)) {
            return c.getCount();
        }
    }

    /** A friend added in the call process reaches the main one and the address book, once. */
    @Test
    public void aContactFromTheCallProcessBecomesAFriendOnce() {
        // Contacts provider installed and signed in, then Bob signs up. The intent carries his id,
        // name and normalized number as the call process sends them.
        new AppHost();
        HostContacts.install();
        Backend.login("13800000001");
        HostContacts.idle(500);
        String bob = Backend.signUp("13800000002", "Bob");
        Intent added = new Intent(RemoteProcessDataChangeReceiver.ACTION_CONTACT_REMOTE_CHANGE)
                .putExtra(RemoteProcessDataChangeReceiver.CONTACT_USER_ID, bob)
                .putExtra(RemoteProcessDataChangeReceiver.CONTACT_USER_NAME, "Bob")
                .putExtra(RemoteProcessDataChangeReceiver.CONTACT_USER_NORMALIZED, "+8613800000002");
        // The first delivery makes Bob a friend with one book entry; the second, a copy of the
        // same intent, must not add another.
        send(added);
        assertTrue(UserMetaInfoManager.getInst().isFriend(bob));
        assertEquals(1, bookEntries("Bob"));
        send(new Intent(added));
        assertEquals(1, bookEntries("Bob"));
    }

    /** A contact-change broadcast reloads the friends from the database only while the permission guide is not done. */
    @Test
    public void aContactChangeReloadsTheFriendsOnlyBeforeThePermissionGuideIsDone() {
        new AppHost();
        HostContacts.install();
        Backend.login("13800000001");
        HostContacts.idle(500);
        // The device manufacturer is set as shown for the rest of the test.
        ShadowBuild.setManufacturer("OPPO");
        String[] ids = {Backend.signUp("13800000002", "Bob"), Backend.signUp("13800000003", "Carol")};
        for (int i = 0; i < 2; i++) {
            // Round 0 saves Bob's row with permission_shown false, and round 1 saves Carol's with
            // it true; each round then sends the change broadcast. Only Bob must end up a friend,
            // so the second broadcast must not reload.
            PrefUtil.setKey("permission_shown", i == 1);
            UserMetaInfo row = new UserMetaInfo();
            row.userId = ids[i];
            row.userType = 6;
            row.userNickname = "Friend" + i;
            row.save();
            send(new Intent(MainProcessDataChangeReceiver.ACTION_CONTACT_CHANGE));
        }
        assertTrue(UserMetaInfoManager.getInst().isFriend(ids[0]));
        assertFalse(UserMetaInfoManager.getInst().isFriend(ids[1]));
    }

    /** A network change wakes the call service; the CPU check holds the CPU for the service for a second. */
    @Test
    public void aNetworkChangeAndTheCpuCheckWakeTheCallService() {
        new AppHost();
        // Both broadcasts are sent before one idle, so both receivers have run when the checks
        // start.
        for (String action : new String[] {ConnectivityManager.CONNECTIVITY_ACTION, VoipCheckLockReceiver.CHECK_ACTION}) {
            AppHost.app().sendBroadcast(new Intent(action).setPackage(AppHost.app().getPackageName()));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Just after, a wake lock is held; one more second of looper time must see it released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<String> actions = new ArrayList<>();
        // Drains every started service and keeps the actions; the list is printed if the first
        // assertion fails.
        for (Intent it; (it = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
            actions.add(it.getAction());
        }
        assertTrue(actions.toString(), actions.contains("action.voip.network_change"));
        assertTrue(actions.contains(MicroCallService.VOIP_ACTION_MICROCALL_CPU_ACQUIRED));
    }

    /** The call process turns the speaker off for a headset and back on without it, and tells each screen change once. */
    @Test
    public void theCallProcessFollowsTheHeadsetAndTheScreen() throws Exception {
        new AppHost();
        // Poses as the call process before invoking ModelManager's private doInRemoteProcess,
        // which sets up that process's receivers.
        process("com.daltedex.walkietalkie:andesremote");
        try {
            Method start = ModelManager.class.getDeclaredMethod("doInRemoteProcess");
            start.setAccessible(true);
            start.invoke(ModelManager.getInst());
            AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
            // State 1 is a plugged headset: the speaker goes off and the static flag is set. State
            // 0 turns the speaker back on.
            send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
            assertFalse(audio.isSpeakerphoneOn());
            assertTrue(HeadsetPlugReceiver.sNeedChangeSpeakMode);
            send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
            assertTrue(audio.isSpeakerphoneOn());

            // A one-element array lets the anonymous listener count; each of the three screen
            // broadcasts must reach it once, giving 3.
            final int[] events = new int[1];
            ScreenStateManager.getInst().registerStateChangeListener(new ScreenStateManager.IScreenStateChangeListener() {
                public void onScreenOff() {
                    events[0]++;
                }

                public void onScreenOn() {
                    events[0]++;
                }

                public void onUserPresent() {
                    events[0]++;
                }
            });
            send(new Intent(Intent.ACTION_SCREEN_OFF));
            send(new Intent(Intent.ACTION_SCREEN_ON));
            send(new Intent(Intent.ACTION_USER_PRESENT));
            assertEquals(3, events[0]);
        } finally {
            // Restores the main process name even when an assertion fails, so later tests run as
            // the main process.
            process("com.daltedex.walkietalkie");
        }
    }

    /** A silent push has the app fetch the operator config; its banner shows on the chats page, opens its page and, closed, stays away. */
    @Test
    public void anOperatorBannerOpensItsPageAndClosedStaysAway() throws Exception {
        // Serves a 40x10 PNG and a config with one closable toolbar, t1, whose image points at
        // this server on the port from the andes.server.port property.
        LoopbackServiceHost server = LoopbackServiceHost.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.put("/banner.png", png.toByteArray());
        server.put("/presentation/config", ("<toolbar id=\"t1\" closable=\"true\" image=\"http://127.0.0.1:"
                + System.getProperty("andes.server.port") + "/banner.png\"><action url=\"" + PAGE + "\"/></toolbar>").getBytes("UTF-8"));
        AppHost host = WebPagesTest.signedIn("13800000401");
        // Starts the push service with a trigger naming t1, then waits until the presentation
        // system has an image path for t1.
        AppHost.app().startService(new Intent(AppHost.app(), GcmPushListenerService.class)
                .putExtra("push_message_trigger", "{\"fid\":[\"t1\"]}"));
        WebPagesTest.await(host, () -> PresentationSystem.getInstance().getPresentImagePath("t1") != null);
        // Tapping the banner image must open a web activity flagged as from presentation and
        // loading PAGE.
        TTabActivity tabs = (TTabActivity) host.start(null, 1000);
        BannerView banner = WebPagesTest.find(tabs.getWindow().getDecorView(), BannerView.class);
        banner.findViewById(R.id.banner_image).performClick();
        Activity web = host.run(500);

        assertTrue(web.getIntent().getBooleanExtra("EXTRA_FROM_PRESENTATION", false));
        assertEquals(PAGE, shadowOf(WebPagesTest.webView(web)).getLastLoadedUrl());
        // After the page closes, the close button must remove the banner and leave the toolbar
        // list empty.
        web.finish();
        host.run(300);
        banner.findViewById(R.id.banner_close).performClick();
        assertNull(WebPagesTest.find(tabs.getWindow().getDecorView(), BannerView.class));
        assertTrue(PresentationClient.getInstance().getToolbarToastList().isEmpty());
    }

    /** The presentation work sets the hourly update alarm; an hour on, its broadcast fetches the operator
     *  config again, and a banner published meanwhile shows on the chats page once its image is in. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images decode as on a device: a missing file gives no bitmap
    public void theHourlyAlarmFetchesTheOperatorConfigAgain() throws Exception {
        AppHost host = WebPagesTest.signedIn("13800000402");
        TTabActivity tabs = (TTabActivity) host.start(null, 500);
        PresentationClient.initPresentation(); // as at the app's start: the app's singletons outlive a test
        // Reaches the private updater and its mLastUpdate field by reflection, so that each round
        // can move the last fetch back an hour.
        Field field = PresentationSystem.class.getDeclaredField("mUpdater");
        field.setAccessible(true);
        Object updater = field.get(PresentationSystem.getInstance());
        Field last = updater.getClass().getDeclaredField("mLastUpdate");
        last.setAccessible(true);
        // Images come from a second loopback server, which holds a 60x12 PNG for t3.
        LoopbackHttpServer images = LoopbackHttpServer.get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        images.put("/banners/t3.png", png.toByteArray());
        for (String id : new String[] {"t2", "t3"}) { // a config, then the one of an hour later, with a banner image
            WebPagesTest.sServer.put("/presentation/config", ("<toolbar id=\"" + id + "\"" + ("t3".equals(id) ? " image=\""
                    + images.url("/banners/t3.png") + "\"" : "") + "><action url=\"" + PAGE + "\"/></toolbar>").getBytes("UTF-8"));
            last.setLong(updater, last.getLong(updater) - PresentationSystem.HOUR_MILLIS); // an hour since the last fetch
            try (Socket other = new Socket("127.0.0.1", URI.create(images.url("/")).getPort())) {
                other.getOutputStream().write('G'); // the image host is busy with another client's request until the page has heard of the config
                // Counts message-ready broadcasts so far; the wait below needs a newer one from
                // this round's fetch.
                long notices = WebPagesTest.broadcasts(ActionCallbackReceiver.ACTION_MESSAGE_READY);
                ShadowAlarmManager alarms = shadowOf(AppHost.app().getSystemService(AlarmManager.class));
                // Fires the scheduled alarm whose saved intent has the config-update action; get
                // throws if no such alarm is scheduled.
                alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(alarm -> "com.daltedex.presentation.action.CONFIG_UPDATE"
                        .equals(shadowOf(alarm.operation).getSavedIntent().getAction())).findFirst().get()); // and its alarm is due
                // Waits until this round's toolbar is known and a new ready notice has come. The
                // socket closes only after the further 300 ms, freeing the image host.
                WebPagesTest.await(host, () -> PresentationSystem.getInstance().getToastByFeatureId(id) != null
                        && WebPagesTest.broadcasts(ActionCallbackReceiver.ACTION_MESSAGE_READY) > notices);
                host.run(300); // the notice is handled
            }
        }
        // After both rounds, the banner that appears must be t3, the config with an image; t2's
        // config had none.
        WebPagesTest.await(host, () -> WebPagesTest.find(tabs.getWindow().getDecorView(), BannerView.class) != null);
        assertEquals("t3", WebPagesTest.find(tabs.getWindow().getDecorView(), BannerView.class).getToolbarToast().getId());
    }
}
