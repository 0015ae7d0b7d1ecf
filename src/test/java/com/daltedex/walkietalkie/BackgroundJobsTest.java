/*
 * Robolectric tests of the services, receivers and alarms that run beside the screens, driven
 * through AppHost. They cover the boot broadcast and the services it starts, the hourly alarm and
 * the usage upload through the proxy. They also check that the services re-enable the boot
 * receiver, that the app state follows the screen and phone calls, and how the sound config from
 * VoiceEmoticonCdn is read by manufacturer and model.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.daltedex.andes.RService;
import com.daltedex.andes.TService;
import com.daltedex.andes.actionmanager.AppStateManager;
import com.daltedex.andes.listener.TServiceAutoStarter;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.VoiceEmoticonCdn;
import com.daltedex.andes.voip.MicroCallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Services and receivers that run beside the screens. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /** The regular check uploads the usage every hour and, daily, takes this model's volumes from the sound config on the CDN. */
    @Test
    public void bootStartsTheServicesWhoseHourlyCheckUploadsTheUsageThroughTheTunnel() throws Exception {
        // signedIn returns the host the rest of the test drives.
        AppHost host = WebPagesTest.signedIn("13800000201");
        // Each line of the config has the form manufacturer,model,listen,talk. Only the line for
        // this build's manufacturer and model should be applied, which gives listen 0.55 and talk
        // 1.8.
        VoiceEmoticonCdn.start().publish("android/andes/config/sound_config", ("other,model,0.1,0.2\n" + Build.MANUFACTURER
                + "," + Build.MODEL + ",0.55,1.8\n").getBytes("UTF-8")); // the server side publishes it
        host.start(null, 500);
        // setPackage limits the boot broadcast to this app's receivers.
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppHost.app().getPackageName()));
        // The 13 s of app time lets the started services run, schedule their alarms and begin the
        // uploads.
        host.run(13000);

        assertNotNull(host.service(RService.class));
        assertTrue(shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.getIntervalMs() == 3600000L));
        // The proxy the app uses must point at the port given in the andes.server.port system
        // property.
        assertEquals(Integer.getInteger("andes.server.port").intValue(), ProxyProvider.getHttpProxy().port);
        WebPagesTest.await(host, () -> WebPagesTest.sServer.usage().stream().anyMatch(
                r -> "/STATISTIC/ACTIVE_INDEX/ANDES_FRIENDS_INFO".equals(r.optString("path"))));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // The wait is on talk_sound_value, and both values are then checked against the line for
        // this model.
        WebPagesTest.await(host, () -> prefs.contains("talk_sound_value"));
        assertEquals(0.55f, prefs.getFloat("listen_sound_value", -1f), 0f);
        assertEquals(1.8f, prefs.getFloat("talk_sound_value", -1f), 0f);
    }

    @Test
    public void theServicesKeepTheBootReceiverOn() {
        AppHost host = new AppHost();
        PackageManager pm = AppHost.app().getPackageManager();
        ComponentName boot = new ComponentName(AppHost.app(), TServiceAutoStarter.class);
        // The boot receiver is disabled first, so the final assertion shows that starting TService
        // turned it back on.
        pm.setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // startService only records the intent; host.run then delivers it and creates the service.
        AppHost.app().startService(new Intent(AppHost.app(), TService.class));
        host.run(100);

        assertNotNull(host.service(RService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
    }

    @Test
    public void theAppGoesToTheBackgroundWithTheScreenAndACallMakesTheKernelBusy() {
        AppHost host = new AppHost();
        Activity first = host.start(null, 500);
        assertTrue(AppStateManager.getInst().isAppAtForeground());
        // With the screen off and the only activity finished, the app must report that it is no
        // longer in the foreground.
        shadowOf((PowerManager) AppHost.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        first.finish();
        host.run(100);
        assertFalse(AppStateManager.getInst().isAppAtForeground());

        AppHost.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "RINGING")
                .setPackage(AppHost.app().getPackageName()));
        // Only the main looper is idled, not host.run, so the started-service intents stay on the
        // shadow for the loop below to read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent busy;
        // Earlier starts are skipped until the busy-status change. A missing one makes
        // getNextStartedService return null and fails the test.
        do {
            busy = shadowOf(AppHost.app()).getNextStartedService();
        } while (!MicroCallService.VOIP_ACTION_NOTIFY_BUSY_STATUS_CHANGE.equals(busy.getAction()));
        assertTrue(busy.getBundleExtra(MicroCallService.VOIP_CALL_BUNDLE).getBoolean("busy_status"));
    }

    /** A longer model name that starts with this one's, listed first in the sound config, leaves this model's line read. */
    @Test
    public void theSoundConfigSkipsALongerModelNameThatStartsWithThisOne() throws Exception {
        new AppHost();
        VoiceEmoticonCdn.start().publish("android/andes/config/sound_config", (Build.MANUFACTURER + "," + Build.MODEL
                + " Pro,0.1,0.2\n" + Build.MANUFACTURER + "," + Build.MODEL + ",0.55,1.8\n").getBytes("UTF-8"));
        // downloadSoundConfig is called directly without running the host. It must return true,
        // and it must apply the exact model's line even though the longer "Pro" name is listed
        // first.
        assertTrue(AliyunUtil.downloadSoundConfig());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        assertEquals(0.55f, prefs.getFloat("listen_sound_value", -1f), 0f);
        assertEquals(1.8f, prefs.getFloat("talk_sound_value", -1f), 0f);
    }
}
