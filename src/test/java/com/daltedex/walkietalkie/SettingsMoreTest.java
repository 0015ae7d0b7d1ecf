/*
 * Drives settings and profile screens built directly with Robolectric.buildActivity, then checks
 * preferences, started services and activities, dialogs and toasts. Device guides are chosen by
 * faking the manufacturer and model through ShadowBuild. The camera-avatar tests answer the app's
 * intents themselves: they write the captured photo, feed results back with receiveResult and
 * serve a fake media-scanner provider. login and waitFor come from ProfileTest.
 */
package com.daltedex.walkietalkie;

import static com.daltedex.walkietalkie.ProfileTest.login;
import static com.daltedex.walkietalkie.ProfileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.permission.LetvPermissionGuideActivity;
import com.daltedex.andes.permission.PermissionGuideAcitivity;
import com.daltedex.andes.permission.SamSungS6PermissionGuide;
import com.daltedex.andes.ui.activity.PreferenceSettingActivity;
import com.daltedex.andes.ui.activity.personalinfo.PersonalInfoActivity;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.MicroCallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Settings and profile jobs beside SettingsTest's: debug edge switch, Galaxy S6 and Letv guides, update check, channel code, camera avatar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMoreTest {

    private static Activity open(Class<? extends Activity> cls, Intent intent) {
        // Points the intent at the class and takes the activity through setup's lifecycle steps,
        // returning the live activity.
        return Robolectric.buildActivity(cls, intent.setClass(AppHost.app(), cls)).setup().get();
    }

    private static TTabActivity me() {
        TTabActivity tabs = (TTabActivity) open(TTabActivity.class, new Intent());
        // Switches to the tab at index 3, where the tests find the debug switch and the permission
        // item.
        tabs.selectTab(3);
        return tabs;
    }

    private static List<String> startedServices() {
        // Pops every queued started-service intent, so a call before an action also discards
        // earlier starts.
        List<String> actions = new ArrayList<>();
        for (Intent it; (it = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
            actions.add(it.getAction());
        }
        return actions;
    }

    /** The hidden debug switch saves the edge-server choice and restarts the call core with it. */
    @Test
    public void theDebugSwitchRestartsTheCallCore() throws Exception {
        login();
        TTabActivity tabs = me();
        // Discards services started by login and by opening the tabs, so the list below holds only
        // the click's.
        startedServices();
        tabs.findViewById(R.id.switch_debug_mode).performClick();

        assertTrue(PrefUtil.getKeyBoolean("use_debug_edge_server", false));
        List<String> actions = startedServices();
        // The core's deinit must come before its last init in start order.
        assertTrue(actions.toString(), actions.indexOf(MicroCallService.VOIP_ACTION_DEINIT_VOIPCORE)
                < actions.lastIndexOf(MicroCallService.VOIP_ACTION_MICROCALL_CORE_INIT));
    }

    /** On a Galaxy S6 with its smart manager, Me opens the S6 guide, whose button opens the manager. */
    @Test
    public void aGalaxyS6IsGuidedToItsSmartManager() throws Exception {
        login();
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G920F");
        // Installs the smart-manager package with a launcher activity, so the package manager can
        // resolve its main entry.
        PackageInfo manager = new PackageInfo();
        manager.packageName = "com.samsung.android.sm";
        shadowOf(AppHost.app().getPackageManager()).installPackage(manager);
        ComponentName home = new ComponentName(manager.packageName, manager.packageName + ".Home");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(home, launcher);

        TTabActivity tabs = me();
        tabs.findViewById(R.id.permission_setting).performClick();
        // The permission item must start the S6 guide, which is then built from that same intent.
        Intent guide = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SamSungS6PermissionGuide.class.getName(), guide.getComponent().getClassName());
        Activity activity = open(SamSungS6PermissionGuide.class, guide);
        activity.findViewById(R.id.btn_setup).performClick();

        // Its setup button starts an activity in the manager's package, sets permission_shown and
        // finishes the guide.
        assertEquals(manager.packageName, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(PrefUtil.getKeyBoolean("permission_shown", false));
        assertTrue(activity.isFinishing());
    }

    /** On a Letv phone the background step opens the picture guide, which pages on by itself and ends on the home screen. */
    @Test
    public void aLetvPictureGuideEndsOnTheHomeScreen() {
        new AppHost();
        ShadowBuild.setManufacturer("Letv");
        // The guide opens with can_close true. The loop presses the positive button up to three
        // times, draining started activities each time, until one targets the Letv picture guide.
        Activity guide = open(PermissionGuideAcitivity.class, new Intent().putExtra("can_close", true));
        Intent pictures = null;
        for (int i = 0; i < 3 && pictures == null; i++) {
            guide.findViewById(R.id.positiveBtn).performClick();
            for (Intent it; (it = shadowOf(guide).getNextStartedActivity()) != null; ) {
                pictures = LetvPermissionGuideActivity.class.getName().equals(it.getComponent().getClassName()) ? it : pictures;
            }
        }
        Activity letv = open(LetvPermissionGuideActivity.class, pictures);
        // Seven seconds of main-looper time let the pager advance by itself to index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        ViewPager pager = (ViewPager) ((ViewGroup) letv.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getCurrentItem());
        letv.findViewById(R.id.btn_setup).performClick();

        // The setup button starts a home-category intent and finishes the guide.
        assertTrue(shadowOf(letv).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(letv.isFinishing());
    }

    private static String checkForUpdate() throws Exception {
        Activity hub = open(PreferenceSettingActivity.class, new Intent());
        // Remembers the current dialog, so the wait needs a new one with a non-empty msg text.
        Dialog before = ShadowDialog.getLatestDialog();
        hub.findViewById(R.id.update_setting).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !message().isEmpty());
        return message();
    }

    private static String message() {
        // Empty when there is no dialog or it has no msg view, which keeps the wait condition
        // false.
        TextView msg = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.msg);
        return msg == null ? "" : msg.getText().toString();
    }

    /** With no update the check says so, and without a network it says that instead. */
    @Test
    public void theUpdateCheckTellsUpToDateOrNoNetwork() throws Exception {
        login();
        assertEquals(AppHost.app().getString(R.string.update_uptodate), checkForUpdate());
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the second check report no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(AppHost.app().getString(R.string.update_no_network), checkForUpdate());
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            // Both events carry time 0 and the centre by integer division, e.g. a width of 101
            // gives 50.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2, 0));
        }
    }

    /** Five quick taps on the header tell the channel code; a pause starts the count again. */
    @Test
    public void fiveQuickTapsOnTheHeaderTellTheChannelCode() throws Exception {
        new AppHost();
        Activity hub = open(PreferenceSettingActivity.class, new Intent());
        View header = hub.findViewById(R.id.head_bar);
        // Four taps, a real 1100 ms pause, then four more must show no toast, because the pause
        // restarts the count. One more tap makes five in a row and shows the channel code.
        tap(header, 4);
        Thread.sleep(1100);
        tap(header, 4);
        assertNull(ShadowToast.getLatestToast());
        tap(header, 1);
        assertEquals(hub.getString(R.string.andes_channel_code), ShadowToast.getTextOfLatestToast());
    }

    /** The device's media scanner, which the camera intent's output file passes: it answers with the file's own URI. */
    public static class MediaScanner extends HostContacts {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call with the file named by arg, as a file URI under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    /** A camera photo is cropped and uploaded, unless the crop is over 5 MB: then a toast refuses it. */
    @Test
    public void aCameraPhotoIsUploadedUnlessTooLarge() throws Exception {
        login();
        // Registers the scanner under the MediaStore authority.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Activity info = open(PersonalInfoActivity.class, new Intent());
        // 1200 pixels a side at ARGB_8888's 4 bytes each is 5,760,000 bytes, above 5 MB
        // (5,242,880); 64 a side is 16,384.
        for (int side : new int[] {1200, 64}) {
            info.findViewById(R.id.item_avatar).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Item 0 of the avatar dialog starts the capture; the test writes a square PNG to the
            // EXTRA_OUTPUT path, as the camera would.
            Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Returning OK must start a crop of that photo. The test copies the photo to the
            // crop's output and gives BitmapFactory size hints for it.
            shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
            Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
            assertEquals(Uri.fromFile(photo), crop.getData());
            Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(photo.toPath(), new File(cropped.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            ShadowBitmapFactory.provideWidthAndHeightHints(cropped, side, side); // MediaStore's getBitmap reads these
            shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
            // Waits for the avatar preference to hold an http URL. Only the 64 round may get one;
            // the 1200 round must instead leave the too-large toast.
            waitFor(() -> PrefUtil.getKeyString("personal_avatar_path", "").startsWith("http://"));
            assertEquals(side == 64, PrefUtil.getKeyString("personal_avatar_path", "").startsWith("http://"));
            if (side > 64) {
                assertEquals(info.getString(R.string.image_out_of_maxsize), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** A cancelled camera leaves no photo: no crop screen opens on the stale capture file. */
    @Test
    public void aCancelledCameraOpensNoCrop() throws Exception {
        login();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Activity info = open(PersonalInfoActivity.class, new Intent());
        info.findViewById(R.id.item_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
        // Cancelling must start nothing more: no crop on the stale capture file.
        shadowOf(info).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(info).getNextStartedActivityForResult());
    }
}
